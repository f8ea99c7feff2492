package es.zensavia.transport.a;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado de la red: la puerta antes de cada peticion al servidor.
 */
public class b {

    private static final Logger LOG = LoggerFactory.getLogger(b.class);

    /** Instancia unica. */
    private static final b INSTANCE = new b();

    private b() {
    }

    /**
     * @return la instancia
     */
    public static b a() {
        return INSTANCE;
    }

    /**
     * @return true si hay levantada alguna interfaz de red distinta de loopback
     */
    public boolean c() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            LOG.debug("Network interfaces could not be read", e);
        }
        return false;
    }
}
