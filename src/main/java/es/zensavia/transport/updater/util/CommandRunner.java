/*
 * Runs an external command to completion while it shares this process's standard input, output and
 * error, and returns its exit code.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.util.List;

/**
 * Ejecuta ordenes del sistema.
 */
public final class CommandRunner {

    private CommandRunner() {
    }

    /**
     * Ejecuta la orden y espera a que termine.
     *
     * @param command la orden y sus argumentos
     * @return el codigo de salida
     * @throws IOException si la orden no se puede ejecutar o se interrumpe la espera
     */
    public static int run(final List<String> command) throws IOException {
        final Process process = new ProcessBuilder(command).inheritIO().start();
        try {
            // On interrupt the thread's flag is set again before IOException is thrown, and the
            // child process is not stopped.
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
