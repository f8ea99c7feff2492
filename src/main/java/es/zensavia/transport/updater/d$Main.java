// Stand-in for the hidden-string holder of this package: P() hands back its argument unchanged.
package es.zensavia.transport.updater;

public final class d$Main {

    private d$Main() {
    }

    /**
     * Returns text unchanged, so callers get back exactly the string they pass.
     */
    public static String P(final String text) {
        return text;
    }
}
