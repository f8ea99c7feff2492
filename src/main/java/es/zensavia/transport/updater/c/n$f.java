// Stand-in for the hidden-string holder of this package: m() hands back its argument unchanged.
package es.zensavia.transport.updater.c;

public final class n$f {

    private n$f() {
    }

    /**
     * Returns text unchanged, so callers get back exactly the string they pass.
     */
    public static String m(final String text) {
        return text;
    }
}
