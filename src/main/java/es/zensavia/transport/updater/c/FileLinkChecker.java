/*
 * Finds the local copy of an updatable file inside the version directory, records its MD5 checksum
 * and then asks the server for the file's download link, storing each result on the UpdateInfo it
 * is given. execute returns false when the local file cannot be read or no link comes back, and
 * wraps other I/O failures in a StepException. Each small static wrapper makes one library call
 * after filling its own cell in the shared Linkage array. Each cell is filled at most once, by
 * compare-and-set. Dg is the bootstrap that decodes a packed member reference and links it into a
 * constant call site.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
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
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.a.NetworkStatus;
import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.ServerQueries;

/**
 * Holds no instance state; the only shared state is the static Linkage cells, so one instance can
 * be run repeatedly.
 */
public class FileLinkChecker implements UpdateStep {
    private static final Logger LOG = LoggerFactory.getLogger(FileLinkChecker.class);

    /**
     * Returns true only when the file was hashed and a non-blank link was stored. It returns false
     * when the file cannot be opened, read or closed, or when the link is blank. An IOException
     * after hashing, such as being offline or a malformed link, becomes a StepException.
     */
    @Override
    public final boolean execute(UpdateInfo update) {
        try {
            try {
                File file;
                LOG.debug(n$f.m(""));
                // The local file is the version directory's absolute path joined with two fixed
                // segments. It is stored on update before it is read, so it stays set even when
                // hashing then fails.
                Path createPath = createPath(pathToString(file = update.getVersionDir()), new String[]{n$f.m(""), n$f.m("")});
                update.setLocalFile(createPath.toFile());
                String md5;
                try {
                    InputStream openStream = openStream(createPath, new OpenOption[0]);
                    // primary holds a failure from hashing, so that a later close failure is
                    // attached to it instead of replacing it. This is the same order
                    // try-with-resources uses.
                    Throwable primary = null;
                    try {
                        try {
                            // md5Hex reads the stream to its end and returns the 16-byte digest as
                            // 32 hex characters.
                            md5 = DigestUtils.md5Hex(openStream);
                        } catch (Throwable failure) {
                            primary = failure;
                            throw failure;
                        }
                    } catch (Throwable failure) {
                        // Even on failure the stream is closed. A close error is added as
                        // suppressed to the hashing error, and the hashing error is the one that
                        // propagates.
                        if (openStream != null) {
                            if (primary != null) {
                                try {
                                    closeSuppressing(openStream);
                                } catch (Throwable closeFailure) {
                                    addSuppressed(primary, closeFailure);
                                }
                            } else {
                                closeOnError(openStream);
                            }
                        }
                        throw failure;
                    }
                    // On the normal path the stream is closed after the digest is complete. A
                    // close error here is an IOException, so the step returns false.
                    if (openStream != null) {
                        closeNormally(openStream);
                    }
                } catch (IOException e) {
                    LOG.error(n$f.m(""), e);
                    return false;
                }
                LOG.debug(n$f.m(""), md5);
                // The checksum is stored before the network check, so an offline run still leaves
                // it on update.
                update.setLocalChecksum(md5);
                // Being offline is an error, not a false result: this IOException is caught below
                // and wrapped in a StepException.
                if (!NetworkStatus.getInstance().isConnected()) {
                    throw new IOException(n$f.m(""));
                }
                String downloadUrl = ServerQueries.findFileUrl(update);
                LOG.debug(n$f.m(""), downloadUrl);
                // A null, empty or whitespace-only link gives false and leaves the file URL unset.
                if (StringUtils.isBlank(downloadUrl)) {
                    return false;
                }
                // A link the URL constructor cannot parse raises MalformedURLException, an
                // IOException, which also becomes a StepException.
                update.setFileUrl(new URL(downloadUrl));
                return true;
            } catch (IOException e2) {
                throw new StepException(this, e2);
            }
        } catch (Throwable undeclared) {
            // Anything else, including the StepException and unchecked errors, leaves unchanged
            // through rethrow.
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the call sites below: decodes the owner class, member name and descriptor
    // packed in the encoded argument with a key taken from the key argument, then links the member.
    private static Object Dg(Object lookup, Object keyArg, Object type, Object encodedArg) {
        // Any failure while decoding or linking surfaces only as a BootstrapMethodError without
        // cause. Examples are a key shorter than eight characters, an unknown class or a missing
        // member.
        try {
            char[] keyChars;
            // The argument may be a char[] or a String. Any other type fails the String cast, and
            // with it the whole bootstrap.
            try {
                keyChars = (char[]) keyArg;
            } catch (ClassCastException notChars) {
                keyChars = ((String) keyArg).toCharArray();
            }
            // Eight key characters become four ints, with the odd-indexed character in the high
            // half. For example, chars 0x0001 and 0x0002 give key[0] = 0x00020001.
            int[] key = new int[4];
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] data;
            // A char[] argument is decoded in place and overwritten; a String is copied by
            // toCharArray first.
            try {
                data = (char[]) encodedArg;
            } catch (ClassCastException notChars) {
                data = ((String) encodedArg).toCharArray();
            }
            // The four state words start at zero and are never reset, so each block of eight
            // characters depends on every block before it.
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // Every eight characters the state is stirred by 48 rounds. s0/s1 and s2/s3 are
                // two separate pairs, both fed the round key key[round % 4] + round.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high 16 bits of s0, and 1 and 5 the low 16 bits of s1,
                // since the char cast drops the rest. Positions 2 and 6 use the high bits of s2,
                // and 3 and 7 the low bits of s3. So the second half of a block reuses the first
                // half's masks.
                switch (index % 8) {
                    case 0:
                    case 4:
                        data[index] = (char) (s0 >> 16 ^ data[index]);
                        break;
                    case 1:
                    case 5:
                        data[index] = (char) (s1 ^ data[index]);
                        break;
                    case 2:
                    case 6:
                        data[index] = (char) (s2 >> 16 ^ data[index]);
                        break;
                    case 3:
                    case 7:
                        data[index] = (char) (s3 ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // The decoded layout is: [0] call kind, [1] owner name length L, owner name from index
            // 2, member name length at L+2, member name from L+3, and descriptor to the end. With
            // L = 5 and a name length of 3, the owner is chars 2-6, the name chars 8-10 and the
            // descriptor starts at 11.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            int nameStart = data[1] + 3;
            int nameLength = data[data[1] + 2];
            int descriptorStart = nameStart + nameLength;
            String name = new String(data, nameStart, nameLength);
            // The descriptor's types are resolved through this class's loader, so they must be
            // visible to it.
            MethodType descriptor = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart), FileLinkChecker.class.getClassLoader());
            MethodHandle target;
            // 0xB8 is the invokestatic opcode; everything else is linked as a virtual call
            if (data[0] == '\u00b8') {
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, name, descriptor);
            } else {
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, descriptor);
            }
            // asType adapts the handle to the call site's type and throws if no conversion exists.
            // The constant call site never changes its target afterwards.
            return new ConstantCallSite(target.asType((MethodType) type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Throws thrown unchanged without declaring it; the erased cast to T lets checked exceptions
     * through. The RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fills cell 0, then joins first with more through Paths.get. A LinkageError from linking is
     * stored in the cell rather than thrown, so the join still runs. An InvalidPathException
     * leaves through pass unchanged.
     */
    private static Path createPath(Object first, String[] more) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", createPathType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return java.nio.file.Paths.get((String) first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap once and caches it in cell 1. A failed lookup is stored as a
     * LinkageError, which get() throws on this call and on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(FileLinkChecker.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Object, Object, Object, Object)Object, the erased shape of Dg.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType createPathType() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Uses cell 2. Returns the absolute path; a relative file is resolved against the current
     * directory.
     */
    private static String pathToString(Object file) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathToStringType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return ((File) file).getAbsolutePath();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pathToStringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 3. An empty options array opens the file for plain reading.
     */
    private static InputStream openStream(Object path, OpenOption[] options) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", openStreamType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return java.nio.file.Files.newInputStream((Path) path, options);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType openStreamType() {
        Class<?>[] parameters = {Object.class, OpenOption[].class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Uses cell 4. Closes the stream when a hashing failure is already recorded, so the caller can
     * attach any close error to that failure.
     */
    private static void closeSuppressing(Object stream) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            ((InputStream) stream).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cell 5. Attaches suppressed to primary, the way try-with-resources keeps close errors.
     */
    private static void addSuppressed(Object primary, Object suppressed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectObjectType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((Throwable) primary).addSuppressed((Throwable) suppressed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidObjectObjectType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cell 6. Closes the stream on the failure branch where no primary was recorded.
     */
    private static void closeOnError(Object stream) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            ((InputStream) stream).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7. Closes the stream after a successful digest.
     */
    private static void closeNormally(Object stream) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), (LinkageError) null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            ((InputStream) stream).close();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A per-index cache of link results. Each cell holds either a value or the LinkageError met
     * while producing it. Indices 0-7 are fixed, one per caller, which matches the array size of
     * eight.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError cause) {
            this.value = value;
            this.error = cause;
        }

        /**
         * compareAndSet fills only an empty cell, so under a race the first stored result wins.
         * Every caller gets back that stored Linkage, not necessarily the one it built.
         */
        static Linkage keep(int idx, Object value, LinkageError cause) {
            cells.compareAndSet(idx, null, new Linkage(value, cause));
            return cells.get(idx);
        }

        /**
         * A cached failure is thrown again on every call instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals args[2], the requested type. Errors
         * pass unchanged. Any other throwable, including the two exceptions thrown here, is
         * wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object res = bootstrap.invokeWithArguments(args);
                if (res instanceof CallSite) {
                    if (((CallSite) res).getTarget().type().equals(args[2])) {
                        return res;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                Error error = e;
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, and anything else maps to
         * IncompatibleClassChangeError. The cause, or the exception itself, is chained to the new
         * error.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow; the wrappers use it so that library exceptions
         * keep their own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
