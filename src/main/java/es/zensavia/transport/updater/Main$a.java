// Stand-in for the hidden-string holder of this package: u() hands back its argument unchanged.
package es.zensavia.transport.updater;

public final class Main$a {

    private Main$a() {
    }

    /**
     * Returns the argument unchanged, so each message handed to it reaches the logger exactly as
     * written.
     */
    public static String u(final String text) {
        return text;
    }
}
