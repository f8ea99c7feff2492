/*
 * Starts, installs, stops and restarts a background update service, branching on the operating
 * system. On Windows it goes through the ru.centerinform.a.a helpers, and on Linux it runs
 * external commands. launch spawns a launcher script found inside the UpdateInfo version
 * directory. The service methods treat specific error codes from the Windows helpers as non-fatal.
 * On Linux they run a second command when the first exits non-zero or cannot start, and any other
 * OS gets an IllegalStateException. Checked failures escape unchecked through sneakyThrow, so no
 * method declares IOException.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.CommandRunner;

public class ServiceControl {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceControl.class);

    /**
     * Inicia el proceso de auto actualización en segundo plano
     */
    public static void launch(UpdateInfo info) {
        File pathVersion = info.getVersionDir();
        // The launcher directory is always resolved under the version directory; only the script
        // file name inside it differs per OS.
        File pathLauncher = new File(pathVersion, n$f.m(""));
        ProcessBuilder processBuilder;
        if (SystemUtils.IS_OS_WINDOWS) {
            File pathScript = new File(pathLauncher, n$f.m(""));
            LOGGER.debug(n$f.m(""),
                    n$f.m(""),
                    n$f.m(""),
                    n$f.m(""),
                    pathScript.getAbsolutePath());
            // Windows runs the script through a command with three leading arguments, while Linux
            // passes the absolute script path as the second of two.
            processBuilder = new ProcessBuilder(n$f.m(""), n$f.m(""), n$f.m(""), pathScript.getAbsolutePath());
        } else if (SystemUtils.IS_OS_LINUX) {
            File pathScript = new File(pathLauncher, n$f.m(""));
            LOGGER.debug(n$f.m(""),
                    n$f.m(""),
                    pathScript.getAbsolutePath());
            processBuilder = new ProcessBuilder(n$f.m(""), pathScript.getAbsolutePath());
        } else {
            // Only Windows and Linux are handled; on any other OS nothing is started and the
            // message carries OS_NAME.
            throw new IllegalStateException(n$f.m("") + SystemUtils.OS_NAME);
        }
        LOGGER.debug(n$f.m(""));
        try {
            // start() does not wait for the child, and its exit code and output are never read, so
            // launch returns once the process exists.
            processBuilder.start();
        } catch (IOException e) {
            // sneakyThrow never returns; the throw keyword only lets the compiler treat this
            // branch as terminating.
            throw sneakyThrow(e);
        }
        LOGGER.debug(n$f.m(""));
    }

    public static void installService() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {
                    ru.centerinform.a.a.a.a(new String[0]);
                } catch (ru.centerinform.a.d e) {
                    // Error code 8 is only logged, so the call still succeeds; every other code is
                    // wrapped in an IOException.
                    if (e.a() == 8) {
                        LOGGER.info(n$f.m(""));
                    } else {
                        throw new IOException(e);
                    }
                }
            } else if (!SystemUtils.IS_OS_LINUX) {
                throw new IllegalStateException(n$f.m("") + SystemUtils.OS_NAME);
            }
        } catch (Throwable thrown) {
            // The caught Throwable, including the IOException and IllegalStateException above, is
            // rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static void stopService() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {
                    ru.centerinform.a.a.b.a(new String[0]);
                } catch (ru.centerinform.a.d e) {
                    // Code 5 is logged as a warning and the method returns normally.
                    if (e.a() == 5) {
                        LOGGER.warn(n$f.m(""));
                        LOGGER.debug(n$f.m(""));
                    } else {
                        throw new IOException(e);
                    }
                }
            } else {
                if (!SystemUtils.IS_OS_LINUX) {
                    throw new IllegalStateException(n$f.m("") + SystemUtils.OS_NAME);
                }
                LOGGER.debug(n$f.m(""), n$f.m(""), n$f.m(""));
                List command;
                (command = new ArrayList()).add(n$f.m(""));
                command.add(n$f.m(""));
                LOGGER.debug(n$f.m(""));
                // Starting at -1 means an IOException from the first command, which leaves this
                // value untouched, still triggers the fallback.
                int exitCode = -1;
                try {
                    exitCode = CommandRunner.run(command);
                } catch (IOException e2) {
                    LOGGER.debug(n$f.m(""), command, e2);
                }
                // Si el primer comando falla se ejecuta el alternativo
                if (exitCode != 0) {
                    LOGGER.debug(n$f.m(""));
                    List fallback;
                    (fallback = new ArrayList()).add(n$f.m(""));
                    fallback.add(n$f.m(""));
                    fallback.add(n$f.m(""));
                    // The fallback's exit code is ignored, but an IOException from it escapes
                    // unchecked through the outer catch.
                    CommandRunner.run(fallback);
                }
                LOGGER.debug(n$f.m(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Repara el servicio de auto actualización del programa.
     */
    public static void startService() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {
                    ru.centerinform.a.a.c.a(new String[0]);
                } catch (ru.centerinform.a.d e) {
                    // Here it is code 6 that is tolerated; the Linux branch repeats the
                    // stopService pattern with its own commands.
                    if (e.a() == 6) {
                        LOGGER.warn(g$m.L(""));
                        LOGGER.debug(g$m.L(""));
                    } else {
                        throw new IOException(e);
                    }
                }
            } else {
                if (!SystemUtils.IS_OS_LINUX) {
                    throw new IllegalStateException(g$m.L("") + SystemUtils.OS_NAME);
                }
                LOGGER.debug(g$m.L(""),
                        g$m.L(""),
                        g$m.L(""));

                List command;
                (command = new ArrayList()).add(g$m.L(""));
                command.add(g$m.L(""));
                LOGGER.debug(g$m.L(""));
                int exitCode = -1;
                try {
                    exitCode = CommandRunner.run(command);
                } catch (IOException e2) {
                    LOGGER.debug(g$m.L(""), command, e2);
                }
                // Si el primer comando falla se ejecuta el alternativo
                if (exitCode != 0) {
                    LOGGER.debug(g$m.L(""));
                    List fallback;
                    (fallback = new ArrayList()).add(g$m.L(""));
                    fallback.add(g$m.L(""));
                    fallback.add(g$m.L(""));
                    CommandRunner.run(fallback);
                }
                LOGGER.debug(g$m.L(""));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Acts only on Windows and tolerates no error code; on Linux or any other OS it returns
     * without doing anything.
     */
    public static void d() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {
                    ru.centerinform.a.a.d.a(new String[0]);
                } catch (ru.centerinform.a.d e) {
                    throw new IOException(e);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Relanza la excepción sin necesidad de declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


}
