/*
 * Runs a daemon thread that opens a server socket through SecureServerSocketProvider on the
 * configured port and then accepts clients in a loop. Clients whose address is not loopback are
 * dropped; each other client goes to a new CommandConnection thread. The startup outcome goes
 * through Main.SERVER_STARTUP: one value is offered once the socket exists, or the exception
 * itself if setup or accepting fails. Every library call goes through a small static helper. The
 * helper first links a call site into a shared Linkage cell, then makes the call directly and
 * rethrows any throwable unchanged.
 */
package es.zensavia.transport.updater.b;

import es.zensavia.transport.updater.Main;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The accept loop lives in run(), so a caller must use start() to run it on its own thread rather
 * than the caller's.
 */
public class CommandServer extends Thread {
    private final static Logger logger = LoggerFactory.getLogger(CommandServer.class);
    /**
     * Set true on entry to run(); as a private field only this class can write it, and nothing
     * here sets it false, so the loop ends only through an exception.
     */
    private volatile boolean running = false;
    /**
     * Assigned inside run() once the provider has built the socket; null before that.
     */
    private ServerSocket serverSocket;
    /**
     * The constructor always overwrites this initializer with the port from the settings.
     */
    private int port = 8193;  // Default port
    private final CommandServerSettings settings;

    /**
     * settings must be non-null, because readPort casts it and calls getPort during construction.
     */
    public CommandServer(final CommandServerSettings settings) {
        // Daemon status has to be set before start(); as a daemon this listener does not keep the
        // JVM alive on its own.
        setDaemon(true);
        this.settings = settings;
        this.port = readPort(settings);
    }

    @Override
    public void run() {
        // Flag is raised before any setup, so it is already true even when socket creation fails
        // below.
        running = true;

        try {
            // boxPort turns the int into an Integer to fill the SLF4J placeholder.
            logger.debug(b$c.N(""), boxPort(port));

            // Setup server socket
            SecureServerSocketProvider factory = new SecureServerSocketProvider();
            // The port is handed to the provider before createServerSocket builds the socket from
            // that provider.
            configure(factory, port);
            serverSocket = createServerSocket(factory);

            // Offered only after the socket exists; a waiter on SERVER_STARTUP tells success from
            // failure because the failure paths offer the exception instead.
            Main.SERVER_STARTUP.offer(b$c.N(""));

            while (running) {
                // Blocks until a client connects; an IOException here leaves the loop through the
                // catch blocks below.
                java.net.Socket client = acceptClient(serverSocket);
                InetAddress address = getAddress(client);

                // Skip connections from addresses that are not accepted
                if (!isValid(address)) {
                    logger.error(b$c.N(""), address);
                    continue;
                }

                // Handle connection
                CommandConnection connectionHandler = new CommandConnection(client, settings);
                // startConnection casts the handler to Thread and starts it, so each client is
                // served on its own thread while this loop goes back to accept.
                startConnection(connectionHandler);
            }
        } catch (SocketException e) {
            logger.error(b$c.N(""), messageOf(e));
            // Offering the exception lets whoever waits on SERVER_STARTUP learn why the server
            // stopped or never started.
            Main.SERVER_STARTUP.offer(e);
        } catch (IOException e) {
            logger.error(b$c.N(""), e);
            Main.SERVER_STARTUP.offer(e);
        }
    }

    // Call sites linked lazily on first use, one cell per site
    private static final class Linkage {

        /**
         * Ten slots, one for each fixed cell number 0 to 9 used by the helpers below; a slot stays
         * null until its first link attempt.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

        final Object value;

        /**
         * Non-null when linking failed; get() throws it in place of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet fills only an empty slot and the slot is then read
         * back, so racing threads all end up sharing one Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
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
         * Calls the bootstrap with lookup, name, type and data, then demands a CallSite whose
         * target type equals arguments[2], the requested MethodType. Errors pass through as they
         * are; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... arguments) {
            try {
                final Object call = factory.invokeWithArguments(arguments);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Links a constant instead of a call site. The factory must take at least two parameters
         * with a Lookup first, and its result is passed through identity for the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle factory, Object... arguments) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their Error
         * counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // The new error carries the original cause if there is one, else the reflective
            // exception itself, so the detail survives.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Throws any throwable, checked ones included, without wrapping, because the cast to T is
         * erased at run time; the RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decodes the packed owner, method name and descriptor of a call site and binds it to a method handle
    private static Object IA(final Object lookup, final Object name, final Object type, final Object data) {
        char[] text = null;
        boolean seeded = false;
        // All four running sums start at zero on each call, so the same name and data always
        // decode to the same chars.
        int keySchedule = 0;
        int secondKeySchedule = 0;
        int feedbackDigest = 0;
        int cipherDigest = 0;
        char[] encoded = null;
        Exception failure = null;
        // seeded is set true at the top of the body, so the body runs once; any exception leaves
        // the loop and reaches the BootstrapMethodError at the end.
        while (!seeded) {
            try {
                seeded = true;
                final int[] cipher = new int[4];
                // name may be a char[] or a String; any other type fails the String cast and ends
                // in BootstrapMethodError.
                if (name instanceof char[]) {
                    text = (char[]) name;
                } else {
                    text = ((String) name).toCharArray();
                }
                // The first eight chars form four 32-bit key words with the odd char above the
                // even one, e.g. text[1] = 0x0002 and text[0] = 0x0001 give 0x00020001. A name
                // shorter than eight chars throws here.
                cipher[0] = text[1] << 16 | text[0];
                cipher[1] = text[3] << 16 | text[2];
                cipher[2] = text[5] << 16 | text[4];
                cipher[3] = text[7] << 16 | text[6];
                // A char[] argument is decoded in place, so the caller's array holds the decoded
                // chars afterwards.
                if (data instanceof char[]) {
                    encoded = (char[]) data;
                } else {
                    encoded = ((String) data).toCharArray();
                }
                final int cryptBasis = encoded.length;
                for (int index = 0; index < cryptBasis; index++) {
                    // At the start of every block of eight chars the sums run 48 more mixing
                    // rounds; they carry over from block to block, so each block gets its own
                    // keystream.
                    if (index % 8 == 0) {
                        // Round r adds cipher[r % 4] + r to each sum in turn, e.g. round 5 uses
                        // cipher[1] + 5.
                        for (int round = 0; round <= 47; round++) {
                            secondKeySchedule += keySchedule + (keySchedule << 6 ^ keySchedule >> 8) + (cipher[round % 4] + round);
                            keySchedule += secondKeySchedule + (secondKeySchedule << 6 ^ secondKeySchedule >> 8) + (cipher[round % 4] + round);
                            cipherDigest += feedbackDigest + (feedbackDigest << 6 ^ feedbackDigest >> 8) + (cipher[round % 4] + round);
                            feedbackDigest += cipherDigest + (cipherDigest << 6 ^ cipherDigest >> 8) + (cipher[round % 4] + round);
                        }
                    }
                    // Each char is XORed with 16 bits of one sum, the high half for positions 0,
                    // 2, 4 and 6 and the low half for 1, 3, 5 and 7; applying the same XOR twice
                    // gives back the input.
                    switch (index % 8) {
                        case 0: 
                            encoded[index] = (char) (encoded[index] ^ (keySchedule >> 16));
                            break;
                        case 1: 
                            encoded[index] = (char) (encoded[index] ^ secondKeySchedule);
                            break;
                        case 2: 
                            encoded[index] = (char) (encoded[index] ^ (feedbackDigest >> 16));
                            break;
                        case 3: 
                            encoded[index] = (char) (encoded[index] ^ cipherDigest);
                            break;
                        case 4: 
                            encoded[index] = (char) (encoded[index] ^ (keySchedule >> 16));
                            break;
                        case 5: 
                            encoded[index] = (char) (encoded[index] ^ secondKeySchedule);
                            break;
                        case 6: 
                            encoded[index] = (char) (encoded[index] ^ (feedbackDigest >> 16));
                            break;
                        case 7: 
                            encoded[index] = (char) (encoded[index] ^ cipherDigest);
                            break;
                    }
                }
                // Decoded layout: [0] picks the lookup kind, [1] is the class-name length n, the
                // class name fills 2 to n+1, [n+2] is the method-name length m, the method name
                // starts at n+3, and the descriptor fills the rest. For n = 5 and m = 3 the method
                // name spans 8 to 10 and the descriptor starts at 11.
                final Class<?> host = Class.forName(new String(encoded, 2, encoded[1]));
                final java.lang.invoke.MethodHandle factory;
                // 184 selects a static lookup; every other value looks up a virtual method on
                // host.
                switch (encoded[0]) {
                    case 184: 
                        // Classes in the descriptor resolve through this class's loader, so a type
                        // that loader cannot see makes the lookup fail.
                        factory = ((MethodHandles.Lookup) lookup).findStatic(host, new String(encoded, 3 + encoded[1], encoded[2 + encoded[1]]), MethodType.fromMethodDescriptorString(new String(encoded, 3 + encoded[1] + encoded[2 + encoded[1]], encoded.length - (3 + encoded[1] + encoded[2 + encoded[1]])), CommandServer.class.getClassLoader()));
                        break;
                    default: 
                        factory = ((MethodHandles.Lookup) lookup).findVirtual(host, new String(encoded, 3 + encoded[1], encoded[2 + encoded[1]]), MethodType.fromMethodDescriptorString(new String(encoded, 3 + encoded[1] + encoded[2 + encoded[1]], encoded.length - (3 + encoded[1] + encoded[2 + encoded[1]])), CommandServer.class.getClassLoader()));
                        break;
                }
                // asType adapts the handle to the declared site type, such as an Object receiver
                // to the real class; a conversion that is not possible throws and ends in
                // BootstrapMethodError.
                final java.lang.invoke.MethodHandle target = factory.asType((MethodType) type);
                // A ConstantCallSite never changes its target, which is what lets Linkage keep one
                // per cell.
                return new ConstantCallSite(target);
            } catch (Exception exception) {
                failure = exception;
            }
        }
        throw new BootstrapMethodError();
    }

    /**
     * Links cell 0 on first use and stores a link failure in the cell instead of throwing it, then
     * calls getPort directly on the settings cast to CommandServerSettings.
     */
    private static int readPort(final Object settings) {
        final int cell = 0;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((CommandServerSettings) settings).getPort();
        } catch (Throwable t) {
            // Whatever getPort throws leaves unchanged through Linkage.pass.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves this class's four-Object static bootstrap into cell 1 once. A reflective failure is
     * turned into a LinkageError by Linkage.failure and cached, so every later call rethrows that
     * same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        final int cell = 1;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(CommandServer.class, "", siteType0()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(cell, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        // get() throws a cached error; inside the other helpers that error is caught and stored in
        // their own cell instead.
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the bootstrap, IA: lookup, name, type and data, all as Object, returning Object.
     */
    private static MethodType siteType0() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    /**
     * getPort site: Object receiver in, int out.
     */
    private static MethodType siteType1() {
        return MethodType.methodType(int.class, Object.class);
    }

    /**
     * Cell 2; Integer.valueOf reuses cached boxes only from -128 to 127, so a port such as 8193
     * gets a fresh Integer.
     */
    private static Integer boxPort(final int value) {
        final int cell = 2;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return Integer.valueOf(value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Boxing shape, int in and Integer out.
     */
    private static MethodType siteType2() {
        return MethodType.methodType(Integer.class, int.class);
    }

    /**
     * Cell 3; factory must be a SecureServerSocketProvider, and the port is stored on it before
     * any socket exists.
     */
    private static void configure(final Object factory, final int port) {
        final int cell = 3;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            ((SecureServerSocketProvider) factory).setPort(port);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Receiver plus int argument, no result.
     */
    private static MethodType siteType3() {
        return MethodType.methodType(void.class, Object.class, int.class);
    }

    /**
     * Cell 4; an IOException from createServerSocket reaches run() unchanged through pass, which
     * is how run()'s catch blocks see setup failures.
     */
    private static ServerSocket createServerSocket(final Object factory) {
        final int cell = 4;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((SecureServerSocketProvider) factory).createServerSocket();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Object receiver in, ServerSocket out.
     */
    private static MethodType siteType4() {
        return MethodType.methodType(ServerSocket.class, Object.class);
    }

    private static boolean isValid(final Object address) {
        final int cell = 5;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((InetAddress) address).isLoopbackAddress();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType siteType5() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Cell 6; remote address of the accepted socket, the value tested by isValid.
     */
    private static InetAddress getAddress(final Object client) {
        final int cell = 6;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType6(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((Socket) client).getInetAddress();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType siteType6() {
        return MethodType.methodType(InetAddress.class, Object.class);
    }

    /**
     * Cell 7; declares IOException so run() can catch accept failures, and blocks until a client
     * connects.
     */
    private static Socket acceptClient(final Object socket) throws IOException {
        final int cell = 7;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((ServerSocket) socket).accept();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType siteType7() {
        return MethodType.methodType(Socket.class, Object.class);
    }

    /**
     * Cell 8; the cast to Thread means CommandConnection must be a Thread, and start() returns at
     * once while the connection runs on its own thread.
     */
    private static void startConnection(final Object connection) {
        final int cell = 8;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            ((Thread) connection).start();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType siteType8() {
        return MethodType.methodType(void.class, Object.class);
    }

    /**
     * Cell 9; getMessage can be null, in which case the log line shows null.
     */
    private static String messageOf(final Object failure) {
        final int cell = 9;
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return ((Throwable) failure).getMessage();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType siteType9() {
        return MethodType.methodType(String.class, Object.class);
    }
}
