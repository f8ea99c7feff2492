/*
 * An update step that stops the application service only when UpdateInfo says the application runs
 * as one, and reports success either way.
 */
package es.zensavia.transport.updater.c;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Detiene la aplicacion antes de cambiar sus ficheros.
 */
public class ApplicationStopper implements UpdateStep {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationStopper.class);

    @Override
    public final boolean execute(final UpdateInfo info) {
        if (info.isService()) {
            LOG.debug("Stopping the application service");
            ServiceControl.stopService();
        }
        // true is returned on both branches, so skipping the stop never counts as a failed step.
        return true;
    }
}
