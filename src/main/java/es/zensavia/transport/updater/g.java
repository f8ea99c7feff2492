package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.a;

/**
 * Un paso del flujo de actualizacion.
 */
public interface g {

    /**
     * Ejecuta el paso.
     *
     * @param info contexto de la actualizacion
     * @return false si el flujo termina aqui sin error
     * @throws i si el paso falla
     */
    boolean a(a info);
}
