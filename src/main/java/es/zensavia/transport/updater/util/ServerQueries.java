/*
 * Builds query URLs from the UpdateInfo server address plus URL-encoded parameters and returns
 * each reply body as trimmed text.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Consultas al servidor de actualizaciones.
 */
public final class ServerQueries {

    private ServerQueries() {
    }

    /**
     * @param info contexto de la actualizacion
     * @return la URL del paquete de una version mas nueva, o en blanco si no la hay
     * @throws IOException si falla la consulta
     */
    public static String findPackageUrl(final UpdateInfo info) throws IOException {
        // For installed version 1.0 on linux amd64 the appended query is
        // ?version=1.0&os=linux&arch=amd64. A null value becomes an empty parameter.
        return read(info.getServerUrl() + StepUtils.formatQuery("?version={0}&os={1}&arch={2}", new String[] {info.getInstalledVersion(), info.getOs(), info.getArch()}));
    }

    /**
     * @param info contexto de la actualizacion
     * @return la URL de un fichero distinto del local, o en blanco si no lo hay
     * @throws IOException si falla la consulta
     */
    public static String findFileUrl(final UpdateInfo info) throws IOException {
        // The local checksum is the only parameter, encoded the same way as in findPackageUrl.
        return read(info.getServerUrl() + StepUtils.formatQuery("?md5={0}", new String[] {info.getLocalChecksum()}));
    }

    private static String read(final String url) throws IOException {
        // The whole reply is read as UTF-8 and trimmed, so a reply holding only whitespace becomes
        // empty. Malformed URLs and connection failures surface as IOException.
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8).trim();
    }
}
