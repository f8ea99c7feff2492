/*
 * Restarts the application as one update step. It first looks up a start script for the request
 * and fails the step if none is found. For a service install it calls ServiceControl.stopService,
 * pauses for the request's restart wait, then calls ServiceControl.startService. Otherwise it
 * waits about ten seconds and launches the script through Runtime.exec, using a command template
 * chosen by operating system. Most calls go through private wrappers that link a call site on
 * first use and record the outcome in their own slot of the shared Linkage.cells array, then make
 * the call directly.
 */
package es.zensavia.transport.updater.c;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import es.zensavia.transport.updater.StepException;
import es.zensavia.transport.updater.UpdateStep;
import es.zensavia.transport.updater.a.UpdateInfo;
import es.zensavia.transport.updater.util.ApplicationFiles;
import es.zensavia.transport.updater.util.StepUtils;

public class RestartAction implements UpdateStep {

    private static final Logger log = LoggerFactory.getLogger(RestartAction.class);

    /**
     * Number of one-second sleeps before the script is launched in execute(String), so 10 gives a
     * delay of about ten seconds. The field is static and not final, so every instance shares one
     * value.
     */
    private static long attempts = 10;

    /**
     * Returns true only when the service was cycled or the script process was started. A missing
     * script, or an IOException from the file lookups or the launch, ends in a StepException
     * rather than a false result.
     */
    @Override
    public final boolean execute(final UpdateInfo request) {
        try {
            String wrapper = ApplicationFiles.findStartScript(request);
            if (StringUtils.isBlank(wrapper)) {
                // The message is the prefix, then the script value, then the suffix, built by
                // appendValue and appendLiteral and turned into a String by asText. A null script
                // is appended as the text "null" by StringBuilder.
                throw new StepException(this, asText(appendLiteral(appendValue(new StringBuilder(n$f.m("")), wrapper), n$f.m(""))));
            } else {
                // This is set before either branch, so the request is marked restarted even when
                // the service calls throw or the launch later returns false.
                request.setRestarted(true);
                if (request.isService()) {
                    // The stop call, the pause and the start call must run in this order, because
                    // the pause is the only gap between the stop and the start.
                    beginRestart();
                    StepUtils.pause(request.getRestartWait());
                    endRestart();
                    return true;
                } else {
                    // The restart path is looked up only to be logged. Any Exception is logged at
                    // debug and swallowed, so a failure here never blocks the launch.
                    try {
                        log.debug(n$f.m(""));
                        String confirmFile = ApplicationFiles.getRestartPath(request);
                        log.debug(n$f.m(""), confirmFile);
                    } catch (Exception ex) {
                        log.debug(n$f.m(""), ex);
                    }
                    // The step's result is the launch outcome: false when interrupted or on an
                    // unsupported OS, true once a process has started.
                    return execute(wrapper);
                }
            }
        } catch (IOException ex) {
            throw new StepException(this, ex);
        }
    }

    private boolean execute(final String wrapper) {
        try {
            // The loop runs attempts times, sleeping 1000 ms per pass before the log call, so the
            // default of 10 waits about 10 s before the script runs.
            for (int i = 0; i < attempts; ++i) {
                sleep(1000L);
                log.debug(n$f.m(""), boxIndex(i));
            }
        } catch (InterruptedException ex) {
            // An interrupt during the wait skips the launch entirely and reports failure instead
            // of throwing.
            log.error(n$f.m(""), ex);
            return false;
        }
        try {
            log.debug(n$f.m(""), wrapper);
            // Only Windows and Linux have a template. On any other OS nothing is run and false is
            // returned.
            if (SystemUtils.IS_OS_WINDOWS) {
                // MessageFormat substitutes the script as argument 0. Runtime.exec(String) then
                // splits the result on whitespace, so the template decides how a path containing
                // spaces is tokenized.
                String command = format(n$f.m(""), new Object[] { wrapper });
                runCommand(runtime(), command);
            } else if (SystemUtils.IS_OS_LINUX) {
                String command = format2(n$f.m(""), new Object[] { wrapper });
                runCommand2(runtime2(), command);
            } else {
                return false;
            }

            // The process is not waited for. Success means only that exec returned without
            // throwing.
            return true;
        } catch (IOException ex) {
            throw new StepException(this, ex);
        }
    }

    // Bootstrap for the dynamic call sites: decodes the target class, member name and descriptor.
    private static Object PP(Object lookup, Object key, Object type, Object encoded) {
        // The four state words start at zero and carry over between blocks, so each 8-char block
        // is XORed with a different key stream. Any failure, including a key shorter than eight
        // chars, becomes a BootstrapMethodError with no cause.
        try {
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            int[] keyWords = new int[4];
            char[] keyChars = key instanceof char[] ? (char[]) key : ((String) key).toCharArray();
            // Each key word packs two chars, the odd-indexed one in the upper 16 bits. For
            // example, chars 0 and 1 form word 0.
            keyWords[0] = keyChars[1] << 16 | keyChars[0];
            keyWords[1] = keyChars[3] << 16 | keyChars[2];
            keyWords[2] = keyChars[5] << 16 | keyChars[4];
            keyWords[3] = keyChars[7] << 16 | keyChars[6];
            char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = data.length;
            for (int index = 0; index < length; index++) {
                if (index % 8 == 0) {
                    // At the start of every 8-char block, 48 rounds mix the four states, each
                    // round using key word round % 4 plus the round number.
                    for (int round = 0; round <= 47; round++) {
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (keyWords[round % 4] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (keyWords[round % 4] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (keyWords[round % 4] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (keyWords[round % 4] + round);
                    }
                }
                // Positions 0 and 4 use the upper half of state0, and 2 and 6 the upper half of
                // state2. Positions 1, 3, 5 and 7 use the low 16 bits of state1 or state3, since
                // the cast to char keeps only those bits.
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
            // Layout after the XOR: data[0] is the kind flag, data[1] is the owner length L, and
            // the owner name occupies chars 2 to L+1. data[L+2] is the member-name length M, the
            // name follows at L+3, and the descriptor runs from L+M+3 to the end.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            String name = new String(data, data[1] + 3, data[data[1] + 2]);
            // Worked example with L = 16 and M = 4: the owner is chars 2..17, data[18] is 4, the
            // name is chars 19..22, and the descriptor starts at 23.
            int descriptorStart = data[1] + data[data[1] + 2] + 3;
            // The descriptor's class names are resolved with this class's loader, so the types
            // must be visible from it.
            MethodType methodType = MethodType.fromMethodDescriptorString(
                    new String(data, descriptorStart, data.length - descriptorStart),
                    RestartAction.class.getClassLoader());
            MethodHandle handle;
            // 0xB8 marks a static target, anything else a virtual one
            if (data[0] == '\u00b8') {
                handle = ((MethodHandles.Lookup) lookup).findStatic(owner, name, methodType);
            } else {
                handle = ((MethodHandles.Lookup) lookup).findVirtual(owner, name, methodType);
            }
            // asType adapts the found handle to the call-site type requested by the caller.
            // Linkage.site later checks that exact type.
            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception ex) {
            throw new BootstrapMethodError();
        }
    }

    /**
     * Uses slot 0. On the first call it builds a call site of type (Object)String from
     * bootstrapHandle, or keeps the LinkageError raised while building it. The result comes from
     * calling toString on the builder, and any throwable is rethrown unchecked through
     * Linkage.pass.
     */
    private String asText(Object arg0) {
        Linkage linkage = Linkage.cells.get(0);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , toStringType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(0, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(0, null, ex);
            }
        }
        try {
            return ((StringBuilder) arg0).toString();
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Uses slot 1. It looks up a static handle on this class with the four-Object bootstrap type.
     * A reflective failure is stored as its LinkageError equivalent, and linkage.get() rethrows a
     * stored error on this call and every later one.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = MethodHandles.lookup().findStatic(RestartAction.class, "", bootstrapType());
                linkage = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The signature of a bootstrap: lookup, name, type and one extra argument, all typed as
     * Object, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] {
                Object.class,
                Object.class,
                Object.class,
                Object.class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType toStringType() {
        Class<?>[] params = new Class<?>[] {
                Object.class
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Uses slot 2 with the (Object,Object)StringBuilder type. It appends arg1 to the builder and
     * returns that same builder, so calls can nest as in execute.
     */
    private StringBuilder appendLiteral(Object arg0, Object arg1) {
        Linkage linkage = Linkage.cells.get(2);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , appendType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(2, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(2, null, ex);
            }
        }
        try {
            return ((StringBuilder) arg0).append(arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType appendType() {
        Class<?>[] params = new Class<?>[] {
                Object.class,
                Object.class
        };
        return MethodType.methodType(StringBuilder.class, params);
    }

    /**
     * Uses slot 3, otherwise the same as appendLiteral: it appends to and returns the builder
     * passed as arg0.
     */
    private StringBuilder appendValue(Object arg0, Object arg1) {
        Linkage linkage = Linkage.cells.get(3);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , appendType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(3, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(3, null, ex);
            }
        }
        try {
            return ((StringBuilder) arg0).append(arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Uses slot 4 with the ()void type. It calls ServiceControl.stopService, and anything thrown
     * propagates unchecked out of execute.
     */
    private void beginRestart() {
        Linkage linkage = Linkage.cells.get(4);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , voidType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(4, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(4, null, ex);
            }
        }
        try {
            ServiceControl.stopService();
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType voidType() {
        Class<?>[] params = new Class<?>[] {
        };
        return MethodType.methodType(void.class, params);
    }

    /**
     * Uses slot 5 with the ()void type and calls ServiceControl.startService. It runs only after
     * the pause that follows beginRestart.
     */
    private void endRestart() {
        Linkage linkage = Linkage.cells.get(5);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , voidType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(5, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(5, null, ex);
            }
        }
        try {
            ServiceControl.startService();
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Uses slot 6 with the (long)void type. The catch also sees the InterruptedException from
     * Thread.sleep and rethrows it through Linkage.pass, so it still reaches the catch in
     * execute(String).
     */
    private void sleep(long arg0) throws InterruptedException {
        Linkage linkage = Linkage.cells.get(6);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "" , longVoidType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(6, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(6, null, ex);
            }
        }
        try {
            Thread.sleep(arg0);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType longVoidType() {
        Class<?>[] params = new Class<?>[] {
            long.class
        };
        return MethodType.methodType(void.class, params);
    }

    /**
     * Uses slot 7 with the (int)Integer type. It boxes the loop index for the debug log argument.
     */
    private Integer boxIndex(int arg0) {
        Linkage linkage = Linkage.cells.get(7);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intIntegerType(), "")).dynamicInvoker();
                linkage = Linkage.keep(7, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(7, null, ex);
            }
        }
        try {
            return Integer.valueOf(arg0);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType intIntegerType() {
        Class<?>[] params = new Class<?>[] {
            int.class
        };
        return MethodType.methodType(Integer.class, params);
    }

    /**
     * Uses slot 8 for the Windows command. MessageFormat treats single quotes in the template as
     * escapes and fills {0} from arg1.
     */
    private String format(Object arg0, Object[] arg1) {
        Linkage linkage = Linkage.cells.get(8);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), "")).dynamicInvoker();
                linkage = Linkage.keep(8, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(8, null, ex);
            }
        }
        try {
            return java.text.MessageFormat.format((String) arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType formatType() {
        Class<?>[] params = new Class<?>[] {
            Object.class,
            Object[].class
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Uses slot 9. It runs the Windows command. The throws IOException clause lets execute(String)
     * catch the exception that Linkage.pass rethrows unchecked.
     */
    private Process runCommand(Object arg0, Object arg1) throws IOException {
        Linkage linkage = Linkage.cells.get(9);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"" , execType() , "")) .dynamicInvoker();
                linkage = Linkage.keep(9, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(9, null, ex);
            }
        }
        try {
            return ((Runtime) arg0).exec((String) arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType execType() {
        Class<?>[] params = new Class<?>[] {
            Object.class,
            Object.class
        };
        return MethodType.methodType(Process.class, params);
    }

    /**
     * Uses slot 10 and returns the JVM's single Runtime instance.
     */
    private Runtime runtime() {
        Linkage linkage = Linkage.cells.get(10);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", runtimeType(), "")).dynamicInvoker();
                linkage = Linkage.keep(10, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(10, null, ex);
            }
        }
        try {
            return Runtime.getRuntime();
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static MethodType runtimeType() {
        Class<?>[] params = new Class<?>[] {
        };
        return MethodType.methodType(Runtime.class, params);
    }

    /**
     * Uses slot 11. It formats the Linux command exactly as format does, but keeps its linkage in
     * a separate slot.
     */
    private String format2(Object arg0, Object[] arg1) {
        Linkage linkage = Linkage.cells.get(11);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), "")).dynamicInvoker();
                linkage = Linkage.keep(11, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(11, null, ex);
            }
        }
        try {
            return java.text.MessageFormat.format((String) arg0, arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Uses slot 12. It runs the Linux command, and exec failures reach execute(String) as
     * IOException.
     */
    private Process runCommand2(Object arg0, Object arg1) throws IOException {
        Linkage linkage = Linkage.cells.get(12);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", execType(), "")).dynamicInvoker();
                linkage = Linkage.keep(12, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(12, null, ex);
            }
        }
        try {
            return ((Runtime) arg0).exec((String) arg1);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * Uses slot 13 and returns the JVM's Runtime for the Linux branch.
     */
    private Runtime runtime2() {
        Linkage linkage = Linkage.cells.get(13);
        MethodHandle target = null;
        if (linkage == null) {
            try {
                target = ((CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", runtimeType(), "")).dynamicInvoker();
                linkage = Linkage.keep(13, target, null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(13, null, ex);
            }
        }
        try {
            return Runtime.getRuntime();
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    /**
     * A per-slot record of one linking attempt: either a value or the LinkageError that replaced
     * it.
     */
    private static final class Linkage {
        /**
         * There are fourteen slots, indexed 0 to 13. Each wrapper in the outer class owns exactly
         * one slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(14);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first writer wins. The re-read
            // returns that winner, so racing threads all end up with the same Linkage.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            Linkage linkage = Linkage.cells.get(index);
            return linkage;
        }

        /**
         * A stored error is thrown again on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] must be the requested MethodType. Errors pass through unchanged, while
         * other throwables become a BootstrapMethodError with the original as its cause.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested type is rejected even
                // when the bootstrap succeeded.
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable initializationError) {
                throw new BootstrapMethodError(initializationError);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. The result
                // is then checked against the Class in arguments[2] by passing it through
                // MethodHandles.identity, which throws on a mismatch.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle handle = bootstrap;
                final Object out = handle.invokeWithArguments(arguments);
                final Object cast = MethodHandles.identity((Class<?>)arguments[2]).invoke(out);
                return cast;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable initializationError) {
                throw new BootstrapMethodError(initializationError);
            }
        }

        /**
         * This maps reflective exceptions to the matching LinkageError. For example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message. An existing
         * LinkageError cause is returned as is, and any other exception becomes an
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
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
            // The cause is set to the wrapped exception's own cause when it has one, otherwise to
            // the exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is thrown without being
         * declared. The RuntimeException return type only lets callers write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
            throw (T)ex;
        }
    }
}
