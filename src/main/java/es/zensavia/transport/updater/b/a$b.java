// Stand-in for the hidden-string holder of this package: L() hands back its argument unchanged.
package es.zensavia.transport.updater.b;

/**
 * Holds only a static method, and the private constructor rules out instances.
 */
public final class a$b {

    private a$b() {
    }

    public static String L(final String text) {
        return text;
    }
}
