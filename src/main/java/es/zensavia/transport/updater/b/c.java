package es.zensavia.transport.updater.b;

/**
 * Configuracion del servidor de ordenes.
 */
public class c {

    /** Puerto de escucha. */
    private final int port;

    public c(final int port) {
        this.port = port;
    }

    /**
     * @return el puerto de escucha
     */
    public final int a() {
        return this.port;
    }
}
