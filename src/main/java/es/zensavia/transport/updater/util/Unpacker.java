/*
 * Turns a packed download back into its content with two stream steps. The base64 step must run
 * before gunzip, because the base64 text encodes the gzip data. The class is a single shared
 * instance, although only gunzip needs it, since decodeBase64 is static.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;

/**
 * Desempaqueta las descargas empaquetadas: base64 de un gzip del paquete.
 */
public class Unpacker {

    /** Instancia unica. */
    private static final Unpacker INSTANCE = new Unpacker();

    private Unpacker() {
    }

    /**
     * @return la instancia del conversor
     */
    public static Unpacker getInstance() {
        return INSTANCE;
    }

    /**
     * Decodifica el base64 de la entrada en la salida.
     *
     * @param input  texto en base64
     * @param output bytes decodificados
     * @throws IOException si falla la lectura o la escritura
     */
    public static void decodeBase64(final InputStream input, final OutputStream output) throws IOException {
        // Neither stream is closed here; the caller keeps both and must close them.
        IOUtils.copy(new Base64InputStream(input), output);
    }

    /**
     * Descomprime el gzip de la entrada en la salida.
     *
     * @param input  datos en gzip
     * @param output datos descomprimidos
     * @throws IOException si falla la lectura o la escritura
     */
    public final void gunzip(final InputStream input, final OutputStream output) throws IOException {
        // Input that lacks a gzip header throws IOException when the stream is created, before
        // anything is written, and neither stream is closed here.
        IOUtils.copy(new GZIPInputStream(input), output);
    }
}
