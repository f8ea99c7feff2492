/*
 * Answers whether any network interface other than loopback is currently up. It uses one shared
 * instance, created eagerly, behind a private constructor. Every call enumerates the interfaces
 * again, so nothing is cached and the answer follows the machine's current state.
 */
package es.zensavia.transport.a;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado de la red: la puerta antes de cada peticion al servidor.
 */
public class NetworkStatus {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkStatus.class);

    /** Instancia unica. */
    private static final NetworkStatus INSTANCE = new NetworkStatus();

    private NetworkStatus() {
    }

    /**
     * @return la instancia
     */
    public static NetworkStatus getInstance() {
        return INSTANCE;
    }

    /**
     * @return true si hay levantada alguna interfaz de red distinta de loopback
     */
    public boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers getNetworkInterfaces returning null when the machine reports
            // no interfaces; that case falls through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A read failure is only logged at debug level and ends in false, so callers cannot
            // tell it apart from being offline.
            LOG.debug("Network interfaces could not be read", e);
        }
        return false;
    }
}
