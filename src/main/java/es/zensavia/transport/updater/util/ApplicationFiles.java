/*
 * Resolves files of the installed application under the version directory taken from UpdateInfo:
 * the version text, the start script for the platform under bin, and the restart file path.
 */
package es.zensavia.transport.updater.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;

import es.zensavia.transport.updater.a.UpdateInfo;

/**
 * Ficheros de la aplicacion instalada.
 */
public final class ApplicationFiles {

    private ApplicationFiles() {
    }

    /**
     * @param info contexto de la actualizacion
     * @return la version instalada: el texto del fichero version de la aplicacion
     * @throws IOException si no se puede leer
     */
    public static String readVersion(final UpdateInfo info) throws IOException {
        // Surrounding whitespace is trimmed, so a file holding 1.2 and a newline gives 1.2. A
        // missing file throws IOException.
        return FileUtils.readFileToString(new File(info.getVersionDir(), "version"), StandardCharsets.UTF_8).trim();
    }

    /**
     * @param info contexto de la actualizacion
     * @return la ruta del script de arranque de la aplicacion, o "" si no existe
     * @throws IOException si no se puede resolver
     */
    public static String findStartScript(final UpdateInfo info) throws IOException {
        // Windows selects start.bat and every other system start.sh. A missing script gives an
        // empty string rather than an exception, so callers must test for it.
        final File script = new File(new File(info.getVersionDir(), "bin"), SystemUtils.IS_OS_WINDOWS ? "start.bat" : "start.sh");
        return script.exists() ? script.getAbsolutePath() : "";
    }

    /**
     * @param info contexto de la actualizacion
     * @return la ruta del fichero de reinicio de la aplicacion
     */
    public static String getRestartPath(final UpdateInfo info) {
        // The path is built whether or not the file exists.
        return new File(info.getVersionDir(), "restart").getAbsolutePath();
    }
}
