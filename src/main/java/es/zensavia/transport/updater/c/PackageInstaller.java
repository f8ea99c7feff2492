/*
 * Installs an unpacked update into the version directory. The unpacked directory must hold exactly
 * one entry. Two named subdirectories of that entry are synchronized with the same-named
 * subdirectories of the target, so that each target holds exactly the files named in the source's
 * listing file. Then an SQL script from the package runs against the database file in the target
 * when both files exist. syncDirectory marks the UpdateInfo as changed whenever it copies or
 * deletes a file. Each small operation is a private static helper that resolves a linkage through
 * the VB bootstrap on first use, stores it in a per-site cell and then performs the operation
 * directly.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.util.EmbeddedDatabase;

public class PackageInstaller implements UpdateStep {

  private static final Logger LOG = LoggerFactory.getLogger(PackageInstaller.class);

  // Reads the file as UTF-8 and returns its trimmed, non-blank lines.
  private static List readNonBlankLines(final File file) {
    final List lines = PackageInstaller.readAllLines(PackageInstaller.toPath(file), StandardCharsets.UTF_8);
    final List result = new ArrayList<>();
    final Iterator iterator = lines.iterator();
    while (iterator.hasNext()) {
      final String line = PackageInstaller.trim((String) iterator.next());
      if (!PackageInstaller.isBlank(line)) {
        result.add(line);
      }
    }
    return result;
  }

  /**
   * IOExceptions from listing, reading the listing files or copying are wrapped in a StepException
   * for this step; true is returned only after both directories and the script step have finished.
   */
  @Override
  public final boolean execute(final UpdateInfo task) {
    final File sourceDir = task.getUnpackedDir();
    final File targetDir = task.getVersionDir();

    try {
      PackageInstaller.LOG.debug(g$m.L(""), sourceDir);
      final File[] list = (File[]) PackageInstaller.listChildren(sourceDir);
      // Zero or several entries fail the step, with the count appended to the message; two
      // unpacked folders, for instance, give a message ending in 2.
      if (list.length != 1) {
        throw new StepException(this,
            PackageInstaller.toText(PackageInstaller.appendInt(new StringBuilder(g$m.L("")), list.length)));
      }
      final File dir = list[0];
      // The two subdirectories are handled in the array's order; a failure in the first stops
      // before the second and before the script runs.
      for (final String directoryName : new String[] {g$m.L(""), g$m.L("")}) {
        this.syncDirectory(task, new File(dir, directoryName),
            new File(targetDir, directoryName));
      }

      this.executeScript(dir, targetDir);
      return true;
    } catch (final IOException e) {
      throw new StepException(this, e);
    }
  }

  /**
   * Makes targetDir hold exactly the files named in the source's listing file: listed source files
   * are copied over, unlisted target files are deleted, and every listed name must end up present.
   * Example: listing {a, b}, source holding a, target holding c. a is copied, c is deleted, b is
   * left over and the step fails. It returns true or throws, never false.
   */
  private boolean syncDirectory(final UpdateInfo task,
      final File sourceDir, final File targetDir) throws IOException {
    // A missing or non-directory source, or a hidden one with no entries, is skipped and the
    // target is left untouched.
    if (!PackageInstaller.isDirectory(sourceDir)
        || (PackageInstaller.isHidden(sourceDir) && ((File[]) PackageInstaller.listSubFiles(sourceDir)).length == 0)) {
      PackageInstaller.LOG.debug(n$f.m(""), sourceDir, targetDir);
      return true;
    }
    // Lines of the listing are trimmed and blank ones dropped. A missing listing file surfaces
    // here as an IOException, and the equals check below keeps the listing file itself out of the
    // copy loop.
    final List newFileNames = PackageInstaller.readNonBlankLines(new File(sourceDir,
        n$f.m("")));
    for (final File file : (File[]) PackageInstaller.listEntries(sourceDir)) {
      final String newName = PackageInstaller.getName(file);
      if (!PackageInstaller.equals(newName, n$f.m(""))) {
        // An entry not named in the listing fails the step at once; files already copied earlier
        // in this loop stay in the target.
        if (newFileNames.contains(newName)) {
          // Marked changed before the copy, so the UpdateInfo shows a change even if the copy then
          // throws.
          task.setChanged(true);
          PackageInstaller.LOG.debug(n$f.m(""), file, targetDir);
          FileUtils.copyFileToDirectory(file, targetDir);
        } else {
          PackageInstaller.LOG.debug(n$f.m(""), newName);
          throw new StepException(this,
              PackageInstaller.toMessage(PackageInstaller.appendText(new StringBuilder(n$f.m("")), newName)));
        }
      }
    }

    // Subdirectories of the target are logged and kept. Each plain file found in the listing is
    // struck off it, and that includes the files just copied, so afterwards only names that
    // reached the target neither way remain.
    for (final File file : (File[]) PackageInstaller.listTargets(targetDir)) {
      if (PackageInstaller.isSubdirectory(file)) {
        PackageInstaller.LOG.debug(n$f.m(""), file);
      } else {
        final String targetFileName = PackageInstaller.fileName(file);
        if (newFileNames.contains(targetFileName)) {
          // List.remove drops a single occurrence, so a name listed twice still remains once
          // afterwards and fails the check below.
          newFileNames.remove(targetFileName);
        } else {
          task.setChanged(true);
          // deleteQuietly reports failure by return value rather than an exception, so a file that
          // cannot be deleted does not stop the sync.
          FileUtils.deleteQuietly(file);
          PackageInstaller.LOG.debug(n$f.m(""), file);
        }
      }
    }

    // Leftover names go into the failure message in the list's toString form, for example [b].
    if (!newFileNames.isEmpty()) {
      PackageInstaller.LOG.debug(n$f.m(""), newFileNames.toString());
      throw new StepException(this,
          PackageInstaller.toDetail(PackageInstaller.appendDetail(new StringBuilder(n$f.m("")),
              newFileNames.toString())));
    }

    return true;
  }

  /**
   * Only logs, and does nothing else, unless the database file exists in the target and the SQL
   * file exists in the package entry. In that case each statement of the script runs in turn over
   * one connection, and the embedded database is shut down afterwards.
   */
  private void executeScript(final File dir, final File targetDir) {
    try {
      final File dbFile = new File(targetDir, n$f.m(""));
      if (PackageInstaller.exists(dbFile)) {
        try {
          final File sqlFile = new File(dir, n$f.m(""));
          if (PackageInstaller.existsSql(sqlFile)) {
            final String sql = FileUtils.readFileToString(sqlFile,
                StandardCharsets.UTF_8);
            // The marker line and the whole script are logged together, and only when debug
            // logging is on.
            if (PackageInstaller.LOG.isDebugEnabled()) {
              PackageInstaller.LOG.debug(n$f.m(""));
              PackageInstaller.LOG.debug(sql);
            }
            // Backslashes in the absolute path become forward slashes before the path enters the
            // JDBC URL, so C:\app\db becomes C:/app/db.
            final String dbPath = StringUtils
                .replaceChars(PackageInstaller.getAbsolutePath(dbFile), '\\', '/');
            final String jdbcUrl = PackageInstaller.format(n$f.m(""),
                new Object[] {dbPath, n$f.m("")});
            PackageInstaller.LOG.debug(n$f.m(""), jdbcUrl);

            // try-with-resources closes the statement and then the connection before the finally
            // block calls EmbeddedDatabase.shutdown, which runs whether or not a statement failed.
            try (Connection connection = PackageInstaller.getConnection(jdbcUrl);
                 Statement statement = connection.createStatement()) {
              // StringUtils.split treats its separator argument as a set of single characters and
              // drops empty tokens. Blank fragments, such as whitespace after the last separator,
              // are skipped, and the rest are trimmed before executeUpdate.
              for (final String fragment : StringUtils.split(sql,
                  n$f.m(""))) {
                if (!StringUtils.isBlank(fragment)) {
                  final String toExecute = PackageInstaller.prepareSql(fragment);
                  PackageInstaller.LOG.debug(n$f.m(""), toExecute);
                  // Statements run in file order and the update count is boxed for logging; the
                  // first SQLException stops the remaining statements.
                  PackageInstaller.LOG.debug(n$f.m(""),
                      PackageInstaller.valueOf(statement.executeUpdate(toExecute)));
                }
              }
            } finally {
              EmbeddedDatabase.shutdown(PackageInstaller.formatMessage(n$f.m(""),
                  new Object[] {dbPath, n$f.m("")}));
            }
          } else {
            PackageInstaller.LOG.debug(n$f.m(""));
          }
        } catch (SQLException | IOException e) {
          // Failures reading the script, connecting or executing become a StepException for this
          // step.
          throw new StepException(this, e);
        }
      } else {
        PackageInstaller.LOG.debug(n$f.m(""));
      }
    } catch (final Throwable undeclared) {
      // Anything else thrown, the StepException above included, leaves unchanged through rethrow,
      // which also lets checked exceptions out without a throws clause.
      throw PackageInstaller.rethrow(undeclared);
    }

  }

  // Call site bootstrap: decodes owner class, method name and descriptor
  // from the encoded data using the key and links a constant call site.
  private static Object VB(final Object lookupAccess,
      final Object keyData, final Object type, final Object encodedData) {
    String className = null;
    String methodName = null;
    String descriptorText = null;
    // flags becomes 2 as the single pass begins, so the loop never repeats. An exception is kept
    // in failure, and the method then ends in a BootstrapMethodError with no cause.
    int flags = 0;
    Exception failure = null;
    while (flags == 0) {
      try {
        flags = 2;
        int seedA = 0;
        int seedB = 0;
        int seedC = 0;
        int seedD = 0;
        final int[] key = new int[4];

        char[] keyChars;
        // The key may be a char array or a String, chosen by whether the cast fails; fewer than
        // eight characters cause an index error and so the BootstrapMethodError below.
        try {
          keyChars = (char[]) keyData;
        } catch (final Exception e) {
          keyChars = ((String) keyData).toCharArray();
        }
        // Two characters form each int, the lower-indexed one in the low half: 0x0003 at index 0
        // and 0x0004 at index 1 give key[0] = 0x00040003.
        key[0] = keyChars[1] << 16 | keyChars[0];
        key[1] = keyChars[3] << 16 | keyChars[2];
        key[2] = keyChars[5] << 16 | keyChars[4];
        key[3] = keyChars[7] << 16 | keyChars[6];

        char[] encoded;
        // A char array argument is rewritten in place by the loop below; a String argument is
        // copied by toCharArray first, so the String itself stays unchanged.
        try {
          encoded = (char[]) encodedData;
        } catch (final Exception e) {
          encoded = ((String) encodedData).toCharArray();
        }
        for (int i = 0, length = encoded.length; i < length; i++) {
          if (i % 8 == 0) {
            // seedA and seedB mix with each other, and seedC and seedD likewise. State persists
            // across blocks, and each round adds key[j % 4] + j, so round 5 adds key[1] + 5.
            for (int j = 0; j <= 47; j++) {
              seedA += seedB + (seedB << 6 ^ seedB >> 8)
                  + (key[j % 4] + j);
              seedB += seedA + (seedA << 6 ^ seedA >> 8)
                  + (key[j % 4] + j);
              seedD += seedC + (seedC << 6 ^ seedC >> 8)
                  + (key[j % 4] + j);
              seedC += seedD + (seedD << 6 ^ seedD >> 8)
                  + (key[j % 4] + j);
            }
          }
          // Compound ^= narrows to char, keeping 16 bits. Slots 0 and 4 use seedB's high half, 1
          // and 5 seedA's low half, 2 and 6 seedC's high half, and 3 and 7 seedD's low half.
          switch (i % 8) {
            case 0:
              encoded[i] ^= seedB >> 16;
              break;
            case 1:
              encoded[i] ^= seedA;
              break;
            case 2:
              encoded[i] ^= seedC >> 16;
              break;
            case 3:
              encoded[i] ^= seedD;
              break;
            case 4:
              encoded[i] ^= seedB >> 16;
              break;
            case 5:
              encoded[i] ^= seedA;
              break;
            case 6:
              encoded[i] ^= seedC >> 16;
              break;
            case 7:
              encoded[i] ^= seedD;
              break;
          }
        }

        // encoded[0] is the lookup kind and encoded[1] the class name length. start1 skips the
        // kind, the length, the name and the method name length char. With a class name length of
        // 4, start1 is 7 and the method name length is read at index 6.
        className = new String(encoded, 2, encoded[1]);
        final int start1 = encoded[1] + 3;
        methodName = new String(encoded, start1, encoded[start1 - 1]);
        final int start2 = start1 + encoded[start1 - 1];
        descriptorText = new String(encoded, start2,
            encoded.length - start2);

        final Class ownerClass = Class.forName(className);
        // The marker char compared here selects findStatic, anything else findVirtual; the
        // descriptor is resolved with this class's loader, and the handle is adapted to the call
        // site's type.
        final MethodHandle handle = (encoded[0] == '\u00b8')
            ? ((MethodHandles.Lookup) lookupAccess).findStatic(ownerClass,
                methodName, MethodType.fromMethodDescriptorString(
                    descriptorText, PackageInstaller.class.getClassLoader()))
            : ((MethodHandles.Lookup) lookupAccess).findVirtual(ownerClass,
                methodName, MethodType.fromMethodDescriptorString(
                    descriptorText, PackageInstaller.class.getClassLoader()));
        return new ConstantCallSite(handle.asType((MethodType) type));
      } catch (final Exception e) {
        failure = e;
      }
    }
    throw new BootstrapMethodError();
  }

  /**
   * Because the cast to T is unchecked and erased, the throwable leaves as it is even when
   * checked; the RuntimeException return type exists only so callers can write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(
      final Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Site 0. It reads every line with the given charset. A missing file, or bytes invalid in that
   * charset, raise an IOException, which pass rethrows unwrapped up through syncDirectory's throws
   * clause to execute.
   */
  private static List readAllLines(final Object arg0, final Object arg1) {
    Linkage l = Linkage.cells.get(0);
    if (l == null) {
      try {
        l = Linkage
            .keep(0, Linkage.site(PackageInstaller.bootstrapHandle(),
                MethodHandles.lookup(), "", PackageInstaller.readAllLinesType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(0, null, e);
      }
    }

    try {
      return java.nio.file.Files.readAllLines((Path) arg0, (java.nio.charset.Charset) arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves, a single time, a static method of this class typed like VB and keeps the handle, or
   * the LinkageError mapped by failure, in cell 1. Later calls return the handle or throw that
   * error again.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage l = Linkage.cells.get(1);
    if (l == null) {
      try {
        l = Linkage.keep(1,
            MethodHandles.lookup().findStatic(PackageInstaller.class, "", PackageInstaller.bootstrapType()),
            null);
      } catch (final ReflectiveOperationException e) {
        l = Linkage.keep(1, null, Linkage.failure(e));
      } catch (final LinkageError e) {
        l = Linkage.keep(1, null, e);
      }
    }

    return (MethodHandle) l.get();
  }

  /**
   * Four Object parameters and an Object result, the same types VB declares.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameterTypes = {Object.class, Object.class, Object.class,
        Object.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Helper call-site types take Object parameters; Linkage.site compares the linked target's type
   * with exactly the value built here.
   */
  private static MethodType readAllLinesType() {
    final Class<?>[] parameterTypes = {Object.class, Object.class};
    return MethodType.methodType(List.class, parameterTypes);
  }

  /**
   * Site 2: converts the File to a Path for Files.readAllLines.
   */
  private static Path toPath(final Object arg0) {
    Linkage l = Linkage.cells.get(2);
    if (l == null) {
      try {
        l = Linkage.keep(2,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.toPathType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(2, null, e);
      }
    }

    try {
      return ((File) arg0).toPath();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType toPathType() {
    final Class<?>[] parameterTypes = {Object.class};
    return MethodType.methodType(Path.class, parameterTypes);
  }

  /**
   * Site 3: true for null, empty or whitespace-only text, following commons-lang
   * StringUtils.isBlank.
   */
  private static boolean isBlank(final Object arg0) {
    Linkage l = Linkage.cells.get(3);
    if (l == null) {
      try {
        l = Linkage.keep(3,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(3, null, e);
      }
    }

    try {
      return StringUtils.isBlank((String) arg0);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToBooleanType() {
    final Class<?>[] parameterTypes = {Object.class};
    return MethodType.methodType(boolean.class, parameterTypes);
  }

  /**
   * Site 4: a non-String argument raises ClassCastException, passed on unchanged.
   */
  private static String trim(final Object arg0) {
    Linkage l = Linkage.cells.get(4);
    if (l == null) {
      try {
        l = Linkage.keep(4,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(4, null, e);
      }
    }

    try {
      return ((String) arg0).trim();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToStringType() {
    final Class<?>[] parameterTypes = {Object.class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Site 5: the listing of the unpacked directory, typed as Object and cast to File[] by execute.
   */
  private static Object listChildren(final Object arg0) {
    Linkage l = Linkage.cells.get(5);
    if (l == null) {
      try {
        l = Linkage.keep(5,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToObjectType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(5, null, e);
      }
    }

    try {
      return ((File) arg0).listFiles();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType objectToObjectType() {
    final Class<?>[] parameterTypes = {Object.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Site 6: the count message that execute uses for its StepException.
   */
  private static String toText(final Object arg0) {
    Linkage l = Linkage.cells.get(6);
    if (l == null) {
      try {
        l = Linkage.keep(6,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(6, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).toString();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 7: append(int) writes the count in decimal, so 3 gives the text 3.
   */
  private static StringBuilder appendInt(final Object arg0, final int arg1) {
    Linkage l = Linkage.cells.get(7);
    if (l == null) {
      try {
        l = Linkage.keep(7,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.appendIntType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(7, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).append(arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType appendIntType() {
    final Class<?>[] parameterTypes = {Object.class, int.class};
    return MethodType.methodType(StringBuilder.class, parameterTypes);
  }

  /**
   * Site 8: false for a path that is missing as well as for a plain file, so both cases skip the
   * sync.
   */
  private static boolean isDirectory(final Object arg0) {
    Linkage l = Linkage.cells.get(8);
    if (l == null) {
      try {
        l = Linkage.keep(8,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(8, null, e);
      }
    }

    try {
      return ((File) arg0).isDirectory();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 9: File.isHidden follows the platform, a leading dot on Unix-like systems and the hidden
   * attribute on Windows.
   */
  private static boolean isHidden(final Object arg0) {
    Linkage l = Linkage.cells.get(9);
    if (l == null) {
      try {
        l = Linkage.keep(9,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(9, null, e);
      }
    }

    try {
      return ((File) arg0).isHidden();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 10: used only to see whether a hidden source directory is empty.
   */
  private static Object listSubFiles(final Object arg0) {
    Linkage l = Linkage.cells.get(10);
    if (l == null) {
      try {
        l = Linkage.keep(10,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToObjectType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(10, null, e);
      }
    }

    try {
      return ((File) arg0).listFiles();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 11: the source entries walked by the copy loop, the listing file among them.
   */
  private static Object listEntries(final Object arg0) {
    Linkage l = Linkage.cells.get(11);
    if (l == null) {
      try {
        l = Linkage.keep(11,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToObjectType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(11, null, e);
      }
    }

    try {
      return ((File) arg0).listFiles();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 12: null-safe comparison through StringUtils.equals; two nulls count as equal.
   */
  private static boolean equals(final Object arg0, final Object arg1) {
    Linkage l = Linkage.cells.get(12);
    if (l == null) {
      try {
        l = Linkage
                .keep(12, Linkage.site(PackageInstaller.bootstrapHandle(),
                    MethodHandles.lookup(), "", PackageInstaller.twoObjectsToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(12, null, e);
      }
    }

    try {
      return StringUtils.equals((String) arg0, (String) arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType twoObjectsToBooleanType() {
    final Class<?>[] parameterTypes = {Object.class, Object.class};
    return MethodType.methodType(boolean.class, parameterTypes);
  }

  /**
   * Site 13: the bare file name, without path, which is compared against the listing's lines.
   */
  private static String getName(final Object arg0) {
    Linkage l = Linkage.cells.get(13);
    if (l == null) {
      try {
        l = Linkage.keep(13,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(13, null, e);
      }
    }

    try {
      return ((File) arg0).getName();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 14: turns the builder with the unlisted name into the failure message.
   */
  private static String toMessage(final Object arg0) {
    Linkage l = Linkage.cells.get(14);
    if (l == null) {
      try {
        l = Linkage.keep(14,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(14, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).toString();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 15: appends the name of the unlisted source entry.
   */
  private static StringBuilder appendText(final Object arg0, final Object arg1) {
    Linkage l = Linkage.cells.get(15);
    if (l == null) {
      try {
        l = Linkage
                .keep(15, Linkage.site(PackageInstaller.bootstrapHandle(),
                    MethodHandles.lookup(), "", PackageInstaller.twoObjectsToBuilderType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(15, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).append(arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType twoObjectsToBuilderType() {
    final Class<?>[] parameterTypes = {Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, parameterTypes);
  }

  /**
   * Site 16: the target entries checked against the listing after copying.
   */
  private static Object listTargets(final Object arg0) {
    Linkage l = Linkage.cells.get(16);
    if (l == null) {
      try {
        l = Linkage.keep(16,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToObjectType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(16, null, e);
      }
    }

    try {
      return ((File) arg0).listFiles();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 17: directories in the target are logged and never deleted or counted.
   */
  private static boolean isSubdirectory(final Object arg0) {
    Linkage l = Linkage.cells.get(17);
    if (l == null) {
      try {
        l = Linkage.keep(17,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(17, null, e);
      }
    }

    try {
      return ((File) arg0).isDirectory();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 18: the plain file name looked up in and removed from the listing.
   */
  private static String fileName(final Object arg0) {
    Linkage l = Linkage.cells.get(18);
    if (l == null) {
      try {
        l = Linkage.keep(18,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(18, null, e);
      }
    }

    try {
      return ((File) arg0).getName();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 19: text of the message for listed names that never reached the target.
   */
  private static String toDetail(final Object arg0) {
    Linkage l = Linkage.cells.get(19);
    if (l == null) {
      try {
        l = Linkage.keep(19,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(19, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).toString();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 20: appends the leftover names in the list's toString form.
   */
  private static StringBuilder appendDetail(final Object arg0,
      final Object arg1) {
    Linkage l = Linkage.cells.get(20);
    if (l == null) {
      try {
        l = Linkage
                .keep(20, Linkage.site(PackageInstaller.bootstrapHandle(),
                    MethodHandles.lookup(), "", PackageInstaller.twoObjectsToBuilderType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(20, null, e);
      }
    }

    try {
      return ((StringBuilder) arg0).append(arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 21: whether the database file is present in the version directory.
   */
  private static boolean exists(final Object arg0) {
    Linkage l = Linkage.cells.get(21);
    if (l == null) {
      try {
        l = Linkage.keep(21,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(21, null, e);
      }
    }

    try {
      return ((File) arg0).exists();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 22: whether the package entry carries the SQL script.
   */
  private static boolean existsSql(final Object arg0) {
    Linkage l = Linkage.cells.get(22);
    if (l == null) {
      try {
        l = Linkage.keep(22,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToBooleanType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(22, null, e);
      }
    }

    try {
      return ((File) arg0).exists();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 23: absolute path of the database file before its separators are normalized.
   */
  private static String getAbsolutePath(final Object arg0) {
    Linkage l = Linkage.cells.get(23);
    if (l == null) {
      try {
        l = Linkage.keep(23,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(23, null, e);
      }
    }

    try {
      return ((File) arg0).getAbsolutePath();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 24: MessageFormat.format fills {0} and {1} with the path and the second argument. Single
   * quotes in the pattern act as quoting, while the arguments are inserted as given.
   */
  private static String format(final Object arg0, final Object[] arg1) {
    Linkage l = Linkage.cells.get(24);
    if (l == null) {
      try {
        l = Linkage.keep(24,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.formatType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(24, null, e);
      }
    }

    try {
      return java.text.MessageFormat.format((String) arg0, arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType formatType() {
    final Class<?>[] parameterTypes = {Object.class, Object[].class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Site 25: DriverManager uses a registered driver that accepts the URL; if none does, the
   * SQLException is rethrown unwrapped into executeScript's catch.
   */
  private static Connection getConnection(final Object arg0) {
    Linkage l = Linkage.cells.get(25);
    if (l == null) {
      try {
        l = Linkage.keep(25,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.connectionType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(25, null, e);
      }
    }

    try {
      return java.sql.DriverManager.getConnection((String) arg0);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType connectionType() {
    final Class<?>[] parameterTypes = {Object.class};
    return MethodType.methodType(Connection.class, parameterTypes);
  }

  /**
   * Site 26: trims a script fragment before it is executed.
   */
  private static String prepareSql(final Object arg0) {
    Linkage l = Linkage.cells.get(26);
    if (l == null) {
      try {
        l = Linkage.keep(26,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.objectToStringType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(26, null, e);
      }
    }

    try {
      return ((String) arg0).trim();
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 27: boxes the update count for the parameterized debug call.
   */
  private static Integer valueOf(final int arg0) {
    Linkage l = Linkage.cells.get(27);
    if (l == null) {
      try {
        l = Linkage.keep(27,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.valueOfType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(27, null, e);
      }
    }

    try {
      return Integer.valueOf(arg0);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType valueOfType() {
    final Class<?>[] parameterTypes = {int.class};
    return MethodType.methodType(Integer.class, parameterTypes);
  }

  /**
   * Site 28: records the second throwable as suppressed on the first through
   * Throwable.addSuppressed.
   */
  private static void suppressStatement(final Object arg0, final Object arg1) {
    Linkage l = Linkage.cells.get(28);
    if (l == null) {
      try {
        l = Linkage
                .keep(28, Linkage.site(PackageInstaller.bootstrapHandle(),
                    MethodHandles.lookup(), "", PackageInstaller.twoObjectsToVoidType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(28, null, e);
      }
    }

    try {
      ((Throwable) arg0).addSuppressed((Throwable) arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType twoObjectsToVoidType() {
    final Class<?>[] parameterTypes = {Object.class, Object.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Site 29: same addSuppressed operation, stored in its own cell.
   */
  private static void suppressConnection(final Object arg0, final Object arg1) {
    Linkage l = Linkage.cells.get(29);
    if (l == null) {
      try {
        l = Linkage
                .keep(29, Linkage.site(PackageInstaller.bootstrapHandle(),
                    MethodHandles.lookup(), "", PackageInstaller.twoObjectsToVoidType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(29, null, e);
      }
    }

    try {
      ((Throwable) arg0).addSuppressed((Throwable) arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Site 30: builds the text handed to EmbeddedDatabase.shutdown from the same path as the
   * connection URL.
   */
  private static String formatMessage(final Object arg0, final Object[] arg1) {
    Linkage l = Linkage.cells.get(30);
    if (l == null) {
      try {
        l = Linkage.keep(30,
                Linkage.site(PackageInstaller.bootstrapHandle(), MethodHandles.lookup(), "", PackageInstaller.formatType(),""), null);
      } catch (final LinkageError e) {
        l = Linkage.keep(30, null, e);
      }
    }

    try {
      return java.text.MessageFormat.format((String) arg0, arg1);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * One cell per site index, 0 to 30, as used by the helpers above; each cell is filled at most
   * once and then read by every later call.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(
        31);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int index, final Object value,
        final LinkageError error) {
      // Only an empty cell is filled, so concurrent first calls for one site all return whichever
      // Linkage was stored first.
      Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
      return Linkage.cells.get(index);
    }

    /**
     * The stored error is thrown on every call, so a site that failed to resolve keeps failing.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes the bootstrap with lookup, name, type and data and checks that it returned a
     * CallSite whose target type equals arguments[2]. Errors are rethrown as they are, and other
     * throwables are wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap,
        final Object... arguments) {
      final Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type()
            .equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return result;
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters; its result passes
     * through an identity handle for the class in arguments[2], which checks it against that
     * class.
     */
    static Object constant(final MethodHandle bootstrap,
        final Object... arguments) {
      final Object result;
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        result = MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return result;
    }

    /**
     * A LinkageError cause wins; otherwise the reflective exception maps to IllegalAccessError,
     * NoSuchMethodError, NoSuchFieldError or by default IncompatibleClassChangeError, keeping the
     * message and attaching the cause or the exception itself.
     */
    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause((e.getCause() == null) ? e : e.getCause());
      return result;
    }

    /**
     * Throws the given throwable unchanged, checked or not, through the erased cast; nothing is
     * ever returned.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t)
        throws T {
      throw (T) t;
    }
  }

}
