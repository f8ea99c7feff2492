package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.b.CommandConnection;
import es.zensavia.transport.updater.b.CommandServer;
import es.zensavia.transport.updater.b.CommandServerSettings;

/**
 * The command server, its commands and the bundled name and version.
 */
class CommandTest {

    @TempDir
    File root;

    @AfterEach
    void clear() {
        Updater.getInstance().setConfig(null);
        Main.SERVER_STARTUP.clear();
    }

    @Test
    void statusAndVersionCommandsPrintReadinessAndTheBundledVersion() throws Exception {
        Updater.getInstance().setConfig(null);
        assertEquals("false", print(out -> Main.printStatus(out)));
        Updater.getInstance().setConfig(staged());
        assertEquals("true", print(out -> Main.printStatus(out)));
        assertEquals("000000", print(out -> Main.printVersion(out)));
        assertEquals("000000", UpdateProperties.readVersion());
        assertEquals("", UpdateProperties.readName());
    }

    @Test
    void installCommandAnswersClosesTheConnectionAndInstallsOnlyWhenReady() throws Exception {
        Updater.getInstance().setConfig(null);
        assertEquals("false", install());
        final UpdateInfo ctx = staged();
        Updater.getInstance().setConfig(ctx);
        assertEquals("true", install());
        assertNotNull(ctx.getBackupDir());
        assertEquals("1.0.0", Files.readString(new File(ctx.getBackupDir(), "version").toPath()));
    }

    @Test
    void aConnectionWithACommandLineIsClosedWithoutAnswer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
                Socket accepted = listener.accept()) {
            final CommandConnection connection = new CommandConnection(accepted,
                    new CommandServerSettings(0));
            connection.start();
            client.getOutputStream().write("status\n".getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            connection.join(5_000);
            assertFalse(connection.isAlive());
            assertEquals(-1, client.getInputStream().read());
            assertTrue(accepted.isClosed());
        }
    }

    @Test
    void commandServerFailsOnItsKeyStoreAndOffersNothing() throws Exception {
        Main.SERVER_STARTUP.clear();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final CommandServer server = new CommandServer(new CommandServerSettings(0));
        server.setUncaughtExceptionHandler((thread, thrown) -> failure.set(thrown));
        server.start();
        server.join(5_000);
        assertFalse(server.isAlive());
        assertInstanceOf(IllegalStateException.class, failure.get());
        assertInstanceOf(KeyStoreException.class, failure.get().getCause());
        assertNull(Main.SERVER_STARTUP.poll());
    }

    /** An installed application 1.0.0 and an unpacked package, no rollback. */
    private UpdateInfo staged() throws Exception {
        Files.createDirectories(root.toPath().resolve("app"));
        Files.writeString(root.toPath().resolve("app/version"), "1.0.0");
        Files.createDirectories(root.toPath().resolve("unpacked/2.0.0"));
        final UpdateInfo ctx = TestSupport.context(root, "http://127.0.0.1:9", "rollback.application", "false");
        ctx.setUnpackedDir(new File(root, "unpacked"));
        return ctx;
    }

    /** Main.install(out, socket) on the server side of a loopback pair; what the client reads. */
    private static String install() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
                Socket accepted = listener.accept()) {
            Main.install(new PrintStream(accepted.getOutputStream(), false, StandardCharsets.UTF_8), accepted);
            assertTrue(accepted.isClosed());
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            final String answer = in.readLine();
            assertNull(in.readLine());
            return answer;
        }
    }

    private interface Command {
        void run(PrintStream out) throws Exception;
    }

    private static String print(final Command command) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        command.run(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8).trim();
    }
}
