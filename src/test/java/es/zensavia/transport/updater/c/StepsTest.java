package es.zensavia.transport.updater.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.zensavia.transport.updater.TestSupport;
import es.zensavia.transport.updater.a.a;
import es.zensavia.transport.updater.g;

class StepsTest {

    @TempDir
    File dir;

    private a context() throws IOException {
        return TestSupport.context(this.dir, "http://127.0.0.1:9");
    }

    private static File write(final File parent, final String name, final String text) throws IOException {
        final File file = new File(parent, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static es.zensavia.transport.updater.i fails(final g step, final a ctx) {
        final es.zensavia.transport.updater.i error =
                assertThrows(es.zensavia.transport.updater.i.class, () -> step.a(ctx));
        assertSame(step, error.a());
        return error;
    }

    @Test
    void backupCopiesAppIntoNewFolderOfCleanedBase() throws IOException {
        final a ctx = context();
        write(ctx.w(), "sub/b.txt", "b");
        write(ctx.z(), "old/x", "x");
        assertTrue(new CopyInstaller().a(ctx));
        // hidden backup folder name: the timestamped folder lies directly in z(), emptied first
        assertEquals(List.of(ctx.v()), List.of(ctx.z().listFiles()));
        assertTrue(ctx.v().getName().matches("\\d{17}"), ctx.v().getName());
        assertEquals("b", read(new File(ctx.v(), "sub/b.txt")));
        assertEquals("b", read(new File(ctx.w(), "sub/b.txt")));

        final a missing = TestSupport.context(new File(this.dir, "none"), "http://127.0.0.1:9");
        assertInstanceOf(FileNotFoundException.class, fails(new CopyInstaller(), missing).getCause());
    }

    @Test
    void restoreReplacesAppContentWithBackup() throws IOException {
        final a ctx = context();
        write(ctx.w(), "new.txt", "new");
        write(ctx.w(), "added/y", "y");
        ctx.e(new File(this.dir, "backup"));
        write(ctx.v(), "sub/a.txt", "old");
        Thread.currentThread().interrupt();
        try {
            assertTrue(new DirectoryReplacer().a(ctx));
        } finally {
            Thread.interrupted();
        }
        assertEquals(List.of("sub"), List.of(ctx.w().list()));
        assertEquals(List.of("a.txt"), List.of(new File(ctx.w(), "sub").list()));
        assertEquals("old", read(new File(ctx.w(), "sub/a.txt")));
    }

    @Test
    void syncNeedsOnePackageFolderAndStopsOnHiddenListFile() throws IOException {
        final a ctx = context();
        write(ctx.w(), "keep", "k");
        final File unpacked = new File(this.dir, "unpacked");
        write(unpacked, "one/conf/x", "x");
        write(unpacked, "two", "t");
        ctx.d(unpacked);
        assertEquals("2", fails(new i(), ctx).getMessage());

        new File(unpacked, "two").delete();
        // the hidden list file name makes it read the package folder itself
        assertInstanceOf(IOException.class, fails(new i(), ctx).getCause());
        assertEquals(List.of("keep"), List.of(ctx.w().list()));
        assertFalse(ctx.r());
    }

    @Test
    void stopWithoutServiceOnlyContinues() throws IOException {
        final a ctx = context();
        assertTrue(new q().a(ctx));
        assertFalse(ctx.q());
        assertFalse(ctx.r());
        assertFalse(ctx.w().exists());
    }

    @Test
    void fileCopyReplacesLocalFileAndMarksChange() throws IOException {
        final a ctx = context();
        ctx.b(write(this.dir, "cache/1/file", "new"));
        ctx.a(write(ctx.w(), "file", "old"));
        assertTrue(new s().a(ctx));
        assertEquals("new", read(ctx.f()));
        assertTrue(ctx.r());

        final a missing = context();
        missing.b(new File(this.dir, "gone"));
        missing.a(ctx.f());
        assertInstanceOf(FileNotFoundException.class, fails(new s(), missing).getCause());
        assertFalse(missing.r());
        assertEquals("new", read(ctx.f()));
    }

    @Test
    void cleanupDeletesDownloadFolder() throws IOException {
        final a ctx = context();
        ctx.b(write(ctx.y(), "1/file", "x"));
        write(ctx.y(), "2/file", "y");
        assertTrue(new o().a(ctx));
        assertEquals(List.of("2"), List.of(ctx.y().list()));
    }

    @Test
    void rollbackEmptiesCache() throws IOException {
        final a ctx = context();
        write(ctx.y(), "1/file", "x");
        write(ctx.y(), "file", "y");
        assertTrue(new l().a(ctx));
        assertEquals(0, ctx.y().list().length);

        assertTrue(ctx.y().delete());
        assertInstanceOf(FileNotFoundException.class, fails(new l(), ctx).getCause());
    }

    @Test
    void networkGateSeesNonLoopbackInterfaceUp() throws SocketException {
        boolean up = false;
        for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            up |= network.isUp() && !network.isLoopback();
        }
        final es.zensavia.transport.a.b gate = es.zensavia.transport.a.b.a();
        assertSame(gate, es.zensavia.transport.a.b.a());
        assertEquals(up, gate.c());
    }
}
