/*
 * Unchecked failure that carries the UpdateStep that raised it; UpdateRunner reads getStep to name
 * that step in its error log before deciding on recovery. The step is transient, so a deserialized
 * instance returns null from getStep.
 */
package es.zensavia.transport.updater;

/**
 * Fallo de un paso de la actualizacion.
 */
public class StepException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Paso que ha fallado. */
    private final transient UpdateStep step;

    public StepException(final UpdateStep step, final String message) {
        super(message);
        this.step = step;
    }

    public StepException(final UpdateStep step, final Throwable cause) {
        super(cause);
        this.step = step;
    }

    /**
     * @return el paso que ha fallado
     */
    public final UpdateStep getStep() {
        return this.step;
    }
}
