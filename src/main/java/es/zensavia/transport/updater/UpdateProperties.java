/*
 * Loads properties resources from the class path and reads a name and a combined major and minor
 * value from them. Each read goes through loadProperties, which opens the resource with
 * openResource and hands back a Properties even when the resource cannot be read. Small private
 * helpers perform the getProperty, append, toString and getResourceAsStream calls. Before each
 * call a helper resolves a call site through bootstrap and caches the outcome, a value or a
 * LinkageError, in its own fixed slot of the shared Linkage.cells array. The first stored outcome
 * for a slot is kept for every later call.
 */
package es.zensavia.transport.updater;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;

import uym.yld.de;

/**
 * Reads values from bundled properties resources.
 *
 */
public class UpdateProperties {

    /**
     * Reads a single value from a properties resource.
     *
     * @return the value
     */
    public static String readName() {
        // Paths and keys come from d$Main.P; the third argument to the lookup is its default,
        // returned when the key is absent or the resource was not loaded.
        final Properties properties = loadProperties(d$Main.P(""));
        return UpdateProperties.propertyForName(properties, d$Main.P(""), d$Main.P(""));
    }

    /**
     * Combines two property values, the second one left-padded with zeros to six characters.
     *
     * @return the combined value
     */
    public static String readVersion() {
        // Major and minor come from two separate loads, so each can fall back to its own default
        // independently.
        final Properties properties = loadProperties(Main$a.u(""));
        final String major = UpdateProperties.propertyForMajor(properties, Main$a.u(""), Main$a.u(""));
        final Properties minorProperties = loadProperties(Main$a.u(""));
        // Left padding only grows shorter values: a minor of 42 becomes 000042, while a value of
        // six or more characters is kept unchanged.
        final String minor = StringUtils.leftPad(UpdateProperties.propertyForMinor(minorProperties, Main$a.u(""), Main$a.u("")), 6, '0');
        // The nesting runs innermost first, so the text is major, then the separator, then the
        // padded minor; each helper returns the same builder it appended to, e.g. major 3 and
        // minor 000042 give 3, the separator, then 000042.
        return UpdateProperties.builderToString(UpdateProperties.appendMinor(UpdateProperties.appendSeparator(UpdateProperties.appendMajor(new StringBuilder(), major), Main$a.u("")), minor));
    }

    /**
     * Never throws for a missing or unreadable resource; callers get whatever the Properties holds
     * at that point, empty or partly loaded.
     */
    private static Properties loadProperties(String path) {
        Properties properties = new Properties();
        try (InputStream inputStream = openResource(UpdateProperties.class, path)) {
            if (inputStream == null) {
                return properties;
            }
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException ex) {
            // A read failure is swallowed here, so callers see lookup defaults instead of an
            // error.
            return properties;
        }
        return properties;
    }

    /**
     * The path is resolved by Class.getResourceAsStream, so a leading slash means the class-path
     * root and otherwise the package of clazz.
     */
    static InputStream openResource(Class clazz, String path) {
        return new de(UpdateProperties.resourceStream(clazz, path));
    }

    /**
     * Resolves an encoded call site: the name given at the call site keys the decoding of the
     * owner class, member name and descriptor, and the first decoded char selects a static or
     * a virtual lookup.
     */
    private static Object bootstrap(Object lookup, Object keySource, Object type, Object encoded) {
        try {
            // Four 32-bit state words start at zero and are stirred by the key; int overflow in
            // the mixing wraps silently.
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            // Eight chars of keySource are packed into four ints, two chars each with the
            // odd-index char in the high half: chars 'a' then 'b' give 0x00620061. Fewer than
            // eight chars throws and ends in BootstrapMethodError.
            int[] key = new int[4];
            char[] keyChars;
            // keySource may arrive as a char[] or a String; a failed cast falls back to
            // toCharArray.
            try {
                keyChars = (char[]) keySource;
            } catch (Exception ex) {
                keyChars = ((String) keySource).toCharArray();
            }
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            char[] array;
            // When encoded is a char[] it is decoded in place, so the caller's array is
            // overwritten; a String is copied first.
            try {
                array = (char[]) encoded;
            } catch (Exception ex) {
                array = ((String) encoded).toCharArray();
            }
            // Each char is XORed with 16 bits of state, and the state is re-stirred at the start
            // of every block of eight chars.
            for (int round = 0; round < array.length; ++round) {
                char value = array[round];
                // At chars 0, 8, 16 and so on, 48 mixing rounds run, each adding key word count %
                // 4 plus count; state carries over, so a block's mask depends on all earlier
                // blocks.
                if (round % 8 == 0) {
                    for (int count = 0; count <= 47; ++count) {
                        stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (key[count % 4] + count);
                        stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (key[count % 4] + count);
                        stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (key[count % 4] + count);
                        stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (key[count % 4] + count);
                    }
                }
                // Positions 0-3 and 4-7 take the same four slices: high half of stateA, low of
                // stateB, high of stateC, low of stateD, so chars 0 and 4 of a block share one
                // mask.
                switch (round % 8) {
                    case 0:
                        value ^= (char) (stateA >> 16);
                        break;
                    case 1:
                        value ^= (char) stateB;
                        break;
                    case 2:
                        value ^= (char) (stateC >> 16);
                        break;
                    case 3:
                        value ^= (char) stateD;
                        break;
                    case 4:
                        value ^= (char) (stateA >> 16);
                        break;
                    case 5:
                        value ^= (char) stateB;
                        break;
                    case 6:
                        value ^= (char) (stateC >> 16);
                        break;
                    case 7:
                        value ^= (char) stateD;
                        break;
                    default:
                        break;
                }
                array[round] = value;
            }
            // Decoded layout: char 0 is the call kind, char 1 the owner-name length n, chars 2 to
            // n+1 the class name, then a length char m, m chars of member name, and the rest the
            // descriptor. For n = 3 the name spans chars 2-4 and m sits at char 5.
            final Class receiver = Class.forName(new String(array, 2, array[1]));
            // Kind 184, the JVM invokestatic opcode, selects findStatic; any other kind resolves a
            // virtual method, whose handle takes the receiver as its first argument.
            switch (array[0]) {
                case 184:
                    // asType adapts the found handle to the requested call-site type, such as the
                    // all-Object parameters of stringType3; a conversion that cannot be made
                    // throws.
                    return new ConstantCallSite(((MethodHandles.Lookup) lookup).findStatic(receiver, new String(array, 2 + array[1] + 1, array[2 + array[1]]), MethodType.fromMethodDescriptorString(new String(array, 2 + array[1] + 1 + array[2 + array[1]], array.length - (2 + array[1] + 1 + array[2 + array[1]])), (UpdateProperties.class).getClassLoader())).asType((MethodType) type));
                default:
                    return new ConstantCallSite(((MethodHandles.Lookup) lookup).findVirtual(receiver, new String(array, 2 + array[1] + 1, array[2 + array[1]]), MethodType.fromMethodDescriptorString(new String(array, 2 + array[1] + 1 + array[2 + array[1]], array.length - (2 + array[1] + 1 + array[2 + array[1]])), (UpdateProperties.class).getClassLoader())).asType((MethodType) type));
            }
        } catch (Exception ex) {
            // Every failure, including bad casts, short arrays and failed lookups, surfaces as a
            // BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Slot 0 holds this site's outcome; a LinkageError from resolution is stored too, so a failing
     * site is not resolved again.
     */
    private static String propertyForName(Object p0, Object p1, Object p2) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The result comes from getProperty on p0, which returns p2 when key p1 is absent.
            return ((Properties) p0).getProperty((String) p1, (String) p2);
        } catch (Throwable thrown) {
            // rethrowUnchecked lets any throwable, checked ones included, propagate unwrapped.
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Slot 1 caches the handle every helper passes to makeCallSite; a ReflectiveOperationException
     * is first turned into a matching LinkageError by Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(UpdateProperties.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error on every call, so one failed lookup fails each later caller
        // the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors bootstrap's signature: four Object parameters returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { Object.class, Object.class, Object.class, Object.class });
    }

    /**
     * Call-site type for the three-argument getProperty helpers, also checked by makeCallSite
     * against the resolved target.
     */
    private static MethodType stringType3() {
        return MethodType.methodType(String.class, new Class[] { Object.class, Object.class, Object.class });
    }

    /**
     * Same pattern as propertyForName, with its own slot 2.
     */
    private static String propertyForMajor(Object p0, Object p1, Object p2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return ((Properties) p0).getProperty((String) p1, (String) p2);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern again, with slot 3.
     */
    private static String propertyForMinor(Object p0, Object p1, Object p2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType3(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((Properties) p0).getProperty((String) p1, (String) p2);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses slot 4 and the one-argument type from stringType1.
     */
    private static String builderToString(Object p0) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType1(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return ((StringBuilder) p0).toString();
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodType stringType1() {
        return MethodType.methodType(String.class, new Class[] { Object.class });
    }

    /**
     * Uses slot 5 and the two-argument builder type.
     */
    private static StringBuilder appendMinor(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // append(Object) goes through String.valueOf, so a null p1 appends the four characters
            // null.
            return ((StringBuilder) p0).append(p1);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodType builderType2() {
        return MethodType.methodType(StringBuilder.class, new Class[] { Object.class, Object.class });
    }

    /**
     * Uses slot 6; the body matches appendMinor.
     */
    private static StringBuilder appendSeparator(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return ((StringBuilder) p0).append(p1);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses slot 7; the body matches appendMinor.
     */
    private static StringBuilder appendMajor(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", builderType2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((StringBuilder) p0).append(p1);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses slot 15, the highest index the 16-cell array allows.
     */
    private static InputStream resourceStream(Object p0, Object p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", streamType2(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            // getResourceAsStream returns null when no resource matches the path.
            return ((Class<?>) p0).getResourceAsStream((String) p1);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodType streamType2() {
        return MethodType.methodType(InputStream.class, new Class[] { Object.class, Object.class });
    }

    //---bootstrap call site linkage support---

    private static final class Linkage {
        /**
         * One cell per call site, indexed by the fixed numbers the helpers pass; any index must
         * stay below 16 or get and compareAndSet throw.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet stores only the first outcome for a slot; a thread that loses the race
         * gets the winner's entry back, so all callers share one result.
         */
        static Linkage keep(int n, Object value, LinkageError error) { cells.compareAndSet(n, null, new Linkage(value, error)); return cells.get(n); }
        /**
         * An entry holding an error never yields its value.
         */
        Object get() { if (error != null) throw error; else return value; }
        /**
         * args go straight to the bootstrap in order lookup, name, type, extra argument, so
         * args[2] is the expected call-site type.
         */
        static Object makeCallSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly; the asType step in
                // bootstrap is what lets this check pass.
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error ex) {
                // Pass through LinkageError objects directly.
                // Also pass through BootstrapMethodError unchanged.
                throw ex;
            } catch (Throwable ex) {
                // Any other exception is wrapped into form that JVM understands.
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup; its result is
         * passed through identity on type args[2], which casts or unboxes it to that type and
         * throws if it does not fit.
         */
        static Object makeConstant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                    bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error ex) {
                // Pass through LinkageError objects directly.
                // Also pass through BootstrapMethodError unchanged.
                throw ex;
            } catch (Throwable ex) {
                // Any other exception is wrapped into form that JVM understands.
                throw new BootstrapMethodError(ex);
            }
        }
        /**
         * An existing LinkageError cause is returned as is; otherwise the error subtype follows
         * the exception type, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The attached cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        /**
         * The cast to T is erased, so a checked exception is thrown without callers declaring it;
         * the RuntimeException return type only lets callers write throw, as the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
            throw (T)ex;
        }
    }

}
