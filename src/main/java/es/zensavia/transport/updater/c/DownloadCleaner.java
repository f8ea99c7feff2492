/*
 * An update step that deletes the whole folder holding the downloaded file, every other file in it
 * included, and reports success whether or not the delete worked.
 */
package es.zensavia.transport.updater.c;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Borra el directorio del fichero descargado.
 */
public class DownloadCleaner implements UpdateStep {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadCleaner.class);

    @Override
    public final boolean execute(final UpdateInfo info) {
        // With Downloader.downloadFile this parent is the fresh folder made for that one download.
        final File dir = info.getDownloadedFile().getParentFile();
        LOG.debug("Deleting {}", dir);
        // deleteQuietly throws nothing and does nothing for a null dir.
        FileUtils.deleteQuietly(dir);
        return true;
    }
}
