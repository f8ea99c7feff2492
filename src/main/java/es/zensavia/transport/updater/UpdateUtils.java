/*
 * Extracts a zip archive into a directory, rejecting any entry whose canonical path falls outside
 * it; turns an UpdateInfo's flags into an ordered list of update steps; and scans a directory
 * listing or key/path strings for matching files. Most library calls go through small private
 * static wrappers. On first use, each wrapper tries to link a call site through a shared bootstrap
 * and stores the outcome in its own slot of Linkage.cells, then makes the library call directly.
 * extractZip nests three resource scopes (file stream, zip stream, per-entry output stream), each
 * closed on both normal and failing exits, with close failures added as suppressed exceptions.
 * Checked exceptions leave the public methods unchecked through rethrow and Linkage.pass.
 */
package es.zensavia.transport.updater;

import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.c.CacheCleaner;
import es.zensavia.transport.updater.c.DirectoryReplacer;
import es.zensavia.transport.updater.c.RestartAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * All useful members are static and no instance state exists, so callers need no instance.
 */
public class UpdateUtils {
    /**
     * The argument is ignored and nothing is stored.
     */
    public UpdateUtils(String value) {
    }

    /**
     * Returns a new mutable raw List in a fixed order: replace, then restart, then cache clean.
     * For example, with isChanged and isRollbackClearCache true and isRestarted false, the result
     * is [DirectoryReplacer, CacheCleaner]. When no flag is set, the result is an empty list, not
     * null.
     */
    public static List tasks(UpdateInfo info) {
        List steps = new ArrayList();
        if (info.isChanged()) {
            steps.add(new DirectoryReplacer());
        }
        if (info.isRestarted()) {
            steps.add(new RestartAction());
        }
        if (info.isRollbackClearCache()) {
            steps.add(new CacheCleaner());
        }
        return steps;
    }

    /**
     * Entries are written in archive order and existing files are overwritten. An entry that
     * escapes targetDir throws IOException and stops extraction, but files already written stay on
     * disk. Checked exceptions reach the caller undeclared through rethrow.
     */
    public static void extractZip(File zipFile, File targetDir) {
        try {
            FileInputStream input = new FileInputStream(zipFile);
            Throwable inputError = null;
            try {
                try {
                    ZipInputStream zip = new ZipInputStream(input);
                    Throwable zipError = null;
                    try {
                        try {
                            // firstEntry and nextEntry both call getNextEntry, which returns null
                            // after the last entry and so ends the loop. Each entry's bytes are
                            // read from the zip stream's current position, so entries must be
                            // handled strictly in sequence.
                            for (ZipEntry entry = firstEntry(zip); entry != null; entry = nextEntry(zip)) {
                                String name = entryName(entry);
                                // The path is joined as text: targetDir, then File.separator, then
                                // the raw entry name. For example, targetDir "/opt/app" and name
                                // "lib/a.jar" give "/opt/app/lib/a.jar". A name like "../x" gives
                                // "/opt/app/../x", which only the next check catches.
                                File entryFile = new File(toText(appendEntryName(appendSeparator(appendFile(new StringBuilder(), targetDir),
                                        File.separator), name)));
                                // Both paths are canonicalized, so ".." segments and symbolic
                                // links are resolved before the containment test.
                                if (!isInside(targetDir, entryFile)) {
                                    throw new IOException("Entry is outside of the target directory: " + name);
                                }
                                // The entry's parent directory chain is created for every entry.
                                // The mkdirs result is not checked, so a directory that cannot be
                                // created shows up as a failure when FileOutputStream opens the
                                // file.
                                mkdirs(new File(parentPath(entryFile)));
                                if (!isDirectory(entry)) {
                                    FileOutputStream output = new FileOutputStream(entryFile);
                                    Throwable outputError = null;
                                    try {
                                        try {
                                            // IOUtils.copy reads from the zip stream only until
                                            // the end of the current entry, so each file gets just
                                            // that entry's bytes.
                                            IOUtils.copy(zip, output);
                                        } catch (Throwable thrown) {
                                            // Recording the failure tells the outer handler to
                                            // attach any close failure as suppressed rather than
                                            // let it replace the original error.
                                            outputError = thrown;
                                            throw thrown;
                                        }
                                    } catch (Throwable thrown) {
                                        // The original failure is rethrown after the close
                                        // attempt; a second failure from close travels only as a
                                        // suppressed exception on it.
                                        if (outputError != null) {
                                            try {
                                                closeOutputAfterError(output);
                                            } catch (Throwable suppressed) {
                                                addSuppressedOutput(outputError, suppressed);
                                            }
                                        } else {
                                            closeOutput(output);
                                        }
                                        throw thrown;
                                    }
                                    // On the success path, the output stream is closed here and a
                                    // failure to close propagates as the main error.
                                    finishOutput(output);
                                }
                                // Skips any unread remainder of the entry so the next getNextEntry
                                // starts at a clean boundary.
                                closeEntry(zip);
                            }
                            // The zip stream is closed here after the last entry and again when
                            // its scope ends; a second close of a ZipInputStream has no further
                            // effect.
                            closeZipInput(zip);
                        } catch (Throwable thrown) {
                            zipError = thrown;
                            throw thrown;
                        }
                    } catch (Throwable thrown) {
                        // Same pattern as the per-entry stream: a close failure is suppressed onto
                        // the error already in flight.
                        if (zipError != null) {
                            try {
                                closeZipInputAfterError(zip);
                            } catch (Throwable suppressed) {
                                addSuppressedInput(zipError, suppressed);
                            }
                        } else {
                            closeZipInputOnError(zip);
                        }
                        throw thrown;
                    }
                    closeZipInputFinal(zip);
                } catch (Throwable thrown) {
                    inputError = thrown;
                    throw thrown;
                }
            } catch (Throwable thrown) {
                // Closing the zip stream also closes the FileInputStream it wraps, so the closes
                // on this outer level repeat an earlier close.
                if (inputError != null) {
                    try {
                        closeFileInputAfterError(input);
                    } catch (Throwable suppressed) {
                        addSuppressedFile(inputError, suppressed);
                    }
                } else {
                    closeFileInput(input);
                }
                throw thrown;
            }
            closeFileInputFinal(input);
        } catch (Throwable undeclared) {
            // Any Throwable, including the IOException thrown above, is rethrown unchanged without
            // being wrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns "" when the path is not a readable directory and also when no file name matches.
     */
    public static String concatNames(final Path dir) {
        StringBuilder builder = new StringBuilder();
        File folder = dir.toFile();
        // listFiles returns null for a non-directory or on an I/O error; an empty directory gives
        // an empty array and so an empty result.
        File[] array = (File[]) listFiles(folder);
        if (array == null) {
            return "";
        }
        // Sorting by File's natural order makes the output order independent of the order the file
        // system lists entries in.
        sortFiles(array);
        for (File entry : array) {
            // Each file whose name equals the first d$Main.P value adds its absolute path,
            // followed by the second d$Main.P value, to the builder.
            if (equalsName(getName(entry), d$Main.P(""))) {
                appendText(appendPath(builder, fileAbsolutePath(entry)), d$Main.P(""));
            }
        }
        return builderText(builder);
    }

    /**
     * Returns the absolute path of the first entry whose key matches and whose path is an existing
     * regular file; later matches are ignored. A null or empty array, or no usable match, yields
     * null.
     */
    public static String findExisting(final String[] entries) {
        if (entries == null || entries.length == 0) {
            return null;
        }
        for (final String entry : entries) {
            // String.split treats its argument as a regular expression and drops trailing empty
            // strings. Each entry must be non-null.
            final String[] part = (String[]) split(entry, Main$a.u(""));
            // Only part[0] is compared, and the comparison is exact and case-sensitive. A matching
            // entry must also have a part[1].
            if (matchesKey(part[0], Main$a.u(""))) {
                final File existingFile = new File(part[1]);
                // Directories and missing paths are skipped, and the loop moves on to the next
                // entry.
                if (exists(existingFile) && isFile(existingFile)) {
                    return absolutePath(existingFile);
                }
            }
        }
        return null;
    }

    /**
     * Accepts the base itself or anything below it. The separator is appended to the prefix so
     * that, for example, base "/opt/app" does not accept "/opt/app2/x", while "/opt/app/x" passes.
     * getCanonicalPath can throw IOException, which propagates to extractZip.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * T is inferred as an unchecked type at the call site, so the compiler asks for no throws
     * clause. Because generics are erased, the cast does nothing at run time and the original
     * throwable is thrown as is. It never returns, so callers write "throw rethrow(...)" to
     * satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    // Links each call site once and keeps either its result or the linkage error.
    private static final class Linkage {
        /**
         * Holds 38 slots, indexed 0 to 37. Slot 1 holds the bootstrap handle and every other slot
         * belongs to one wrapper. Each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(38);
        /**
         * Exactly one of value and error carries the outcome; a stored error makes value
         * irrelevant.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first writer fill a slot. A racing thread discards its own
         * Linkage and returns the stored one, so all threads see the same outcome for that index.
         */
        static Linkage keep(int idx, Object value, LinkageError error) { cells.compareAndSet(idx, null, new Linkage(value, error)); return cells.get(idx); }
        /**
         * A stored failure is thrown again on every call, so a failed link stays failed instead of
         * being retried.
         */
        Object get() { if (error != null) throw error; return value; }
        // Arguments: lookup, name, MethodType, extra data; the result must be a call site of that type.
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object res = bsm.invokeWithArguments(args);
                if (!(res instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) res).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return res;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        // Arguments: lookup, name, Class, extra data.
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The result
                // is passed through an identity handle for the class in args[2], which casts it
                // and throws if it does not fit.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the reflective
         * exception is mapped to its linkage counterpart. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception; unlisted kinds
         * become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        /**
         * Works like rethrow: the throwable leaves unchanged and undeclared, so checked exceptions
         * from the wrapped library calls reach the callers of the public methods.
         */
        static <X extends Throwable> RuntimeException pass(Throwable t) throws X { throw (X) t; }
    }

    // Decodes the target class, method name and descriptor from the site data and binds them as a constant call site.
    private static Object bootstrap(Object caller, Object key, Object type, Object data) {
        try {
            // The key must have at least eight chars. Chars are paired with the higher index in
            // the upper 16 bits; for example, chars 0 and 1 form keys[0].
            char[] kk = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            int[] keys = new int[4];
            keys[0] = kk[1] << 16 | kk[0];
            keys[1] = kk[3] << 16 | kk[2];
            keys[2] = kk[5] << 16 | kk[4];
            keys[3] = kk[7] << 16 | kk[6];
            int a3, b3, c3, d3;
            a3 = b3 = c3 = d3 = 0;
            // A char[] argument is transformed in place, so the caller's array is changed; a
            // String is copied by toCharArray first.
            char[] cc = data instanceof char[] ? (char[]) data : ((String) data).toCharArray();
            for (int k = 0, m = cc.length; k < m; k++) {
                // Every eight chars, 48 mixing rounds advance the four accumulators, and their
                // state carries over between blocks, so each block is XORed with different values.
                // int arithmetic wraps on overflow.
                if (k % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        b3 += a3 + ((a3 << 6) ^ (a3 >> 8)) + (keys[j % 4] + j); a3 += b3 + ((b3 << 6) ^ (b3 >> 8)) + (keys[j % 4] + j);
                        d3 += c3 + ((c3 << 6) ^ (c3 >> 8)) + (keys[j % 4] + j); c3 += d3 + ((d3 << 6) ^ (d3 >> 8)) + (keys[j % 4] + j);
                    }
                }
                switch (k % 8) {
                    // The compound XOR narrows to char, keeping the low 16 bits. a3 and c3
                    // contribute their upper halves through the shift, while b3 and d3 contribute
                    // their lower halves.
                    case 0: cc[k] ^= a3 >> 16; break;
                    case 1: cc[k] ^= b3; break;
                    case 2: cc[k] ^= c3 >> 16; break;
                    case 3: cc[k] ^= d3; break;
                    case 4: cc[k] ^= a3 >> 16; break;
                    case 5: cc[k] ^= b3; break;
                    case 6: cc[k] ^= c3 >> 16; break;
                    case 7: cc[k] ^= d3; break;
                }
            }
            // After the transform, cc[1] is the class-name length and the name starts at index 2.
            // The method-name length sits at cc[1] + 2, and the name follows it.
            Class cli = Class.forName(new String(cc, 2, cc[1]));
            MethodHandles.Lookup local = (MethodHandles.Lookup) caller;
            // If cc[0] equals 184, a static method is looked up; any other value looks up a
            // virtual method. The descriptor takes the rest of the array. For example, cc[1] = 5
            // and cc[7] = 3 put the method name at 8 to 10 and start the descriptor at 11, which
            // is 5 + 3 + 3.
            MethodHandle mpf = (cc[0] == (char) 184) ?
                local.findStatic(cli, new String(cc, cc[1] + 3, cc[cc[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1] + 2] + 3,
                        cc.length - (cc[1] + cc[cc[1] + 2] + 3)), UpdateUtils.class.getClassLoader())) :
                local.findVirtual(cli, new String(cc, cc[1] + 3, cc[cc[1] + 2]),
                    MethodType.fromMethodDescriptorString(new String(cc, cc[1] + cc[cc[1] + 2] + 3,
                        cc.length - (cc[1] + cc[cc[1] + 2] + 3)), UpdateUtils.class.getClassLoader()));
            // asType adapts the found handle to the exact type requested by the call site; a
            // mismatch throws, and the exception is caught below.
            MethodHandle handle = mpf.asType((MethodType) type);
            return new ConstantCallSite(handle);
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * The handle is looked up once and stored in slot 1. A lookup failure is stored too, converted
     * by Linkage.failure when it is reflective, and is thrown from get on this call and every
     * later one.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdateUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result, matching the caller, name, type and data
     * parameters of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class[] ccx = new Class[4];
        ccx[0] = Object.class; ccx[1] = Object.class; ccx[2] = Object.class; ccx[3] = Object.class;
        return MethodType.methodType(Object.class, ccx);
    }
    /**
     * Each type helper describes the exact wrapper signature with Object parameters; zipEntryType
     * serves the two entry readers.
     */
    private static MethodType zipEntryType() {
        Class[] ccx = new Class[1]; ccx[0] = Object.class;
        return MethodType.methodType(ZipEntry.class, ccx);
    }
    /**
     * Used by all seven String-returning wrappers, from entryName to absolutePath.
     */
    private static MethodType stringType() {
        Class[] ccx = new Class[1]; ccx[0] = Object.class;
        return MethodType.methodType(String.class, ccx);
    }
    /**
     * Used by the five StringBuilder append wrappers.
     */
    private static MethodType stringBuilderType() {
        Class[] ccx = new Class[2]; ccx[0] = Object.class; ccx[1] = Object.class;
        return MethodType.methodType(StringBuilder.class, ccx);
    }
    private static MethodType booleanType() {
        Class[] ccx = new Class[1]; ccx[0] = Object.class;
        return MethodType.methodType(boolean.class, ccx);
    }
    private static MethodType voidType() {
        Class[] ccx = new Class[1]; ccx[0] = Object.class;
        return MethodType.methodType(void.class, ccx);
    }
    /**
     * Used by the three wrappers that call addSuppressed.
     */
    private static MethodType voidPairType() {
        Class[] ccx = new Class[2]; ccx[0] = Object.class; ccx[1] = Object.class;
        return MethodType.methodType(void.class, ccx);
    }
    /**
     * Only sortFiles uses this type; its single parameter is an array.
     */
    private static MethodType voidArrayType() {
        Class[] ccx = new Class[1]; ccx[0] = Object[].class;
        return MethodType.methodType(void.class, ccx);
    }
    private static MethodType objectType() {
        Class[] ccx = new Class[1]; ccx[0] = Object.class;
        return MethodType.methodType(Object.class, ccx);
    }
    private static MethodType booleanPairType() {
        Class[] ccx = new Class[2]; ccx[0] = Object.class; ccx[1] = Object.class;
        return MethodType.methodType(boolean.class, ccx);
    }
    private static MethodType objectPairType() {
        Class[] ccx = new Class[2]; ccx[0] = Object.class; ccx[1] = Object.class;
        return MethodType.methodType(Object.class, ccx);
    }

    /**
     * The pattern shared by every wrapper starts here. On the first call the slot is empty, so the
     * bootstrap links a site for this index, and the result, or any LinkageError, is stored. Later
     * calls skip linking. The library call then runs directly, and its exceptions leave unchanged
     * through Linkage.pass.
     */
    private static ZipEntry firstEntry(Object receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", zipEntryType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return ((ZipInputStream) receiver).getNextEntry();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Uses slot 2 because slot 1 holds the bootstrap handle. getNextEntry first closes any
     * unfinished current entry and returns null once the archive is exhausted.
     */
    private static ZipEntry nextEntry(Object receiver) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", zipEntryType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return ((ZipInputStream) receiver).getNextEntry();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns the name exactly as stored in the archive, which may contain ".." segments; this is
     * why extractZip checks containment after joining paths.
     */
    private static String entryName(Object receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((ZipEntry) receiver).getName();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static String toText(Object receiver) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).toString();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * append(Object) adds String.valueOf of the argument, so a String argument is appended as its
     * text.
     */
    private static StringBuilder appendEntryName(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static StringBuilder appendSeparator(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Appends File.toString, the path as given. A relative targetDir therefore yields a relative
     * entry path, which isInside canonicalizes before comparing.
     */
    private static StringBuilder appendFile(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns false both on failure and when the directory already exists; extractZip ignores the
     * value.
     */
    private static boolean mkdirs(Object receiver) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return ((File) receiver).mkdirs();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * getParent returns null when the path has no separator; extractZip always passes a path
     * containing at least one.
     */
    private static String parentPath(Object receiver) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return ((File) receiver).getParent();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * ZipEntry.isDirectory is true only when the entry name ends with "/".
     */
    private static boolean isDirectory(Object receiver) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return ((ZipEntry) receiver).isDirectory();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Makes the same close call as closeOutput and finishOutput; the three exist only so that each
     * call site has its own slot (11, 13 and 14).
     */
    private static void closeOutputAfterError(Object receiver) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((FileOutputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Throwable.addSuppressed throws IllegalArgumentException if a throwable is added to itself
     * and NullPointerException for null.
     */
    private static void addSuppressedOutput(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            ((Throwable) receiver).addSuppressed((Throwable) argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeOutput(Object receiver) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            ((FileOutputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Closing releases the file handle; after this the entry file on disk is complete.
     */
    private static void finishOutput(Object receiver) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            ((FileOutputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Discards the unread rest of the entry so the next read starts at the following entry header.
     */
    private static void closeEntry(Object receiver) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            ((ZipInputStream) receiver).closeEntry();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Closing a ZipInputStream also closes the stream it wraps, here the FileInputStream.
     */
    private static void closeZipInput(Object receiver) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            ((ZipInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeZipInputAfterError(Object receiver) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            ((ZipInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void addSuppressedInput(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            ((Throwable) receiver).addSuppressed((Throwable) argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeZipInputOnError(Object receiver) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            ((ZipInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeZipInputFinal(Object receiver) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((ZipInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * The file-input closes use slots 21, 23 and 24, one for each exit path of the outermost
     * scope.
     */
    private static void closeFileInputAfterError(Object receiver) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            ((FileInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void addSuppressedFile(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            ((Throwable) receiver).addSuppressed((Throwable) argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeFileInput(Object receiver) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            ((FileInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static void closeFileInputFinal(Object receiver) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            ((FileInputStream) receiver).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Arrays.sort on Object[] uses natural ordering and is stable. File compares pathnames
     * lexicographically, with case sensitivity that depends on the platform.
     */
    private static void sortFiles(Object[] receiver) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidArrayType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            java.util.Arrays.sort(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns File[] typed as Object, so the caller casts it back: null when the path is not a
     * directory or cannot be read, and an empty array for an empty directory.
     */
    private static Object listFiles(Object receiver) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return ((File) receiver).listFiles();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * String.equals returns false for a null argument, but a null receiver throws
     * NullPointerException.
     */
    private static boolean equalsName(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return ((String) receiver).equals(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns only the last name component, so the match in concatNames ignores the directory
     * part.
     */
    private static String getName(Object receiver) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return ((File) receiver).getName();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static StringBuilder appendText(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static StringBuilder appendPath(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringBuilderType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * The absolute path is resolved against the working directory without resolving ".." or links,
     * unlike the canonical paths used in isInside.
     */
    private static String fileAbsolutePath(Object receiver) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return ((File) receiver).getAbsolutePath();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static String builderText(Object receiver) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).toString();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * An exact, case-sensitive match between the split key and the expected key.
     */
    private static boolean matchesKey(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return ((String) receiver).equals(argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Splits on a regular expression and drops trailing empty strings. For instance, splitting
     * "x,y," on the pattern "," gives [x, y], and splitting "x" gives [x], which has no second
     * part.
     */
    private static Object split(Object receiver, Object argument) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return ((String) receiver).split((String) argument);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static boolean exists(Object receiver) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return ((File) receiver).exists();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns false for directories as well as for missing paths, so findExisting accepts only
     * regular files.
     */
    private static boolean isFile(Object receiver) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return ((File) receiver).isFile();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Returns an absolute form of the path that findExisting just confirmed is a regular file.
     */
    private static String absolutePath(Object receiver) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return ((File) receiver).getAbsolutePath();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
