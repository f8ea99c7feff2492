/*
 * Update step that asks the update server whether a newer version exists for the installed
 * version, OS and architecture held in UpdateInfo. It builds the query URL from those values,
 * downloads the XML answer and returns its update flag; being offline, or any I/O or parse
 * failure, becomes a StepException.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

@SuppressWarnings("nls")
public class VersionChecker implements UpdateStep {

	private static final Logger LOG = LoggerFactory.getLogger(VersionChecker.class);

	@Override
	public final boolean execute(final UpdateInfo aCimmInfo) {
		try {

			LOG.debug(g$m.L(""));

			final String arch = aCimmInfo.getArch();
			// Read back from the info, where LinkChecker stores it.
			final String vers = aCimmInfo.getInstalledVersion();
			final String prep = aCimmInfo.getOs();

			LOG.debug(g$m.L(""), vers, prep);
			
			// remote check URL: base URL followed by the formatted query
			final String checkURL = aCimmInfo.getServerUrl() + StepUtils.formatQuery(
					g$m.L(""), new String[] {vers, prep,
					arch});
			
			LOG.debug(g$m.L(""), checkURL);
			
			boolean result = false;
			if (NetworkStatus.getInstance().isConnected()) {
				// The whole response is read into memory before parsing, decoded with an
				// explicitly named charset rather than the platform default.
				final String xml = IOUtils.toString(new URL(checkURL), g$m.L(""));
				result = StepUtils.parseAnswer(xml).hasUpdate();
			} else {				
				throw new IOException(g$m.L(""));
			}
			LOG.debug(g$m.L(""), result);
			
			return result;
		} catch (IOException | SAXException | ParserConfigurationException exc) {
			throw new StepException(this, exc);
		}
	}
}
