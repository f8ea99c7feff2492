package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import es.zensavia.transport.a.b;
import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.util.e;

@SuppressWarnings("nls")
public class VersionChecker implements g {

	private static final Logger LOG = LoggerFactory.getLogger(VersionChecker.class);

	@Override
	public final boolean a(final a aCimmInfo) {
		try {

			LOG.debug(g$m.L(""));

			final String arch = aCimmInfo.p();
			final String vers = aCimmInfo.B();
			final String prep = aCimmInfo.C();

			LOG.debug(g$m.L(""), vers, prep);
			
			// remote check URL: base URL followed by the formatted query
			final String checkURL = aCimmInfo.A() + e.a(
					g$m.L(""), new String[] {vers, prep,
					arch});
			
			LOG.debug(g$m.L(""), checkURL);
			
			boolean result = false;
			if (b.a().c()) {
				final String xml = IOUtils.toString(new URL(checkURL), g$m.L(""));
				result = e.a(xml).b();
			} else {				
				throw new IOException(g$m.L(""));
			}
			LOG.debug(g$m.L(""), result);
			
			return result;
		} catch (IOException | SAXException | ParserConfigurationException exc) {
			throw new i(this, exc);
		}
	}
}
