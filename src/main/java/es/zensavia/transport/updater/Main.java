/*
 * Starts the updater by loading the properties file named by the first argument and starting the
 * command server thread. It then blocks until that thread reports through SERVER_STARTUP that it
 * is listening or has failed. Next it runs the application update and then the file update, each
 * with its own UpdateRunner and UpdateInfo. It joins the server thread only when startup
 * succeeded. The static print and install methods are command handlers that write their answer to
 * the client's stream.
 */
package es.zensavia.transport.updater;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.b.CommandServer;
import es.zensavia.transport.updater.b.CommandServerSettings;

/**
 * Arranque del actualizador: servidor de ordenes, actualizacion de la aplicacion y del fichero.
 */
public final class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    /** El servidor de ordenes deja un texto cuando escucha, o su fallo. */
    public static final BlockingQueue<Object> SERVER_STARTUP = new LinkedBlockingQueue<>();

    private Main() {
    }

    /**
     * @param args el fichero de configuracion
     * @throws IOException si no se puede leer la configuracion
     * @throws InterruptedException si se interrumpe la espera
     */
    public static void main(final String[] args) throws IOException, InterruptedException {
        final Properties settings = new Properties();
        try (InputStream input = new FileInputStream(args[0])) {
            settings.load(input);
        }
        LOG.info("Updater {} {}", UpdateProperties.readName(), UpdateProperties.readVersion());

        // command.port must exist and be an integer; surrounding spaces are trimmed, a missing key
        // fails with NullPointerException and a non-number with NumberFormatException.
        final CommandServer server = new CommandServer(new CommandServerSettings(Integer.parseInt(settings.getProperty("command.port").trim())));
        // The handler is installed before start(), so an exception that kills the server thread
        // still lands in the queue and wakes main from take().
        server.setUncaughtExceptionHandler((thread, failure) -> SERVER_STARTUP.offer(failure));
        server.start();
        final Object started = SERVER_STARTUP.take();
        if (started instanceof Throwable) {
            LOG.error("The command server is not listening", (Throwable) started);
        }

        // Updates run even when the server failed; each flow gets a fresh UpdateInfo, so state set
        // by the application steps does not carry into the file flow.
        new UpdateRunner().updateApplication(new UpdateInfo(settings));
        new UpdateRunner().updateFile(new UpdateInfo(settings));

        // Joining only a started server keeps the process alive to serve commands; after a failed
        // start, main returns once both updates finish.
        if (!(started instanceof Throwable)) {
            server.join();
        }
    }

    /**
     * Orden de estado: si hay una actualizacion preparada.
     *
     * @param out salida
     */
    public static void printStatus(final PrintStream out) {
        out.println(Updater.getInstance().isReady());
    }

    /**
     * Orden de version.
     *
     * @param out salida
     */
    public static void printVersion(final PrintStream out) {
        out.println(UpdateProperties.readVersion());
    }

    /**
     * Orden de instalacion: contesta si hay una actualizacion preparada, cierra la conexion y, si
     * la hay, la instala.
     *
     * @param out    salida
     * @param socket conexion
     * @throws IOException si falla el cierre de la conexion
     */
    public static void install(final PrintStream out, final Socket socket) throws IOException {
        // The answer is flushed and the socket closed before installing, so the client gets its
        // reply and is released without waiting for the run.
        final boolean ready = Updater.getInstance().isReady();
        out.println(ready);
        out.flush();
        socket.close();
        if (ready) {
            Updater.getInstance().run();
        }
    }
}
