/*
 * Serves one client connection on its own thread. It reads a single command line from the socket,
 * trims it, maps it to one of three actions (status, version, or an install that also gets the
 * socket), then closes the socket. Every I/O and library call goes through a small static helper.
 * Each helper first makes sure its own slot in the shared Linkage array is filled, then performs
 * the call directly and rethrows any failure unchanged. Ac turns a keyed char array into a method
 * handle inside a constant call site, and Linkage caches those call sites or their linking errors.
 * Streams are closed in nested blocks shaped like try-with-resources: output first, then input,
 * with close failures attached as suppressed exceptions.
 */
package es.zensavia.transport.updater.b;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per accepted socket. The thread ends after a single command, so each connection
 * carries exactly one request.
 */
public class CommandConnection extends Thread {
    /**
     * Owned by this thread. On the normal path it is closed at the end of run; on a failure path,
     * closing its streams also closes the socket, as java.net.Socket specifies.
     */
    private final Socket socket;
    private static final Logger LOG = LoggerFactory.getLogger(CommandConnection.class);
    private final CommandServerSettings settings;

    public CommandConnection(Socket socket, CommandServerSettings settings) {
        this.socket = socket;
        this.settings = settings;
        // Must happen before start(), or Thread throws IllegalThreadStateException. A daemon
        // thread does not keep the JVM alive while a client is still connected.
        this.setDaemon(true);
    }

    /**
     * Reads one line, dispatches it, then closes output before input. Any Exception is logged at
     * debug level and swallowed; an Error is not caught and ends the thread.
     */
    @Override
    public void run() {
        try {
            // Opened first so it is closed last, in reverse order of opening, as
            // try-with-resources would do.
            InputStream input = CommandConnection.getInputStream(this.socket);
            // Holds the primary failure from the inner body, so that an error while closing input
            // is attached to it instead of replacing it.
            Throwable throwable = null;
            try {
                try {
                    OutputStream output = CommandConnection.getOutputStream(this.socket);
                    // Plays the same role as throwable, but for failures that happen while output
                    // is open.
                    Throwable throwable2 = null;
                    try {
                        try {
                            InputStreamReader isr = new InputStreamReader(input, StandardCharsets.UTF_8);
                            // The 8192-char buffer matches the loop cap below, so one fill of the
                            // reader can usually cover a whole command.
                            BufferedReader br = new BufferedReader(isr, 8192);
                            StringBuilder inputBuffer = new StringBuilder();
                            int ch;
                            // Read a single command line, stopping at end of stream, CR or LF
                            for (int i = 0; i < 8192 && (ch = CommandConnection.read(br)) != -1 && ch != 13 && ch != 10; ++i) {
                                // The loop stops at 8192 chars, at end of stream (-1), at CR (13)
                                // or at LF (10). For "status\r\n" the builder gets "status" and
                                // the LF stays unread. A line with no terminator is cut at 8192
                                // chars.
                                CommandConnection.append(inputBuffer, (char) ch);
                            }
                            String raw = CommandConnection.toText(inputBuffer);
                            // trim drops leading and trailing chars up to U+0020, so " abc\t"
                            // becomes "abc". An empty or all-blank line becomes "" and matches no
                            // command.
                            String line = CommandConnection.normalize(raw);
                            LOG.debug(a$b.L(""), line);
                            // Autoflush is off. The charset name comes from a$b.L and is passed as
                            // given.
                            PrintStream out = new PrintStream(output, false, a$b.L(""));
                            // -1 means no command matched. That case writes nothing, but the
                            // socket is still closed below.
                            int command = -1;
                            // The match is two-stage, as in a Java switch on strings. The hash
                            // only picks a candidate and equals confirms it, so a line that shares
                            // a hash with a command but differs in text still leaves command at
                            // -1.
                            switch (CommandConnection.commandHash(line)) {
                                case -2078018607: {
                                    if (CommandConnection.matchesOne(line, a$b.L(""))) {
                                        // The case order does not follow the command numbers. This
                                        // first hash branch yields 1 (version), the second 2
                                        // (upload) and the third 0 (status).
                                        command = 1;
                                    }
                                    break;
                                }
                                case -838846263: {
                                    if (CommandConnection.matchesTwo(line, a$b.L(""))) {
                                        command = 2;
                                    }
                                    break;
                                }
                                case 351608024: {
                                    if (CommandConnection.matchesThree(line, a$b.L(""))) {
                                        command = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            switch (command) {
                                case 0: {
                                    CommandConnection.writeStatus(out);
                                    break;
                                }
                                case 1: {
                                    CommandConnection.writeVersion(out);
                                    break;
                                }
                                case 2: {
                                    // The only branch that gets the raw socket as well as the
                                    // writer, so Main.install can work on the same connection.
                                    CommandConnection.handleUpload(out, this.socket);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Reached only when the dispatch finished without throwing. On a
                            // throw, the socket is closed through its streams in the catch blocks
                            // below.
                            CommandConnection.closeSocket(this.socket);
                        }
                        catch (Throwable t) {
                            // Recording the failure before rethrowing lets the outer handler tell
                            // a failing body apart from a clean one.
                            throwable2 = t;
                            throw t;
                        }
                    }
                    catch (Throwable t) {
                        if (output != null) {
                            if (throwable2 != null) {
                                try {
                                    // When the body already failed, a close error on output must
                                    // not hide the original. It is added as suppressed on
                                    // throwable2.
                                    CommandConnection.closeOutputAfterError(output);
                                }
                                catch (Throwable suppressed) {
                                    CommandConnection.addSuppressed(throwable2, suppressed);
                                }
                            } else {
                                CommandConnection.closeOutput(output);
                            }
                        }
                        throw t;
                    }
                    if (output != null) {
                        // This is the success path: the body finished, so output is closed with
                        // nothing to suppress.
                        CommandConnection.closeOutputNormally(output);
                    }
                }
                catch (Throwable t) {
                    // Any failure from the output block, including a close error, becomes the
                    // primary failure for the input cleanup below.
                    throwable = t;
                    throw t;
                }
            }
            catch (Throwable t) {
                if (input != null) {
                    if (throwable != null) {
                        try {
                            // The input counterpart of the output cleanup: a close error is
                            // attached to throwable instead of replacing it.
                            CommandConnection.closeInputAfterError(input);
                        }
                        catch (Throwable suppressed) {
                            CommandConnection.addSuppressedInput(throwable, suppressed);
                        }
                    } else {
                        CommandConnection.closeInput(input);
                    }
                }
                throw t;
            }
            if (input != null) {
                // The success path for input, run after output has already been closed.
                CommandConnection.closeInputNormally(input);
            }
        }
        catch (Exception e) {
            // Connection errors such as a client disconnect end up here and are logged only at
            // debug level, so the server thread that accepted the socket is unaffected.
            LOG.debug(a$b.L(""), e);
        }
    }

    // Bootstrap for the call sites below: the site name is the key, the extra argument holds
    // the encoded owner class, member name and descriptor.
    private static Object Ac(Object lookup, Object name, Object type, Object encoded) {
        // Ac gets its result in three steps. It derives a key stream from the name, XORs the
        // encoded chars in place, and splits the result into owner class, member name and
        // descriptor to look up a handle.
        MethodHandle target;
        try {
            // The key must have at least 8 chars. A shorter one throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into
            // BootstrapMethodError.
            char[] key = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] seed = new int[4];
            // Pairs of key chars are packed with the second char in the high half. Key chars 0x61
            // and 0x62 give seed[0] = 0x00620061.
            seed[0] = key[1] << 16 | key[0];
            seed[1] = key[3] << 16 | key[2];
            seed[2] = key[5] << 16 | key[4];
            seed[3] = key[7] << 16 | key[6];
            // A char[] argument is used as is and overwritten by the XOR below. A String is copied
            // first by toCharArray.
            char[] data = encoded instanceof char[] ? (char[]) encoded : ((String) encoded).toCharArray();
            int length = data.length;
            // All four states start at zero on every call, so the same key and data always give
            // the same output.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;

            for (int i = 0; i < length; ++i) {
                // Refresh the key stream every eight characters
                if (i % 8 == 0) {
                    // Every block of 8 chars runs 48 more mixing rounds on top of the state left
                    // by the previous block. Each block's stream therefore depends on all the
                    // blocks before it. int overflow wraps silently, and >> is the arithmetic
                    // shift.
                    for (int round = 0; round <= 47; ++round) {
                        int index = round % 4;
                        state1 += state0 + (state0 << 6 ^ state0 >> 8) + (seed[index] + round);
                        state0 += state1 + (state1 << 6 ^ state1 >> 8) + (seed[index] + round);
                        state3 += state2 + (state2 << 6 ^ state2 >> 8) + (seed[index] + round);
                        state2 += state3 + (state3 << 6 ^ state3 >> 8) + (seed[index] + round);
                    }
                }

                // Even positions take the high 16 bits of state0 or state2; odd positions take the
                // low 16 bits of state1 or state3 through the char cast. Within one block,
                // positions i and i+4 are XORed with the same value.
                switch (i % 8) {
                    case 0:
                        data[i] = (char)(data[i] ^ state0 >> 16);
                        break;
                    case 1:
                        data[i] = (char)(data[i] ^ state1);
                        break;
                    case 2:
                        data[i] = (char)(data[i] ^ state2 >> 16);
                        break;
                    case 3:
                        data[i] = (char)(data[i] ^ state3);
                        break;
                    case 4:
                        data[i] = (char)(data[i] ^ state0 >> 16);
                        break;
                    case 5:
                        data[i] = (char)(data[i] ^ state1);
                        break;
                    case 6:
                        data[i] = (char)(data[i] ^ state2 >> 16);
                        break;
                    case 7:
                        data[i] = (char)(data[i] ^ state3);
                        break;
                    default:
                        break;
                }
            }

            // The layout after XOR is as follows. data[0] is the kind and data[1] is the owner
            // name length n, with the owner at 2..n+1. data[n+2] is the member name length m, with
            // the name at n+3..n+m+2, and the descriptor is the rest. With n=5 and m=3, the name
            // spans 8..10 and the descriptor starts at 11.
            Class<?> owner = Class.forName(new String(data, 2, data[1]));
            // 0xB8 marks a static method, anything else a virtual one
            switch(data[0]) {
                case '¸':
                    // The descriptor's types are resolved with this class's loader, so they must
                    // be visible to it.
                    target = ((MethodHandles.Lookup)lookup).findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CommandConnection.class.getClassLoader()));
                    break;
                default:
                    // A virtual handle takes the receiver as its first parameter, so the call-site
                    // type must also list the receiver first.
                    target = ((MethodHandles.Lookup)lookup).findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), CommandConnection.class.getClassLoader()));
            }

            // Adapts the handle to the exact call-site type, for example an Object receiver to the
            // owner class. A mismatch throws WrongMethodTypeException, which the catch turns into
            // BootstrapMethodError.
            target = target.asType((MethodType)type);
        } catch (Exception e) {
            // All failures end up as one BootstrapMethodError with no cause: a short key, bad
            // lengths, a missing class or member, or a type mismatch.
            throw new BootstrapMethodError();
        }
        // A constant call site keeps this target for good; it is never relinked.
        return new ConstantCallSite(target);
    }

    /**
     * Slot 0. The socket's input stream is fetched directly, and pass rethrows an IOException
     * without a throws clause or wrapping.
     */
    private static InputStream getInputStream(Object socket) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(0, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", inputStreamType(), ""), null);
            } catch (LinkageError error) {
                // A LinkageError from linking is stored in the slot rather than thrown here, so
                // the stream call below still runs.
                linked = CommandConnection.Linkage.keep(0, null, error);
            }
        }

        try {
            return ((Socket) socket).getInputStream();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with Ac's four-Object shape. Every
     * other helper's first call needs it.
     */
    private static MethodHandle bootstrapHandle() {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(1, MethodHandles.lookup().findStatic(CommandConnection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before caching, so
                // get throws an Error rather than a checked exception.
                linked = CommandConnection.Linkage.keep(1, null, CommandConnection.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(1, null, error);
            }
        }

        // Throws the cached error on every later call, not just the first one.
        return (MethodHandle)linked.get();
    }

    /**
     * The shape matches Ac: four Object parameters and an Object result.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Linkage.site requires the call-site target to have exactly this type: one Object in,
     * InputStream out.
     */
    private static MethodType inputStreamType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Slot 2, the output-stream counterpart of getInputStream.
     */
    private static OutputStream getOutputStream(Object socket) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(2, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", outputStreamType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(2, null, error);
            }
        }

        try {
            return ((Socket) socket).getOutputStream();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    private static MethodType outputStreamType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(OutputStream.class, parameters);
    }

    /**
     * Slot 3. Returns one UTF-16 unit as an int, or -1 at end of stream, which ends the read loop
     * in run.
     */
    private static int read(Object reader) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(3, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(3, null, error);
            }
        }

        try {
            return ((BufferedReader) reader).read();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Shared by read and commandHash, since both take one Object and return int.
     */
    private static MethodType intType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Slot 4. Returns the same builder, which run ignores.
     */
    private static StringBuilder append(Object builder, char value) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(4, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(4, null, error);
            }
        }

        try {
            return ((StringBuilder) builder).append(value);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] parameters = new Class[]{Object.class, Character.TYPE};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Slot 5. A null argument causes a NullPointerException, which pass rethrows unchanged.
     */
    private static String normalize(Object text) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(5, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(5, null, error);
            }
        }

        try {
            return ((String) text).trim();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Shared by normalize and toText: one Object in, String out.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 6. Copies the collected chars into a new String.
     */
    private static String toText(Object builder) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(6, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(6, null, error);
            }
        }

        try {
            return ((StringBuilder) builder).toString();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7. Uses String.hashCode, so "a" gives 97. The result must equal the case labels in run
     * for a command to be considered at all.
     */
    private static int commandHash(Object command) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(7, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(7, null, error);
            }
        }

        try {
            return ((String) command).hashCode();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8. equals takes an Object, so a non-String expected value simply gives false.
     */
    private static boolean matchesOne(Object command, Object expected) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(8, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(8, null, error);
            }
        }

        try {
            return ((String) command).equals(expected);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the three match helpers: two Objects in, boolean out.
     */
    private static MethodType booleanType() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Slot 9, the same equality test as matchesOne, used for the upload branch.
     */
    private static boolean matchesTwo(Object command, Object expected) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(9, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(9, null, error);
            }
        }

        try {
            return ((String) command).equals(expected);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10, the same equality test, used for the status branch.
     */
    private static boolean matchesThree(Object command, Object expected) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(10, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(10, null, error);
            }
        }

        try {
            return ((String) command).equals(expected);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11. Main.printStatus writes to the PrintStream built in run, not to the raw stream.
     */
    private static void writeStatus(Object out) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(11, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(11, null, error);
            }
        }

        try {
            es.zensavia.transport.updater.Main.printStatus((PrintStream) out);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * One Object in, no result. Used by the single-argument void helpers.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = new Class[]{Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 12. Main.printVersion writes to the same PrintStream.
     */
    private static void writeVersion(Object out) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(12, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(12, null, error);
            }
        }

        try {
            es.zensavia.transport.updater.Main.printVersion((PrintStream) out);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13. Main.install gets both the writer and the socket.
     */
    private static void handleUpload(Object out, Object socket) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(13, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(13, null, error);
            }
        }

        try {
            es.zensavia.transport.updater.Main.install((PrintStream) out, (Socket) socket);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Two Objects in, no result. Used by handleUpload and the two addSuppressed helpers.
     */
    private static MethodType voidPairType() {
        Class<?>[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 14. Closing the socket also closes both of its streams.
     */
    private static void closeSocket(Object socket) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(14, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(14, null, error);
            }
        }

        try {
            ((Socket) socket).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15. Used only while output is being cleaned up after a failure.
     */
    private static void closeOutputAfterError(Object output) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(15, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(15, null, error);
            }
        }

        try {
            ((OutputStream) output).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16. Throwable.addSuppressed rejects null and self-suppression. Either case is rethrown
     * by pass.
     */
    private static void addSuppressed(Object primary, Object suppressed) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(16, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(16, null, error);
            }
        }

        try {
            ((Throwable) primary).addSuppressed((Throwable) suppressed);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17. Closes output with no primary failure to attach to.
     */
    private static void closeOutput(Object output) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(17, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(17, null, error);
            }
        }

        try {
            ((OutputStream) output).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18. Closes output on the success path of run.
     */
    private static void closeOutputNormally(Object output) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(18, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(18, null, error);
            }
        }

        try {
            ((OutputStream) output).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19. Used only while input is being cleaned up after a failure.
     */
    private static void closeInputAfterError(Object input) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(19, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(19, null, error);
            }
        }

        try {
            ((InputStream) input).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20. The input-side counterpart of addSuppressed.
     */
    private static void addSuppressedInput(Object primary, Object suppressed) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(20, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(20, null, error);
            }
        }

        try {
            ((Throwable) primary).addSuppressed((Throwable) suppressed);
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21. Closes input with no primary failure to attach to.
     */
    private static void closeInput(Object input) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(21, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(21, null, error);
            }
        }

        try {
            ((InputStream) input).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22, the last index of the 23-cell array.
     */
    private static void closeInputNormally(Object input) {
        CommandConnection.Linkage linked = CommandConnection.Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CommandConnection.Linkage.keep(22, CommandConnection.Linkage.site(CommandConnection.bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            } catch (LinkageError error) {
                linked = CommandConnection.Linkage.keep(22, null, error);
            }
        }

        try {
            ((InputStream) input).close();
        } catch (Throwable thrown) {
            throw CommandConnection.Linkage.pass(thrown);
        }
    }

    // Lazily linked call site or handle, cached per slot; a linkage failure is cached and rethrown.
    private static final class Linkage {
        /**
         * The 23 slots are indexed 0 to 22, one fixed index per helper. The atomic array makes an
         * entry written by one connection thread visible to the others.
         */
        static final AtomicReferenceArray<CommandConnection.Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot. The returned entry is whichever one won,
         * so when two threads race, both see the first entry stored, even if theirs differed.
         */
        static CommandConnection.Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CommandConnection.Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * An entry holds either a value or an error. The error is rethrown as the same instance
         * every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested type. The result must be a CallSite whose target type
         * equals it exactly, otherwise a ClassCastException or WrongMethodTypeException is raised.
         * Errors pass through as they are; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take a Lookup first and have at least two parameters. The result is
         * passed through identity on the class in arguments[2], so a value of the wrong type fails
         * with a ClassCastException, wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to its linkage counterpart: access to IllegalAccessError,
         * missing method to NoSuchMethodError, missing field to NoSuchFieldError, anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error has no cause yet, so initCause succeeds. It records the original
                // cause, or the exception itself when there is none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The cast to T is erased, so the original throwable, checked or not, is rethrown
         * unchanged. The RuntimeException return type only lets callers write throw pass(x); the
         * method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
