/*
 * Update step that records the installed version on the shared UpdateInfo and then, when the
 * network is up, asks the server for a package download link and stores it as a URL.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.ApplicationFiles;
import es.zensavia.transport.updater.util.ServerQueries;

@SuppressWarnings("nls")
public class LinkChecker implements UpdateStep {

	private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

	@Override
	public final boolean execute(final UpdateInfo aCimmInfo) {
		try {

			LOG.debug(g$m.L(""));
			
			final String installedVersion;
			try {
				installedVersion = ApplicationFiles.readVersion(aCimmInfo);
			} catch (IOException ioe) {
				LOG.info(g$m.L(""));
				LOG.error(g$m.L(""), ioe);
				
				// A version that cannot be read ends the step with false instead of a
				// StepException.
				return false;
			}
			
			LOG.debug(g$m.L(""), installedVersion);
			aCimmInfo.setInstalledVersion(installedVersion);

			if (NetworkStatus.getInstance().isConnected()) {
				final String url = ServerQueries.findPackageUrl(aCimmInfo);
				LOG.debug(g$m.L(""), url);
				
				if (!StringUtils.isBlank(url)) {
					// A malformed link raises an IOException here, which the outer catch turns
					// into a StepException.
					aCimmInfo.setPackageUrl(new URL(url));
					return true;
				}
			} else {				
				throw new IOException(g$m.L(""));
			}
		} catch (IOException exc) {
			throw new StepException(this, exc);
		}

		// Reached only when the server returned a null or blank link.
		return false;
	}
}
