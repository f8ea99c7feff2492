package es.zensavia.transport.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.c.CacheCleaner;
import es.zensavia.transport.updater.c.DirectoryReplacer;
import es.zensavia.transport.updater.c.RestartAction;

class UpdateUtilsTest {

    @TempDir
    File root;

    @Test
    void extractZipUnpacksFoldersAndFiles() throws IOException {
        final File zip = zip("pkg.zip", "version", "2.0.0", "bin/", null, "bin/start.sh", "run", "lib/x/y.jar", "jar");
        final File target = new File(root, "out");

        UpdateUtils.extractZip(zip, target);

        assertEquals("2.0.0", read(new File(target, "version")));
        assertEquals("run", read(new File(target, "bin/start.sh")));
        assertEquals("jar", read(new File(target, "lib/x/y.jar")));
        assertTrue(new File(target, "bin").isDirectory());
    }

    @Test
    void extractZipRejectsEntryOutsideTarget() throws IOException {
        final File zip = zip("evil.zip", "ok.txt", "fine", "../evil", "bad");
        final File target = new File(root, "out");

        final IOException error = assertThrows(IOException.class, () -> UpdateUtils.extractZip(zip, target));

        assertTrue(error.getMessage().startsWith("Entry is outside of the target directory"), error.getMessage());
        assertEquals("fine", read(new File(target, "ok.txt")));
        assertFalse(new File(root, "evil").exists());
    }

    @Test
    void concatNamesAndFindExistingMatchOnlyTheHiddenName() throws IOException {
        // the wanted file name is hidden (""): no real file matches
        Files.writeString(new File(root, "a.jar").toPath(), "a");
        assertEquals("", UpdateUtils.concatNames(root.toPath()));
        assertEquals("", UpdateUtils.concatNames(new File(root, "none").toPath()));

        // the separator and key are hidden (""): split("") keeps the first character as the key
        final String existing = new File(root, "a.jar").getAbsolutePath();
        assertNull(UpdateUtils.findExisting(null));
        assertNull(UpdateUtils.findExisting(new String[0]));
        assertNull(UpdateUtils.findExisting(new String[] {"key=" + existing, existing}));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> UpdateUtils.findExisting(new String[] {""}));
    }

    @Test
    void tasksListRollbackStepsInOrderByState() throws IOException {
        final UpdateInfo all = TestSupport.context(root, "http://127.0.0.1:1", "rollback.clearCache", "true");
        all.setChanged(true);
        all.setRestarted(true);
        assertEquals(List.of(DirectoryReplacer.class, RestartAction.class, CacheCleaner.class), classes(UpdateUtils.tasks(all)));

        final UpdateInfo restarted = TestSupport.context(root, "http://127.0.0.1:1", "rollback.clearCache", "false");
        restarted.setRestarted(true);
        assertEquals(List.of(RestartAction.class), classes(UpdateUtils.tasks(restarted)));

        final UpdateInfo changed = TestSupport.context(root, "http://127.0.0.1:1", "rollback.clearCache", "false");
        changed.setChanged(true);
        assertEquals(List.of(DirectoryReplacer.class), classes(UpdateUtils.tasks(changed)));

        final UpdateInfo none = TestSupport.context(root, "http://127.0.0.1:1", "rollback.clearCache", "false");
        assertTrue(UpdateUtils.tasks(none).isEmpty());
    }

    private static List<Class<?>> classes(final List<?> steps) {
        return steps.stream().map(Object::getClass).collect(Collectors.toList());
    }

    private File zip(final String name, final String... entries) throws IOException {
        final File file = new File(root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int index = 0; index < entries.length; index += 2) {
                out.putNextEntry(new ZipEntry(entries[index]));
                if (entries[index + 1] != null) {
                    out.write(entries[index + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return file;
    }

    private static String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
