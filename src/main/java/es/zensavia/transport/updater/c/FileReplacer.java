/*
 * Overwrites the local file with the downloaded one and marks the UpdateInfo as changed; if the
 * copy fails, a StepException is raised instead.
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
 * Copia el fichero descargado sobre el fichero local.
 */
public class FileReplacer implements UpdateStep {

    private static final Logger LOG = LoggerFactory.getLogger(FileReplacer.class);

    @Override
    public final boolean execute(final UpdateInfo info) {
        try {
            LOG.debug("Copying {} over {}", info.getDownloadedFile(), info.getLocalFile());
            FileUtils.copyFile(info.getDownloadedFile(), info.getLocalFile());
            // The flag is set only after copyFile returns, so a failed copy leaves it untouched
            // and surfaces as a StepException that names this step.
            info.setChanged(true);
            return true;
        } catch (IOException e) {
            throw new StepException(this, e);
        }
    }
}
