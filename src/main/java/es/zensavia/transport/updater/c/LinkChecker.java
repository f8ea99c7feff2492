package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.a.b;
import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;
import es.zensavia.transport.updater.i;
import es.zensavia.transport.updater.util.c;
import es.zensavia.transport.updater.util.d;

@SuppressWarnings("nls")
public class LinkChecker implements g {

	private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

	@Override
	public final boolean a(final a aCimmInfo) {
		try {

			LOG.debug(g$m.L(""));
			
			final String date;
			try {
				date = c.a(aCimmInfo);
			} catch (IOException ioe) {
				LOG.info(g$m.L(""));
				LOG.error(g$m.L(""), ioe);
				
				return false;
			}
			
			LOG.debug(g$m.L(""), date);
			aCimmInfo.g(date);

			if (b.a().c()) {
				final String url = d.a(aCimmInfo);
				LOG.debug(g$m.L(""), url);
				
				if (!StringUtils.isBlank(url)) {
					aCimmInfo.b(new URL(url));
					return true;
				}
			} else {				
				throw new IOException(g$m.L(""));
			}
		} catch (IOException exc) {
			throw new i(this, exc);
		}

		return false;
	}
}
