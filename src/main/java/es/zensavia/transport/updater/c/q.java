package es.zensavia.transport.updater.c;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;

/**
 * Detiene la aplicacion antes de cambiar sus ficheros.
 */
public class q implements g {

    private static final Logger LOG = LoggerFactory.getLogger(q.class);

    @Override
    public final boolean a(final a info) {
        if (info.m()) {
            LOG.debug("Stopping the application service");
            r.b();
        }
        return true;
    }
}
