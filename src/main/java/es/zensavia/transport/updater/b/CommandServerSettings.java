/*
 * Immutable holder for the port that CommandServer reads once in its constructor to decide where
 * to listen.
 */
package es.zensavia.transport.updater.b;

/**
 * Configuracion del servidor de ordenes.
 */
public class CommandServerSettings {

    /** Puerto de escucha. */
    private final int port;

    public CommandServerSettings(final int port) {
        this.port = port;
    }

    /**
     * @return el puerto de escucha
     */
    public final int getPort() {
        return this.port;
    }
}
