/*
 * Copies configuration from a freshly unpacked release into the version directory as an update
 * step. execute takes the first entry listed under the unpacked directory as the source and builds
 * the same nested config path under source and target. It reports success without changes when the
 * source file is absent, and otherwise hands both files to SettingsMerger.merge, wrapping its
 * ConfigurationException in StepException. Each file operation goes through a private helper that
 * first records, once per helper, the outcome of linking a handle through the rE bootstrap in the
 * shared Linkage cells, then performs the operation directly.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;

public class ConfigSyncUpdater implements UpdateStep {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigSyncUpdater.class);

    /**
     * Returns true when there is no source config to sync; otherwise it returns merge's boolean
     * unchanged.
     */
    @Override
    public final boolean execute(UpdateInfo context) {

        final File target = context.getVersionDir();

        // The source root is element 0 of the listing, so an empty unpacked directory throws
        // ArrayIndexOutOfBoundsException before any config is checked; which entry comes first
        // follows File.listFiles order, which is unspecified.
        final File source = ((File[]) selectFiles(context.getUnpackedDir()))[0];

        final File targetConfig = resolveConfig(target);

        final File sourceConfig = resolveConfig(source);

        // A missing source config is not an error: the step logs at debug level and leaves the
        // target untouched.
        if (!exists(sourceConfig)) {
            LOG.debug(g$m.L(""));
            return true;
        }

        try {

            return synchronize(targetConfig, sourceConfig, g$m.L(""));

        } catch (ConfigurationException e) {

            // StepException carries this step along with the cause, so the caller can tell which
            // step failed.
            throw new StepException(this, e);

        }

    }

    /**
     * Both roots get the identical two-level relative path, so source and target configs sit at
     * matching locations.
     */
    private static File resolveConfig(File root) {

        return new File(
                new File(root, n$f.m("")),
                n$f.m(""));

    }

    // Bootstrap for the call sites below: the target class, method name and descriptor are
    // decoded from the last argument with a key taken from the call site name.
    private static Object rE(Object lookup, Object name, Object type, Object encoded) {
        MethodHandle handle;
        try {
            int first = 0;
            int second = 0;
            int third = 0;
            int fourth = 0;
            int[] key = new int[4];
            char[] nameChars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            // The key is four ints, each packing two consecutive name chars with the odd-index
            // char in the high 16 bits; a name shorter than eight chars fails here and ends as
            // BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] chars = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // Every eight chars the accumulators run 48 more rounds from their previous state,
                // so the keystream depends on position as well as key.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        int step = key[round % 4] + round;
                        second += first + (first << 6 ^ first >> 8) + step;
                        first += second + (second << 6 ^ second >> 8) + step;
                        fourth += third + (third << 6 ^ third >> 8) + step;
                        third += fourth + (fourth << 6 ^ fourth >> 8) + step;
                    }
                }
                // Position modulo 4 picks the source: positions 0 and 2 use the high 16 bits of
                // first and third, positions 1 and 3 the low bits of second and fourth.
                switch (index % 4) {
                    case 0:
                        chars[index] = (char) (first >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (second ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (third >> 16 ^ chars[index]);
                        break;
                    default:
                        chars[index] = (char) (fourth ^ chars[index]);
                        break;
                }
            }
            // Decoded layout: char 0 is the invoke kind, char 1 the class name length, then the
            // class name, a method name length, the method name, and the descriptor to the end.
            // With a class length of 5, the name fills chars 2 to 6, the method length sits at 7
            // and the method name starts at 8.
            int classNameLength = chars[1];
            Class<?> owner = Class.forName(new String(chars, 2, classNameLength));
            int methodNameLength = chars[classNameLength + 2];
            String methodName = new String(chars, classNameLength + 3, methodNameLength);
            int descriptorStart = classNameLength + methodNameLength + 3;
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(chars, descriptorStart, chars.length - descriptorStart),
                    ConfigSyncUpdater.class.getClassLoader());
            MethodHandle target;
            // 0xB8 is the invokestatic opcode
            if (chars[0] == '\u00b8') {
                target = ((MethodHandles.Lookup) lookup).findStatic(owner, methodName, methodType);
            } else {
                target = ((MethodHandles.Lookup) lookup).findVirtual(owner, methodName, methodType);
            }
            // asType adapts the handle to the requested call site type, so a handle that cannot be
            // converted fails here.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        return new ConstantCallSite(handle);
    }

    private static Object selectFiles(Object o) {
        // Cell 0 is filled at most once; a link failure is stored rather than thrown, and the
        // listing below runs either way.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToObjectType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return ((File) o).listFiles();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to rE; get rethrows a stored failure on each later call, which
        // the calling helpers then store in their own cells.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigSyncUpdater.class, "", quadObjectType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    private static final class Linkage {

        /**
         * One cell per helper: 0 listing, 1 bootstrap handle, 2 existence check, 3 merge.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stick when threads race; reading the cell
            // back gives losers the winner's Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested type;
         * Errors pass through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) value).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and converts its result through
         * an identity handle for the class in arguments[2], which casts or unboxes as that class
         * needs.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to the matching
         * LinkageError subtype, defaulting to IncompatibleClassChangeError, with the underlying
         * cause or the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * The cast to T is erased, so checked exceptions such as ConfigurationException leave
         * undeclared and unwrapped; the return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

    }

    private static MethodType quadObjectType() {
        Class<?>[] parameters=new Class<?>[4];
        Arrays.fill( parameters, Object.class );
        return MethodType.methodType( Object.class, parameters );
    }

    private static MethodType objectToObjectType() {
        Class<?>[] parameters=new Class<?>[1];
        Arrays.fill( parameters, Object.class );
        return MethodType.methodType( Object.class, parameters );
    }

    /**
     * Same pattern as selectFiles, using cell 2 and a call type of one Object returning boolean.
     */
    private static boolean exists(Object o) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectToBooleanType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return ((File) o).exists();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType objectToBooleanType() {
        Class<?>[] parameters=new Class<?>[1];
        Arrays.fill( parameters, Object.class );
        return MethodType.methodType( Boolean.TYPE, parameters );
    }

    /**
     * Cell 3 links with three Object parameters returning boolean; merge's ConfigurationException
     * escapes through pass to execute.
     */
    private static boolean synchronize(Object o, Object o2, Object o3) throws ConfigurationException {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", tripleObjectToBooleanType(), ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return SettingsMerger.merge((File) o, (File) o2, (String) o3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType tripleObjectToBooleanType() {
        Class<?>[] parameters=new Class<?>[3];
        Arrays.fill( parameters, Object.class );
        return MethodType.methodType( Boolean.TYPE, parameters );
    }

}
