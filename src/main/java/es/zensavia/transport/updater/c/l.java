package es.zensavia.transport.updater.c;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;

/**
 * Rollback: vacia la cache de descargas.
 */
public class l implements g {

    private static final Logger LOG = LoggerFactory.getLogger(l.class);

    @Override
    public final boolean a(final a info) {
        try {
            LOG.debug("Emptying the download cache {}", info.y());
            FileUtils.cleanDirectory(info.y());
            return true;
        } catch (IOException e) {
            throw new i(this, e);
        }
    }
}
