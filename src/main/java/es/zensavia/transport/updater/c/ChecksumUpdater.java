/*
 * Runs one update step: after checking network connectivity it downloads the update file, takes
 * the MD5 of it, stores the hex digest on the UpdateInfo, and requests a report URL that carries
 * the digest and the package version as a query. execute drives this path, while each small static
 * helper makes one call (download, open, close, append, toString, addSuppressed). Before that
 * call, a helper whose slot in Linkage.cells is empty first links a call site through bootstrap
 * and parks either the site or its LinkageError there. bootstrap rebuilds an owner class, method
 * name and descriptor by XORing the data characters with a keystream drawn from the key, then
 * resolves a static or virtual handle.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

public class ChecksumUpdater implements UpdateStep {
    private static final Logger log = LoggerFactory.getLogger(ChecksumUpdater.class);

    @Override
    public final boolean execute(final UpdateInfo update) {
        try {
            try {
                // Connectivity is checked before anything is downloaded, so an offline run fails
                // fast with an IOException, which becomes a StepException below.
                final boolean ready = NetworkStatus.getInstance().isConnected();
                if (!ready) {
                    throw new IOException(g$m.L(""));
                }
                // The download has to finish before toPath reads the downloaded file from the
                // UpdateInfo.
                start(new Downloader(update));
                final Path path = toPath(update.getDownloadedFile());
                // An empty OpenOption array gives Files.newInputStream its default read-only open.
                final InputStream stream = open(path, new OpenOption[0]);
                // Holds the failure from hashing so that an exception from close can be attached
                // to it as suppressed rather than replacing it, the same ordering
                // try-with-resources keeps.
                Throwable primary = null;
                try {
                    try {
                        // md5Hex reads the stream to its end and returns 32 lowercase hex
                        // characters, so a file of any size gives a digest of fixed length.
                        String checksum = DigestUtils.md5Hex(stream);
                        log.debug(g$m.L(""), checksum);
                        update.setDownloadedChecksum(checksum);
                    } catch (final Throwable inner) {
                        primary = inner;
                        throw inner;
                    }
                } catch (final Throwable thrown) {
                    if (stream != null) {
                        if (primary != null) {
                            try {
                                closeStream(stream);
                            } catch (Throwable closeFailure) {
                                // A failing close is suppressed onto the hashing failure, which
                                // stays the exception that propagates.
                                addSuppressed(primary, closeFailure);
                            }
                        } else {
                            closeStreamOnFailure(stream);
                        }
                    }
                    // The original throwable is rethrown after cleanup, so callers see the hashing
                    // failure, not the close.
                    throw thrown;
                }
                // On the normal path the stream is closed only after the digest has been stored on
                // the update.
                if (stream != null) {
                    closeStreamNormally(stream);
                }
                // The checksum is read back from the update rather than taken from the local
                // variable, so the report sends whatever the update now holds.
                final String firstParam = update.getDownloadedChecksum();
                String url = update.getReportUrl();

                String secondParam = update.getPackageVersion();
                // The report URL is the base URL followed by the query from StepUtils.formatQuery
                // over the checksum and the package version, in that order;
                // StringBuilder.append(Object) turns a null base URL into the text null.
                url = buildString(appendAll(appendFirst(new StringBuilder(), url), StepUtils.formatQuery(g$m.L(""), new String[]{firstParam, secondParam})));
                log.debug(g$m.L(""), url);
                try {
                    final URL target = new URL(url);
                    // The response body is read fully from the URL and decoded with the named
                    // charset, then logged at debug level.
                    String response = IOUtils.toString(target, g$m.L(""));
                    log.debug(response);
                    return true;
                } catch (final Exception ex) {
                    log.error(g$m.L(""), url, ex);
                    // A failing report is logged with its URL and still returns true, so only
                    // connectivity, download or hashing problems make the step fail.
                    return true;
                }
            } catch (final IOException ex2) {
                // IOExceptions from any stage up to hashing, or from the closes, are wrapped as
                // StepException tagged with this step.
                throw new StepException(this, ex2);
            }
        } catch (final Throwable undeclared) {
            // rethrow throws by itself; the throw keyword only satisfies the compiler's flow
            // check, and checked throwables leave execute without being declared.
            throw rethrow(undeclared);
        }
    }

    // Decodes the packed owner, name and descriptor with the key and links the resolved method.
    private static Object bootstrap(final Object lookup, final Object key, final Object type, final Object data) {
        Exception lastFailure = null;
        int attempt = 0;
        // attempt is set to 2 before any work, so the loop body runs once; the continue after a
        // failure re-tests the condition, leaves the loop, and ends in BootstrapMethodError.
        while (attempt == 0) {
            MethodHandle handle;
            try {
                attempt = 2;
                int a = 0;
                int b = 0;
                int c = 0;
                int d = 0;
                // The key's first eight characters become four ints, two characters each, with the
                // odd-indexed character in the high half; keys shorter than eight characters fail
                // with an index exception and end in BootstrapMethodError.
                final int[] seed = new int[4];
                char[] keyChars;
                try {
                    keyChars = (char[]) key;
                } catch (Exception notChars) {
                    // Both key and data are taken as char arrays or as Strings; a char array
                    // passed in is decoded in place and so is changed by this call.
                    keyChars = ((String) key).toCharArray();
                }
                // Example: keyChars[0] = 0x0041 and keyChars[1] = 0x0002 give seed[0] =
                // 0x00020041.
                seed[0] = keyChars[1] << 16 | keyChars[0];
                seed[1] = keyChars[3] << 16 | keyChars[2];
                seed[2] = keyChars[5] << 16 | keyChars[4];
                seed[3] = keyChars[7] << 16 | keyChars[6];
                char[] chars;
                try {
                    chars = (char[]) data;
                } catch (Exception notChars) {
                    chars = ((String) data).toCharArray();
                }
                final int length = chars.length;
                for (int index = 0; index < length; index++) {
                    // Every eighth character refreshes the state with 48 more mixing rounds; a, b,
                    // c and d carry over between blocks, so each block's keystream depends on all
                    // earlier blocks.
                    if (index % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round adds the round number to the seed word for round % 4, so
                            // rounds 0, 4, 8 and onward use seed[0] with growing offsets; int
                            // overflow simply wraps.
                            b += a + (a << 6 ^ a >> 8) + (seed[round % 4] + round);
                            a += b + (b << 6 ^ b >> 8) + (seed[round % 4] + round);
                            d += c + (c << 6 ^ c >> 8) + (seed[round % 4] + round);
                            c += d + (d << 6 ^ d >> 8) + (seed[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 of each block XOR with the high 16 bits of a, 2 and 6 with
                    // those of c, while 1, 3, 5 and 7 use the low 16 bits of b or d, kept by the
                    // cast to char.
                    switch (index % 8) {
                        case 0:
                            chars[index] = (char) (a >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (b ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (c >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (d ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (a >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (b ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (c >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (d ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // After decoding, chars[0] picks the lookup kind and chars[1] is the owner name
                // length n, with the owner's binary name in chars[2] to chars[n + 1].
                final Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                // The method name length m sits right after the owner name at chars[n + 2], and
                // the name itself starts at n + 3.
                final String name = new String(chars, chars[1] + 3, chars[chars[1] + 2]);
                // Example: with n = 5 and m = 3 the owner fills 2 to 6, m sits at 7, the name
                // fills 8 to 10, and the descriptor runs from 11 to the end.
                final int descriptorStart = chars[1] + chars[chars[1] + 2] + 3;
                // The descriptor is parsed with this class's loader, so every type it names must
                // be visible from that loader.
                final MethodType methodType = MethodType.fromMethodDescriptorString(
                        new String(chars, descriptorStart, chars.length - descriptorStart),
                        ChecksumUpdater.class.getClassLoader());
                MethodHandle resolved;
                switch (chars[0]) {
                    case '\u00b8':
                        resolved = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
                        break;
                    default:
                        resolved = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
                        break;
                }
                // asType adapts the resolved handle to the type the call site asked for, such as
                // an Object parameter to the real receiver type; an incompatible type throws here
                // and ends in BootstrapMethodError.
                handle = resolved.asType((MethodType) type);
            } catch (Exception ex) {
                lastFailure = ex;
                continue;
            }
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * The unchecked cast to T is erased at runtime, so any throwable, checked ones included,
     * passes through with its type unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A linking failure is stored in cell 0 instead of being thrown, so the direct downloadFile
     * call below still runs; any throwable from it passes through unchanged.
     */
    private static void start(final Object o) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(0, null, ex);
            }
        }
        try {
            ((Downloader) o).downloadFile();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static bootstrap method of this class once and caches it in cell 1; a cached
     * failure is thrown again by get on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ChecksumUpdater.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective exceptions are turned into the matching LinkageError, so the catch
                // blocks in the other helpers can store them.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex2) {
                linkage = Linkage.keep(1, null, ex2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType voidOfObject() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Opens the path through Files.newInputStream after linking cell 2; an I/O failure is passed
     * on unchanged to the checksum step's IOException handler.
     */
    private static InputStream open(final Object o, final OpenOption[] options) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(2, null, ex);
            }
        }
        try {
            return java.nio.file.Files.newInputStream((Path) o, options);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType inputStreamType() {
        return MethodType.methodType(InputStream.class, Object.class, OpenOption[].class);
    }

    /**
     * Converts the downloaded File to a Path after linking cell 3; a value that is not a File
     * fails the cast and propagates.
     */
    private static Path toPath(final Object o) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(3, null, ex);
            }
        }
        try {
            return ((java.io.File) o).toPath();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pathType() {
        return MethodType.methodType(Path.class, Object.class);
    }

    /**
     * Closes the stream after linking cell 4; used when hashing has failed, where its exception is
     * suppressed onto that failure.
     */
    private static void closeStream(final Object o) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(4, null, ex);
            }
        }
        try {
            ((InputStream) o).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Attaches o2 to o as a suppressed exception after linking cell 5; both arguments must be
     * Throwables.
     */
    private static void addSuppressed(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(5, null, ex);
            }
        }
        try {
            ((Throwable) o).addSuppressed((Throwable) o2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidOfTwoObjects() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    /**
     * Has the same body as closeStream but keeps its own cell, 6, so each call place links on its
     * own.
     */
    private static void closeStreamOnFailure(final Object o) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(6, null, ex);
            }
        }
        try {
            ((InputStream) o).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Closes the stream on the normal path after linking cell 7; an IOException here still fails
     * the step through execute.
     */
    private static void closeStreamNormally(final Object o) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(7, null, ex);
            }
        }
        try {
            ((InputStream) o).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the built text of the builder after linking cell 8.
     */
    private static String buildString(final Object o) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(8, null, ex);
            }
        }
        try {
            return ((StringBuilder) o).toString();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Appends the formatted query after linking cell 9 and returns the same builder, so calls
     * chain.
     */
    private static StringBuilder appendAll(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sbOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(9, null, ex);
            }
        }
        try {
            return ((StringBuilder) o).append(o2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType sbOfTwoObjects() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Appends the base report URL to a new builder after linking cell 10; it runs before
     * appendAll, which gives the URL its order.
     */
    private static StringBuilder appendFirst(final Object o, final Object o2) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sbOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(10, null, ex);
            }
        }
        try {
            return ((StringBuilder) o).append(o2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each resolved call site, or the linkage error it failed with.
    private static final class Linkage
    {
        /**
         * One slot per helper, indexed 0 to 10; a slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<Linkage> cells;

        final Object value;
        final LinkageError error;

        static {
            // Eleven slots match the indices 0 to 10 used by the helpers.
            cells = new AtomicReferenceArray<>(11);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int n, final Object o, final LinkageError ex) {
            // compareAndSet stores only into an empty slot, so the first thread to link wins and
            // the others get that same entry back from the read that follows.
            Linkage.cells.compareAndSet(n, null, new Linkage(o, ex));
            return Linkage.cells.get(n);
        }

        /**
         * Returns the cached value, or throws the cached LinkageError again so that a failed link
         * fails the same way on each use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The array is (lookup, name, type, key) and is passed to bootstrap in that order, so
         * array[2] is the expected call site type.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested type is rejected, even
                // when the handle could still be adapted.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                // Errors, BootstrapMethodError included, pass through as they are; any other
                // throwable is wrapped in a BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The handle must take at least two parameters with a Lookup first; otherwise it
                // is rejected before it is invoked.
                if (methodHandle.type().parameterCount() < 2 || !methodHandle.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through the identity handle for the class in array[2] casts
                // it to that class; a mismatch is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError that is already the cause is returned as it is, without wrapping.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; access, missing-method and
            // missing-field failures map to IllegalAccessError, NoSuchMethodError and
            // NoSuchFieldError.
            LinkageError ex2 = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                ex2 = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ex2 = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ex2 = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            ex2.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return ex2;
        }

        /**
         * Works like rethrow: the erased cast lets callers throw checked exceptions from methods
         * that do not declare them.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
