package es.zensavia.transport.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Test helpers: the project's settings file with its folders under a test's folder, and a local
 * HTTP server.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * @param root      folder of the test: app/, base/ and cache/ below it
     * @param serverUrl base URL of the test's server (its /update and /report)
     * @param overrides pairs of key and value
     * @return the settings of updater.properties with those changes
     */
    public static Properties settings(final File root, final String serverUrl, final String... overrides)
            throws IOException {
        final Properties settings = new Properties();
        try (InputStream input = new FileInputStream("updater.properties")) {
            settings.load(input);
        }
        settings.setProperty("version.dir", new File(root, "app").getPath());
        settings.setProperty("base.dir", new File(root, "base").getPath());
        settings.setProperty("cache.dir", new File(root, "cache").getPath());
        settings.setProperty("server.url", serverUrl + "/update");
        settings.setProperty("report.url", serverUrl + "/report");
        for (int index = 0; index < overrides.length; index += 2) {
            settings.setProperty(overrides[index], overrides[index + 1]);
        }
        return settings;
    }

    /**
     * @return a flow's context from {@link #settings}
     */
    public static UpdateInfo context(final File root, final String serverUrl, final String... overrides) throws IOException {
        return new UpdateInfo(settings(root, serverUrl, overrides));
    }

    /**
     * @param handler answers every request
     * @return a started server on 127.0.0.1 and a free port
     */
    public static HttpServer serve(final HttpHandler handler) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * @return the base URL of the server
     */
    public static String url(final HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
