package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import es.zensavia.transport.updater.a.a;

/**
 * Consultas al servidor de actualizaciones.
 */
public final class d {

    private d() {
    }

    /**
     * @param info contexto de la actualizacion
     * @return la URL del paquete de una version mas nueva, o en blanco si no la hay
     * @throws IOException si falla la consulta
     */
    public static String a(final a info) throws IOException {
        return read(info.A() + e.a("?version={0}&os={1}&arch={2}", new String[] {info.B(), info.C(), info.p()}));
    }

    /**
     * @param info contexto de la actualizacion
     * @return la URL de un fichero distinto del local, o en blanco si no lo hay
     * @throws IOException si falla la consulta
     */
    public static String b(final a info) throws IOException {
        return read(info.A() + e.a("?md5={0}", new String[] {info.o()}));
    }

    private static String read(final String url) throws IOException {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8).trim();
    }
}
