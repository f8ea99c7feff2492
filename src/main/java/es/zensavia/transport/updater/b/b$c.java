// Stand-in for the hidden-string holder of this package: N() hands back its argument unchanged.
package es.zensavia.transport.updater.b;

/**
 * Holds only a static method, and the private constructor rules out instances.
 */
public final class b$c {

    private b$c() {
    }

    /**
     * CommandServer passes every log text and its startup value through this method.
     */
    public static String N(final String text) {
        return text;
    }
}
