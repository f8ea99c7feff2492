package es.zensavia.transport.updater.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.TestSupport;
import es.zensavia.transport.updater.a.UpdateInfo;

class SettingsMergeTest {

    @TempDir
    File root;

    @Test
    void missingFileMergesNothing() throws Exception {
        final File local = write("local.properties", "keep=1\n");
        final File remote = write("remote.properties", "added=2\n");
        final File none = new File(root, "none.properties");

        assertFalse(SettingsMerger.merge(none, remote, "controlled"));
        assertFalse(none.exists());
        assertFalse(SettingsMerger.merge(local, none, "controlled"));
        assertEquals("keep=1\n", read(local));
    }

    @Test
    void mergeAddsRemovesKeepsAndOverridesControlledKeys() throws Exception {
        final File local = write("local.properties", "# header\n\n# keep comment\nkeep=1\n# ctl comment\nctl=old\n"
                + "same=5\nlist=p,q\n# gone comment\ngone=x,y\n\n# old footer\n");
        final File remote = write("remote.properties", "keep=2\n# ctl remote\nctl=new\nsame=5\nlist=p,r\n"
                + "# added comment\nadded=a,b\ncontrolled=ctl,same,list\n");

        assertTrue(SettingsMerger.merge(local, remote, "controlled"));

        // the hidden global separator ("") joins key and value; the old value of ctl goes into its comment,
        // the removed key into the footer; the parameter property is not copied
        assertEquals("# header\n\n# keep comment\nkeep1\n# ctl remotectlold\nctlnew\nsame5\n# listp,q\nlistp,r\n"
                + "# added comment\naddeda,b\n\n# old footer# gone commentgonex,y\n", read(local));
    }

    @Test
    void keysAreControlledOnlyThroughTheNamedParameter() throws Exception {
        final File local = write("local.properties", "ctl=old\n");
        final File remote = write("remote.properties", "ctl=new\ncontrolled=ctl\n");

        assertTrue(SettingsMerger.merge(local, remote, "other"));

        assertEquals("ctlold\ncontrolledctl\n", read(local));
    }

    @Test
    void configSyncStepFailsOnFoldersNamedByHiddenConfigNames() throws IOException {
        final UpdateInfo context = TestSupport.context(root, "http://127.0.0.1:1");
        assertTrue(new File(context.getVersionDir(), "conf").mkdirs());
        final File settings = write("app/conf/app.properties", "keep=1\n");
        final File unpacked = new File(root, "unpacked");
        assertTrue(new File(unpacked, "transport/conf").mkdirs());
        write("unpacked/transport/conf/app.properties", "keep=2\nadded=3\n");
        context.setUnpackedDir(unpacked);
        final ConfigSyncUpdater step = new ConfigSyncUpdater();

        // both config files resolve to the folders themselves: the merge cannot load a folder
        final StepException error = assertThrows(StepException.class, () -> step.execute(context));

        assertSame(step, error.getStep());
        assertInstanceOf(ConfigurationException.class, error.getCause());
        assertEquals("Cannot load a configuration from a directory", error.getCause().getMessage());
        assertEquals("keep=1\n", read(settings));
    }

    private File write(final String name, final String text) throws IOException {
        final File file = new File(root, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
