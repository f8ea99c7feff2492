package es.zensavia.transport.updater.c;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;

/**
 * Copia el fichero descargado sobre el fichero local.
 */
public class s implements g {

    private static final Logger LOG = LoggerFactory.getLogger(s.class);

    @Override
    public final boolean a(final a info) {
        try {
            LOG.debug("Copying {} over {}", info.g(), info.f());
            FileUtils.copyFile(info.g(), info.f());
            info.e(true);
            return true;
        } catch (IOException e) {
            throw new i(this, e);
        }
    }
}
