/*
 * A rollback step that deletes everything inside the download cache but keeps the folder itself.
 * An I/O failure while deleting is wrapped in a StepException that names this step.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Rollback: vacia la cache de descargas.
 */
public class CacheCleaner implements UpdateStep {

    private static final Logger LOG = LoggerFactory.getLogger(CacheCleaner.class);

    @Override
    public final boolean execute(final UpdateInfo info) {
        try {
            LOG.debug("Emptying the download cache {}", info.getCacheDir());
            // cleanDirectory removes only the contents, so the cache path still exists for the
            // next download.
            FileUtils.cleanDirectory(info.getCacheDir());
            return true;
        } catch (IOException e) {
            throw new StepException(this, e);
        }
    }
}
