package es.zensavia.transport.updater;

/**
 * Fallo de un paso de la actualizacion.
 */
public class i extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Paso que ha fallado. */
    private final transient g step;

    public i(final g step, final String message) {
        super(message);
        this.step = step;
    }

    public i(final g step, final Throwable cause) {
        super(cause);
        this.step = step;
    }

    /**
     * @return el paso que ha fallado
     */
    public final g a() {
        return this.step;
    }
}
