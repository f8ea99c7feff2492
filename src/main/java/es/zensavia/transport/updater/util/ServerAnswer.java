/*
 * Wraps the root element of the server's XML reply and reports whether its update attribute is
 * exactly the text true.
 */
package es.zensavia.transport.updater.util;

import org.w3c.dom.Element;

/**
 * Respuesta del servidor a la consulta de version.
 */
public class ServerAnswer {

    /** Elemento raiz de la respuesta. */
    private final Element root;

    ServerAnswer(final Element root) {
        this.root = root;
    }

    /**
     * @return true si la respuesta indica que hay actualizacion
     */
    public final boolean hasUpdate() {
        // A missing attribute gives an empty string, which counts as no update. The match is
        // case-sensitive, so True counts as false.
        return "true".equals(this.root.getAttribute("update"));
    }
}
