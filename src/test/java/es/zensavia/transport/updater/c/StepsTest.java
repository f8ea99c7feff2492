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

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.TestSupport;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;

class StepsTest {

    @TempDir
    File dir;

    private UpdateInfo context() throws IOException {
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

    private static StepException fails(final UpdateStep step, final UpdateInfo ctx) {
        final StepException error =
                assertThrows(StepException.class, () -> step.execute(ctx));
        assertSame(step, error.getStep());
        return error;
    }

    @Test
    void backupCopiesAppIntoNewFolderOfCleanedBase() throws IOException {
        final UpdateInfo ctx = context();
        write(ctx.getVersionDir(), "sub/b.txt", "b");
        write(ctx.getBaseDir(), "old/x", "x");
        assertTrue(new CopyInstaller().execute(ctx));
        // hidden backup folder name: the timestamped folder lies directly in getBaseDir(), emptied first
        assertEquals(List.of(ctx.getBackupDir()), List.of(ctx.getBaseDir().listFiles()));
        assertTrue(ctx.getBackupDir().getName().matches("\\d{17}"), ctx.getBackupDir().getName());
        assertEquals("b", read(new File(ctx.getBackupDir(), "sub/b.txt")));
        assertEquals("b", read(new File(ctx.getVersionDir(), "sub/b.txt")));

        final UpdateInfo missing = TestSupport.context(new File(this.dir, "none"), "http://127.0.0.1:9");
        assertInstanceOf(FileNotFoundException.class, fails(new CopyInstaller(), missing).getCause());
    }

    @Test
    void restoreReplacesAppContentWithBackup() throws IOException {
        final UpdateInfo ctx = context();
        write(ctx.getVersionDir(), "new.txt", "new");
        write(ctx.getVersionDir(), "added/y", "y");
        ctx.setBackupDir(new File(this.dir, "backup"));
        write(ctx.getBackupDir(), "sub/a.txt", "old");
        Thread.currentThread().interrupt();
        try {
            assertTrue(new DirectoryReplacer().execute(ctx));
        } finally {
            Thread.interrupted();
        }
        assertEquals(List.of("sub"), List.of(ctx.getVersionDir().list()));
        assertEquals(List.of("a.txt"), List.of(new File(ctx.getVersionDir(), "sub").list()));
        assertEquals("old", read(new File(ctx.getVersionDir(), "sub/a.txt")));
    }

    @Test
    void syncNeedsOnePackageFolderAndStopsOnHiddenListFile() throws IOException {
        final UpdateInfo ctx = context();
        write(ctx.getVersionDir(), "keep", "k");
        final File unpacked = new File(this.dir, "unpacked");
        write(unpacked, "one/conf/x", "x");
        write(unpacked, "two", "t");
        ctx.setUnpackedDir(unpacked);
        assertEquals("2", fails(new PackageInstaller(), ctx).getMessage());

        new File(unpacked, "two").delete();
        // the hidden list file name makes it read the package folder itself
        assertInstanceOf(IOException.class, fails(new PackageInstaller(), ctx).getCause());
        assertEquals(List.of("keep"), List.of(ctx.getVersionDir().list()));
        assertFalse(ctx.isChanged());
    }

    @Test
    void stopWithoutServiceOnlyContinues() throws IOException {
        final UpdateInfo ctx = context();
        assertTrue(new ApplicationStopper().execute(ctx));
        assertFalse(ctx.isRestarted());
        assertFalse(ctx.isChanged());
        assertFalse(ctx.getVersionDir().exists());
    }

    @Test
    void fileCopyReplacesLocalFileAndMarksChange() throws IOException {
        final UpdateInfo ctx = context();
        ctx.setDownloadedFile(write(this.dir, "cache/1/file", "new"));
        ctx.setLocalFile(write(ctx.getVersionDir(), "file", "old"));
        assertTrue(new FileReplacer().execute(ctx));
        assertEquals("new", read(ctx.getLocalFile()));
        assertTrue(ctx.isChanged());

        final UpdateInfo missing = context();
        missing.setDownloadedFile(new File(this.dir, "gone"));
        missing.setLocalFile(ctx.getLocalFile());
        assertInstanceOf(FileNotFoundException.class, fails(new FileReplacer(), missing).getCause());
        assertFalse(missing.isChanged());
        assertEquals("new", read(ctx.getLocalFile()));
    }

    @Test
    void cleanupDeletesDownloadFolder() throws IOException {
        final UpdateInfo ctx = context();
        ctx.setDownloadedFile(write(ctx.getCacheDir(), "1/file", "x"));
        write(ctx.getCacheDir(), "2/file", "y");
        assertTrue(new DownloadCleaner().execute(ctx));
        assertEquals(List.of("2"), List.of(ctx.getCacheDir().list()));
    }

    @Test
    void rollbackEmptiesCache() throws IOException {
        final UpdateInfo ctx = context();
        write(ctx.getCacheDir(), "1/file", "x");
        write(ctx.getCacheDir(), "file", "y");
        assertTrue(new CacheCleaner().execute(ctx));
        assertEquals(0, ctx.getCacheDir().list().length);

        assertTrue(ctx.getCacheDir().delete());
        assertInstanceOf(FileNotFoundException.class, fails(new CacheCleaner(), ctx).getCause());
    }

    @Test
    void networkGateSeesNonLoopbackInterfaceUp() throws SocketException {
        boolean up = false;
        for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            up |= network.isUp() && !network.isLoopback();
        }
        final NetworkStatus gate = NetworkStatus.getInstance();
        assertSame(gate, NetworkStatus.getInstance());
        assertEquals(up, gate.isConnected());
    }
}
