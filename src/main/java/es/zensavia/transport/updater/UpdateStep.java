package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Un paso del flujo de actualizacion.
 */
public interface UpdateStep {

    /**
     * Ejecuta el paso.
     *
     * @param info contexto de la actualizacion
     * @return false si el flujo termina aqui sin error
     * @throws StepException si el paso falla
     */
    boolean execute(UpdateInfo info);
}
