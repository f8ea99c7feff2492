/*
 * Installs a new version by copying its version directory into a fresh folder under the install
 * base, after emptying any earlier contents of that area. execute reads the base and version
 * directories from UpdateInfo, records the new folder on it as the backup directory, and copies
 * with Commons IO. File and StringBuilder calls go through static helpers that first fill one slot
 * of a shared eight-slot array with a link result or error, then make the plain call. bootstrap
 * decodes a char payload with an eight-char key into a method handle and wraps it in a constant
 * call site.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.StepUtils;

/**
 * Runs as an UpdateStep that returns true once the copy finishes and reports failures as
 * StepException instead of returning false.
 */
public class CopyInstaller implements UpdateStep {

    private static final Logger log = LoggerFactory.getLogger(CopyInstaller.class);

    @Override
    public final boolean execute(final UpdateInfo newVersion) {
        final File installDirectory = newVersion.getBaseDir();
        final File updateInstallDir = new File(installDirectory, n$f.m(""));
        // Cleaning runs only when the folder exists and has entries; a failure to clean is logged
        // and the step carries on, so old files may stay beside the new folder.
        if(exists(updateInstallDir) && ((File[]) listFiles(updateInstallDir)).length != 0) {
            try {
                FileUtils.cleanDirectory(updateInstallDir);
            } catch (IOException x) {
                log.error(n$f.m(""), x);
            }
        }
        // The folder name comes from StepUtils, so its uniqueness depends on that method.
        final File newDirectory = new File(updateInstallDir, StepUtils.newFolderName());
        // A path that already exists stops the step with a StepException carrying its absolute
        // path, before anything is copied into it.
        if(existsTarget(newDirectory))
            throw new StepException(this, toText(append(new StringBuilder(n$f.m("")), pathOf(newDirectory))));
        mkdirs(newDirectory);
        // The folder is recorded on newVersion before copying, so it stays set even when the copy
        // then fails.
        newVersion.setBackupDir(newDirectory);
        final File source = newVersion.getVersionDir();
        try {
            log.debug(n$f.m(""), source, newDirectory);
            // Copies the contents of the version directory into the new folder; an IOException is
            // rethrown as a StepException naming this step.
            FileUtils.copyDirectory(source, newDirectory);
            return true;
        } catch (IOException x) {
            throw new StepException(this, x);
        }
    }

    /**
     * Accepts the key and the encoded data as either char[] or String, and turns any failure into
     * a bare BootstrapMethodError with no cause.
     */
    private static Object bootstrap(final Object lookup, final Object key, final Object type, final Object encoded) {
        MethodHandle handle;
        try {
            char[] keyChars;
            try {
                keyChars = (char[]) key;
            } catch (Exception x) {
                keyChars = ((String) key).toCharArray();
            }
            // Packs the eight key chars into four ints, odd char high; for example, chars 0x0041
            // and 0x0042 at positions 0 and 1 give k[0] = 0x00420041.
            final int[] k = new int[4];
            k[0] = keyChars[1] << 16 | keyChars[0];
            k[1] = keyChars[3] << 16 | keyChars[2];
            k[2] = keyChars[5] << 16 | keyChars[4];
            k[3] = keyChars[7] << 16 | keyChars[6];
            char[] data;
            try {
                data = (char[]) encoded;
            } catch (Exception x) {
                data = ((String) encoded).toCharArray();
            }
            // All four states start at zero on every call, so the same key and data always decode
            // the same way.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            final int length = data.length;
            for (int index = 0; index < length; index++) {
                // the key stream is refreshed every eight characters
                if (index % 8 == 0) {
                    // Runs 48 rounds per eight-char block, and k[round % 4] cycles through the
                    // four key words twelve times.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (k[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (k[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (k[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (k[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the high half of state0, positions 2 and 6 the high half
                // of state2, and the others the low 16 bits of state1 or state3 after the char
                // cast. A char[] argument is changed in place.
                switch (index % 8) {
                    case 0:
                    case 4:
                        data[index] = (char) (state0 >> 16 ^ data[index]);
                        break;
                    case 1:
                    case 5:
                        data[index] = (char) (state1 ^ data[index]);
                        break;
                    case 2:
                    case 6:
                        data[index] = (char) (state2 >> 16 ^ data[index]);
                        break;
                    case 3:
                    case 7:
                        data[index] = (char) (state3 ^ data[index]);
                        break;
                    default:
                        break;
                }
            }
            // decoded layout: opcode, owner length, owner, name length, name, descriptor
            final Class<?> owner = Class.forName(new String(data, 2, data[1]));
            final String methodName = new String(data, data[1] + 3, data[data[1] + 2]);
            final int descriptorStart = data[1] + data[data[1] + 2] + 3;
            // The descriptor is resolved with this class's own loader.
            final MethodType methodType = MethodType.fromMethodDescriptorString(new String(data, descriptorStart, data.length - descriptorStart), CopyInstaller.class.getClassLoader());
            final MethodHandle found;
            // 0xb8 is the invokestatic opcode
            if (data[0] == '\u00b8')
                found = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
            else
                found = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
            // asType adapts the handle to the requested call type, such as an Object receiver with
            // a boolean result.
            handle = found.asType((MethodType) type);
        } catch (Exception x) {
            throw new BootstrapMethodError();
        }
        // The target of a constant call site never changes after linking.
        return new ConstantCallSite(handle);
    }

    /**
     * The first call fills slot 0 with the site built by bootstrap, or with the LinkageError
     * raised while building it. The boolean itself comes from a direct File.exists call on the
     * receiver.
     */
    private static boolean exists(final Object receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return ((File) receiver).exists();
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class. A reflective failure is stored as a
     * LinkageError, and get rethrows it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CopyInstaller.class, "", typeBootstrap()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result, matching the signature of bootstrap.
     */
    private static MethodType typeBootstrap() {
        final Class<?>[] args = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Shared type for calls with one Object receiver and a boolean result, used by exists,
     * existsTarget and mkdirs.
     */
    private static MethodType typeBoolean() {
        final Class<?>[] args = {Object.class};
        return MethodType.methodType(boolean.class, args);
    }

    /**
     * Uses slot 2 and returns the File array as Object, which execute casts back.
     */
    private static Object listFiles(final Object receiver) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeObject(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return ((File) receiver).listFiles();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeObject() {
        final Class<?>[] args = {Object.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Same call as exists, but it keeps its own slot 3, so each call point in execute links
     * separately.
     */
    private static boolean existsTarget(final Object receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((File) receiver).exists();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses slot 4 and shares typeString with pathOf.
     */
    private static String toText(final Object receiver) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).toString();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeString() {
        final Class<?>[] args = {Object.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Uses slot 5 and returns the same builder, which lets execute pass the result straight to
     * toText.
     */
    private static StringBuilder append(final Object receiver, final Object sb) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeAppend(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((StringBuilder) receiver).append(sb);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeAppend() {
        final Class<?>[] args = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, args);
    }

    private static String pathOf(final Object receiver) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeString(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return ((File) receiver).getAbsolutePath();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses slot 7, the last of the eight slots.
     */
    private static boolean mkdirs(final Object receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typeBoolean(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((File) receiver).mkdirs();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the error raised while linking; cells has one
     * slot per helper, indices 0 to 7.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot wins; later calls, including racing threads, get
         * whatever entry is already there, so a slot never changes once set.
         */
        static Linkage keep(final int linkageSlot, final Object value, final LinkageError error) {
            cells.compareAndSet(linkageSlot, null, new Linkage(value, error));
            return cells.get(linkageSlot);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails again the same way each
         * time.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object invokeWithArguments = bootstrap.invokeWithArguments(arguments);
                if (!(invokeWithArguments instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects bootstrap handles with fewer than two parameters or without a Lookup first, then
         * passes the result through an identity handle on the class in arguments[2], which casts
         * it to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to the matching linkage error: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and all others to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError)
                return (LinkageError) re.getCause();
            var error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException)
                error = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException)
                error = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException)
                error = new NoSuchFieldError(re.getMessage());
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the original throwable is thrown; the RuntimeException
         * return type only lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thr) throws T {
            throw (T) thr;
        }
    }
}
