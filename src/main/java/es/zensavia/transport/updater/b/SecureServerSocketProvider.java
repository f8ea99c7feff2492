/*
 * Builds the listening socket for incoming client connections, either as a plain ServerSocket or
 * as a TLS server socket that demands a client certificate. The port must be set through setPort
 * before createServerSocket is called; otherwise the field stays 0 and the socket binds to an
 * ephemeral port. On the secure path an encoded key store is decoded and loaded with one password.
 * It then serves both as the source of the server's own key and as the set of trusted
 * certificates, and both feed an SSLContext whose factory opens the socket. Most of the small
 * static helpers cast Object arguments back to their real types and make one library call each.
 */
package es.zensavia.transport.updater.b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the point where a secure socket for client connection must be
 * created and, this socket have to enforce the client authentication through
 * his certificate.
 */
public class SecureServerSocketProvider {

    /**
     * Listening port for our server socket
     */
    private int port;

    /**
     * Selects the path taken in createServerSocket; being static, it applies to every instance at
     * once. When false the socket is plain and no client certificate is asked for.
     */
    private static boolean useSecureSocket = true;

    private static final Logger LOG = LoggerFactory.getLogger(SecureServerSocketProvider.class);

    /**
     * Returns a newly bound server socket on the port last given to setPort. Checked security
     * failures are logged and wrapped in IllegalStateException, while I/O failures such as a port
     * already in use escape unwrapped through rethrow.
     */
    public final ServerSocket createServerSocket() {

        ServerSocket serverSocket = null;

        /*
         * If we don't want to use secure socket.
         */
        if (!useSecureSocket) {
            try {
                serverSocket = new ServerSocket(port);
            } catch (IOException e) {
                // rethrow never returns normally; the throw in front lets the compiler see that
                // this branch ends here.
                throw rethrow(e);
            }
            return serverSocket;
        }


        try {

            // The same password opens the key store and, below, recovers its private key, so the
            // store and its key entry must share one password.
            char[] password = (char[]) passwordChars(b$c.N("")); //$NON-NLS-1$

            // Server Public Key and private key
            KeyStore keyStore = keyStoreInstance(b$c.N("")); //$NON-NLS-1$

            // The key store arrives as Base64 text; it is turned into bytes with the platform
            // default charset and then decoded to the binary store that load reads.
            byte[] decodedCertificate = Base64.decodeBase64((byte[]) encodedKeyStore(b$c.N(""))); //$NON-NLS-1$

            ByteArrayInputStream keyStoreStream = new ByteArrayInputStream(decodedCertificate);

            loadKeyStore(keyStore, keyStoreStream, password);

            KeyManagerFactory keyManagerFactory = keyManagerFactoryInstance(b$c.N("")); //$NON-NLS-1$
            initKeyManagerFactory(keyManagerFactory, keyStore, password);

            TrustManagerFactory trustManagerFactory = trustManagerFactoryInstance(b$c.N("")); //$NON-NLS-1$
            // Initialising the trust side from the same key store means only client certificates
            // that chain to entries in that store are accepted.
            initTrustManagerFactory(trustManagerFactory, keyStore);

            SSLContext sslContext = sslContextInstance(b$c.N("")); //$NON-NLS-1$
            // A null random source lets SSLContext fall back to its default SecureRandom.
            initSslContext(sslContext, (KeyManager[]) keyManagers(keyManagerFactory),
                    (TrustManager[]) trustManagers(trustManagerFactory), null);


            SSLServerSocketFactory serverSocketFactory = serverSocketFactory(sslContext);
            SSLServerSocket sslServerSocket = (SSLServerSocket) createSecureServerSocket(serverSocketFactory, port);
            LOG.debug(b$c.N(""), boxPort(port)); //$NON-NLS-1$
            // With need-client-auth set, a handshake fails when the client sends no certificate or
            // one the trust managers reject, instead of continuing unauthenticated.
            setNeedClientAuth(sslServerSocket, true);

            serverSocket = sslServerSocket;

        } catch (CertificateException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (KeyStoreException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (SecurityException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (UnrecoverableKeyException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (KeyManagementException e) {
            LOG.error(b$c.N(""), e);//$NON-NLS-1$
            throw new IllegalStateException(e);
        } catch (IOException e) {
            // IOException is not logged here and reaches the caller as itself, not wrapped in
            // IllegalStateException.
            throw rethrow(e);
        }

        return serverSocket;
    }

    /**
     * Must be called before createServerSocket, because the value is read only when the socket is
     * bound.
     */
    public final void setPort(final int port) {
        this.port = port;
    }

    private static Object passwordChars(Object text) {
        return ((String) text).toCharArray();
    }

    private static KeyStore keyStoreInstance(Object type) throws KeyStoreException {
        return KeyStore.getInstance((String) type);
    }

    /**
     * Uses the platform default charset, which suffices because Base64 text is plain ASCII.
     */
    private static Object encodedKeyStore(Object text) {
        return ((String) text).getBytes();
    }

    private static void loadKeyStore(Object keyStore, Object stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        ((KeyStore) keyStore).load((InputStream) stream, password);
    }

    private static void initKeyManagerFactory(Object factory, Object keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        ((KeyManagerFactory) factory).init((KeyStore) keyStore, password);
    }

    private static KeyManagerFactory keyManagerFactoryInstance(Object algorithm) throws NoSuchAlgorithmException {
        return KeyManagerFactory.getInstance((String) algorithm);
    }

    private static void initTrustManagerFactory(Object factory, Object keyStore) throws KeyStoreException {
        ((TrustManagerFactory) factory).init((KeyStore) keyStore);
    }

    private static TrustManagerFactory trustManagerFactoryInstance(Object algorithm) throws NoSuchAlgorithmException {
        return TrustManagerFactory.getInstance((String) algorithm);
    }

    private static void initSslContext(Object context, KeyManager[] keyManagers, TrustManager[] trustManagers,
            Object random) throws KeyManagementException {
        ((SSLContext) context).init(keyManagers, trustManagers, (java.security.SecureRandom) random);
    }

    private static SSLContext sslContextInstance(Object protocol) throws NoSuchAlgorithmException {
        return SSLContext.getInstance((String) protocol);
    }

    private static Object keyManagers(Object factory) {
        return ((KeyManagerFactory) factory).getKeyManagers();
    }

    private static Object trustManagers(Object factory) {
        return ((TrustManagerFactory) factory).getTrustManagers();
    }

    /**
     * A port of 0 makes the factory bind to an ephemeral port chosen by the system.
     */
    private static ServerSocket createSecureServerSocket(Object factory, int port) throws IOException {
        return ((SSLServerSocketFactory) factory).createServerSocket(port);
    }

    private static SSLServerSocketFactory serverSocketFactory(Object context) {
        return ((SSLContext) context).getServerSocketFactory();
    }

    /**
     * Boxes the port for the logger's Object parameter.
     */
    private static Integer boxPort(int port) {
        return Integer.valueOf(port);
    }

    /**
     * Casts back to SSLServerSocket, since client authentication is a TLS setting that a plain
     * ServerSocket lacks.
     */
    private static void setNeedClientAuth(Object socket, boolean needClientAuth) {
        ((SSLServerSocket) socket).setNeedClientAuth(needClientAuth);
    }

    /**
     * Throws the given throwable as it is, even when it is a checked exception
     * this method does not declare.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts a checked
        // exception here; the cast is erased, and the original object is thrown unchanged.
        throw (T) thrown;
    }
}
