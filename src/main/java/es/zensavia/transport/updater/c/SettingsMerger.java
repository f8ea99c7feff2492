/*
 * Merges one properties file into another with Commons Configuration, using each file's layout so
 * comments survive the save. merge checks that both files are readable, then loads them. It walks
 * the remote keys, copies keys that are new or controlled and changed through copyProperty, moves
 * keys found only locally into the footer comment, and saves the local file. Each helper such as
 * isReadableFile, toList, valuesEqual or appendAt first links its own fixed slot, 0 to 21, in the
 * shared Linkage.cells array once, storing any linking error there, and then does its work
 * directly.
 */
package es.zensavia.transport.updater.c;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsMerger {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsMerger.class);

    /**
     * Fusiona el archivo de propiedades 'remoto' en el archivo 'local'.
     * <p>
     * Las claves de 'remoto' que no existen en 'local' se añaden con su comentario. Las claves que existen
     * en ambos solo se sobrescriben si están entre las claves controladas y su valor difiere; la clave y el
     * valor anterior se añaden al comentario. Las claves que solo existen en 'local' se eliminan y se
     * conservan en el comentario del pie. El resultado se guarda en 'local'.
     * <p>
     * "parameter" es el nombre opcional de una propiedad de 'remoto' cuyo valor lista las claves
     * controladas; esa propiedad no se copia.
     *
     * @param local     archivo local a editar.
     * @param remoto    archivo con datos nuevos.
     * @param parameter nombre de un parametro que requiere operacion especial.
     * @return indica si se efectuó la operación.
     */
    public static boolean merge(File local,
                            File remoto,
                            String parameter) throws ConfigurationException {

        // Both files must be readable, and the local one is checked first. A false result on
        // either returns false before anything is loaded or written, so an unreadable remote file
        // leaves the local one untouched.
        if (!isReadableFile(local)) {
            return false;
        } else if (!isReadableFileAgain(remoto)) {
            return false;
        }

        // carga la configuracion
        PropertiesConfiguration aConfigLocal = new PropertiesConfiguration(local);
        PropertiesConfiguration aConfigRemoto = new PropertiesConfiguration(remoto);

        // obtenemos el layout
        PropertiesConfigurationLayout aLayoutLocal = aConfigLocal.getLayout();
        PropertiesConfigurationLayout aLayoutRemoto = aConfigRemoto.getLayout();

        // seteamos el global separador
        aLayoutLocal.setGlobalSeparator(n$f.m(""));

        // obtenemos los datos clave
        Set<String> mDatosLocal = new HashSet<String>(aLayoutLocal.getKeys());
        // Both key sets are copies because they are changed below: the remote set loses the
        // parameter key, and the local set loses every key also found remotely.
        Set<String> mDatosRemoto = new HashSet<String>(aLayoutRemoto.getKeys());

        // las claves controladas
        Collection<String> mInputControlledOnly = new ArrayList<String>();
        // The list starts empty, and a zero-length array adds nothing. Without the parameter no
        // key is controlled, so no existing local value is ever overwritten.
        mInputControlledOnly.addAll(toList(new String[0]));

        // The parameter value is read as a string array, so with the default comma delimiter a
        // value a,b,c gives three controlled keys. Removing the parameter from the remote set
        // keeps it from being copied into the local file.
        if (parameter != null && mDatosRemoto.contains(parameter)) {
            mInputControlledOnly.addAll(toListCopy(aConfigRemoto.getStringArray(parameter)));
            mDatosRemoto.remove(parameter);
        }

        for (String key : mDatosRemoto) {
            if (mDatosLocal.contains(key)) {

                // Values are compared as whole joined strings, so a local a,b and a remote a,c
                // differ even though their first elements match. An equal value leaves the local
                // key and its comment as they are.
                if (mInputControlledOnly.contains(key) && !valuesEqual(wholeValue(aConfigRemoto, key), wholeValue(aConfigLocal, key))) {
                    copyProperty(aConfigLocal,
                            aConfigRemoto,
                            aLayoutLocal,
                            aLayoutRemoto,
                            key,
                            true);
                }

                // After this removal, mDatosLocal holds only the keys absent from the remote file,
                // and the footer block below deletes them.
                mDatosLocal.remove(key);
            } else {
                // A key new to the local file takes the remote comment, with no record of an old
                // value.
                copyProperty(aConfigLocal,
                        aConfigRemoto,
                        aLayoutLocal,
                        aLayoutRemoto,
                        key,
                        false);
            }
        }

        // quedan las claves que solo existen en el local
        if (!mDatosLocal.isEmpty()) {

            // Existing footer text is written first, so repeated merges add removed keys after the
            // earlier ones instead of losing them.
            String aFooter = aLayoutLocal.getFooterComment();

            StringBuilder mBuild = new StringBuilder();

            if (StringUtils.isNotBlank(aFooter)) {
                appendLine(mBuild, aFooter);
            }

            // HashSet order is unspecified, so removed keys may appear in the footer in any order.
            for (String key : mDatosLocal) {

                // The comment and the whole value must be read before clearProperty removes the
                // key.
                String mComment = aLayoutLocal.getComment(key);
                String mValue = wholeValue(aConfigLocal, key);

                aConfigLocal.clearProperty(key);

                if (StringUtils.isNotBlank(mComment)) {
                    // Each removed entry adds an optional separator plus comment, then a
                    // separator, the key, a separator and the whole value. Every append helper
                    // returns the builder it was given, which is what allows the chaining.
                    appendComment(appendSeparator(mBuild, n$f.m("")), mComment);
                }

                appendValue(appendSeparatorCopy(appendKey(appendSeparatorAgain(mBuild, n$f.m("")), key), n$f.m("")), mValue);
            }

            // The footer is replaced only here, so a merge with no local-only keys leaves any
            // existing footer unchanged.
            aLayoutLocal.setFooterComment(builderToString(mBuild));
        }

        // The local file is written on every run that gets this far, even when nothing was copied
        // or removed. A write failure throws ConfigurationException.
        aConfigLocal.save(local);

        return true;
    }

    /**
     * Copies the remote value and remote comment of key into the local file. With keepOldValue,
     * the local value is read before setProperty overwrites it and is kept as a key, separator,
     * old value record in the comment.
     */
    private static void copyProperty(PropertiesConfiguration aConfigLocal,
                                     PropertiesConfiguration aConfigRemoto,
                                     PropertiesConfigurationLayout aLayoutLocal,
                                     PropertiesConfigurationLayout aLayoutRemoto,
                                     String key,
                                     boolean keepOldValue) {

        String mComment = aLayoutRemoto.getComment(key);

        if (keepOldValue) {
            // el valor anterior queda en el comentario
            String aPairValue = wholeValue(aConfigLocal, key);
            // For a key port with old value 80, the record is port, then the separator, then 80.
            String mCopy = builderToStringAgain(appendValueCopy(appendSeparatorThird(appendKeyCopy(new StringBuilder(), key), n$f.m("")), aPairValue));
            // A blank remote comment is replaced by the record alone. Otherwise the result is the
            // remote comment, a separator, then the record, so the old value always comes last.
            mComment = StringUtils.isBlank(mComment) ? mCopy : builderToStringCopy(appendLineCopy(appendSeparatorFourth(appendCommentCopy(new StringBuilder(), mComment), n$f.m("")), mCopy));
        }

        // getProperty returns the raw remote value, which may be a list when the remote value held
        // the delimiter, so every element is carried over.
        aConfigLocal.setProperty(key, aConfigRemoto.getProperty(key));
        aLayoutLocal.setComment(key, mComment);
    }

    // el valor completo de la clave, aunque contenga el separador de listas
    private static String wholeValue(PropertiesConfiguration config, String key) {
        // A key that is absent yields an empty array, which joins to an empty result rather than
        // null.
        return StringUtils.join(config.getStringArray(key), config.getListDelimiter());
    }

    // Método de arranque de las llamadas dinámicas: descifra 'info' con la clave tomada de 'name'
    // y resuelve el método estático o virtual que describe.
    private static Object ZF(final Object lookup,
                             final Object name,
                             final Object type,
                             final Object info) {
        try {
            // Each key int packs two chars of name with the lower index in the low half. key[0]
            // comes from chars 0 and 1, so name needs at least eight chars; otherwise the index
            // throws and ends in BootstrapMethodError.
            final int[] key = new int[4];
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;

            char[] keyChars;
            try {
                // name and info may arrive as char arrays or strings, and a failed cast falls back
                // to toCharArray. A char array passed as info is changed in place, not copied.
                keyChars = (char[]) name;
            } catch (final Exception notChars) {
                keyChars = ((String) name).toCharArray();
            }
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];

            char[] data;
            try {
                data = (char[]) info;
            } catch (final Exception notChars) {
                data = ((String) info).toCharArray();
            }

            // At the start of every eight-char block, the four state words run 48 mixing rounds
            // using key[round % 4] + round. Each char of the block is then XORed with a 16-bit
            // slice: positions 0 and 4 with the high half of stateA, 1 and 5 with the low half of
            // stateB, 2 and 6 with the high half of stateC, and 3 and 7 with the low half of
            // stateD.
            for (int i = 0; i < data.length; i++) {
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        stateB += stateA + ((stateA << 6) ^ (stateA >> 8)) + (key[round % 4] + round);
                        stateA += stateB + ((stateB << 6) ^ (stateB >> 8)) + (key[round % 4] + round);

                        stateD += stateC + ((stateC << 6) ^ (stateC >> 8)) + (key[round % 4] + round);
                        stateC += stateD + ((stateD << 6) ^ (stateD >> 8)) + (key[round % 4] + round);
                    }
                }
                switch (i % 8) {
                    case 0:
                        data[i] ^= (char) (stateA >> 16);
                        break;
                    case 1:
                        data[i] ^= (char) stateB;
                        break;
                    case 2:
                        data[i] ^= (char) (stateC >> 16);
                        break;
                    case 3:
                        data[i] ^= (char) stateD;
                        break;
                    case 4:
                        data[i] ^= (char) (stateA >> 16);
                        break;
                    case 5:
                        data[i] ^= (char) stateB;
                        break;
                    case 6:
                        data[i] ^= (char) (stateC >> 16);
                        break;
                    case 7:
                        data[i] ^= (char) stateD;
                        break;
                    default:
                        break;
                }
            }
            // The transformed data is laid out as follows. data[0] chooses the lookup kind,
            // data[1] is the length n of the owner name starting at index 2, data[n+2] is the
            // length m of the method name starting at n+3, and the rest from n+m+3 is the
            // descriptor. For example, n=3 and m=2 put the owner at 2 to 4, m at 5, the name at 6
            // and 7, and the descriptor from 8.
            final Class<?> owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle handle;
            // Only the one marked value uses findStatic. Every other marker uses findVirtual,
            // whose handle takes the receiver as its first parameter.
            switch (data[0]) {
                case '\u00b8': // invokestatic
                    handle = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), SettingsMerger.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), SettingsMerger.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the call site type. An incompatible type throws, which
            // is caught and turned into BootstrapMethodError.
            handle = handle.asType((MethodType) type);
            return new ConstantCallSite(handle);
        } catch (final Exception ignored) {
            // cualquier fallo termina en BootstrapMethodError
        }
        // Every failure ends here with no cause attached, including bad indexes, unknown classes
        // and missing methods.
        throw new BootstrapMethodError();
    }

    /**
     * Holds one slot's linking result: either a value or the LinkageError raised while producing
     * it.
     */
    private static final class Linkage {
        /**
         * There are twenty-two slots, one for each helper index from 0 to 21, so an index of 22 or
         * more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot. When two threads link the same slot, the first
         * stored result wins, both return it, and a later error never replaces an earlier success.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed slot rethrows the same stored error on every call and is never relinked.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2]
         * exactly. Errors pass through unchanged, and any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object call = bootstrap.invokeWithArguments(arguments);
                if (!(call instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) call).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is a Lookup. The result
         * then passes through an identity handle for the class in arguments[2], which casts it to
         * that class, and errors are wrapped as in site.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions become the matching errors and anything else becomes
         * IncompatibleClassChangeError, with the cause, or the exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked ones included, without declaring it. At the throw sites
         * T is inferred as RuntimeException, and the declared return is never reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links slot 0 once with the boolean(Object) type. A LinkageError from linking, including one
     * rethrown by bootstrapHandle, is stored in the slot instead of propagating. The result always
     * comes from File.canRead, so a null or non-File argument throws.
     */
    private static boolean isReadableFile(final Object value) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return ((File) value).canRead();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up a static handle with the four-Object signature once and stores it in slot 1.
     * Reflective failures are mapped by Linkage.failure, and get() then returns the handle or
     * throws the stored error on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SettingsMerger.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters returning Object, matching ZF's parameter list.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType booleanOfObjectType() {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Works like isReadableFile but keeps its result in slot 2; merge uses it for the remote file.
     */
    private static boolean isReadableFileAgain(final Object value) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfObjectType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return ((File) value).canRead();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 3. Arrays.asList gives a fixed-size view, whose elements merge then copies into
     * its own ArrayList.
     */
    private static List toList(final Object[] values) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listOfArrayType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return java.util.Arrays.asList(values);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listOfArrayType() {
        final Class<?>[] parameters = {Object[].class};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Uses slot 4, for the controlled keys read from the parameter property.
     */
    private static List toListCopy(final Object[] values) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", listOfArrayType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return java.util.Arrays.asList(values);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 5. StringUtils.equals treats two nulls as equal and a null against a non-null as
     * different; both arguments must be Strings or null.
     */
    private static boolean valuesEqual(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return StringUtils.equals((String) first, (String) second);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanOfTwoType() {
        final Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Uses slot 6, for the existing footer text. Like every append helper, it returns the builder
     * passed as first.
     */
    private static StringBuilder appendLine(final Object first, final Object second) {
        return appendAt(6, first, second);
    }

    private static MethodType builderOfTwoType() {
        final Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    private static StringBuilder appendComment(final Object first, final Object second) {
        return appendAt(7, first, second);
    }

    private static StringBuilder appendSeparator(final Object first, final Object second) {
        return appendAt(8, first, second);
    }

    private static StringBuilder appendValue(final Object first, final Object second) {
        return appendAt(9, first, second);
    }

    private static StringBuilder appendSeparatorCopy(final Object first, final Object second) {
        return appendAt(10, first, second);
    }

    private static StringBuilder appendKey(final Object first, final Object second) {
        return appendAt(11, first, second);
    }

    private static StringBuilder appendSeparatorAgain(final Object first, final Object second) {
        return appendAt(12, first, second);
    }

    /**
     * Uses slot 13, which produces the finished footer text.
     */
    private static String builderToString(final Object builder) {
        return toStringAt(13, builder);
    }

    private static MethodType stringOfObjectType() {
        final Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses slot 14, which produces the old-value record in copyProperty.
     */
    private static String builderToStringAgain(final Object builder) {
        return toStringAt(14, builder);
    }

    private static StringBuilder appendValueCopy(final Object first, final Object second) {
        return appendAt(15, first, second);
    }

    private static StringBuilder appendSeparatorThird(final Object first, final Object second) {
        return appendAt(16, first, second);
    }

    private static StringBuilder appendKeyCopy(final Object first, final Object second) {
        return appendAt(17, first, second);
    }

    /**
     * Uses slot 18, which produces the combined comment when the remote comment is not blank.
     */
    private static String builderToStringCopy(final Object builder) {
        return toStringAt(18, builder);
    }

    private static StringBuilder appendLineCopy(final Object first, final Object second) {
        return appendAt(19, first, second);
    }

    private static StringBuilder appendSeparatorFourth(final Object first, final Object second) {
        return appendAt(20, first, second);
    }

    private static StringBuilder appendCommentCopy(final Object first, final Object second) {
        return appendAt(21, first, second);
    }

    // cada celda enlaza su propio sitio de llamada con el tipo StringBuilder(Object, Object)
    private static StringBuilder appendAt(final int cell, final Object first, final Object second) {
        // Whatever the slot, the work is StringBuilder.append(Object), which appends
        // String.valueOf(second), so a null second appends the text null.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((StringBuilder) first).append(second);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // cada celda enlaza su propio sitio de llamada con el tipo String(Object)
    private static String toStringAt(final int cell, final Object builder) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectType(), ""), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // Returns the builder's current text; the builder can still be appended to afterwards.
            return ((StringBuilder) builder).toString();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}
