// Stand-in for the hidden-string holder of this package: L() hands back its argument unchanged.
package es.zensavia.transport.updater.c;

public final class g$m {

    private g$m() {
    }

    /**
     * Returns text unchanged, so callers get back exactly the string they pass.
     */
    public static String L(final String text) {
        return text;
    }
}
