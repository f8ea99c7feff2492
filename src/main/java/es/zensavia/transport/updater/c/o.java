package es.zensavia.transport.updater.c;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;

/**
 * Borra el directorio del fichero descargado.
 */
public class o implements g {

    private static final Logger LOG = LoggerFactory.getLogger(o.class);

    @Override
    public final boolean a(final a info) {
        final File dir = info.g().getParentFile();
        LOG.debug("Deleting {}", dir);
        FileUtils.deleteQuietly(dir);
        return true;
    }
}
