/*
 * Resumes a download into a file, using the file's current length as the start of an HTTP Range
 * request. It appends when the server answers 206 and rewrites the file when it answers 200.
 */
package es.zensavia.transport.updater.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Descarga que continua desde lo ya descargado en el fichero.
 */
public class PartialDownload {

    /** Origen. */
    private final URL source;
    /** Fichero destino; su longitud es lo ya descargado. */
    private final File target;

    public PartialDownload(final URL source, final File target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Descarga lo que falta del origen pidiendo el rango que sigue a lo descargado y lo anade al
     * fichero; si el servidor contesta con el contenido completo, el fichero se escribe de nuevo.
     *
     * @throws IOException si falla la descarga
     */
    public final void download() throws IOException {
        // For a 1000-byte file the request asks for bytes=1000-. An empty or missing file has
        // length 0, so no Range header is sent and the file is written from the start.
        final long done = this.target.length();
        final URLConnection connection = this.source.openConnection();
        if (done > 0) {
            connection.setRequestProperty("Range", "bytes=" + done + "-");
        }
        boolean append = done > 0;
        // getResponseCode sends the request, so the Range header must be set before it. A non-HTTP
        // connection skips the status check and appends whenever the file was not empty.
        if (connection instanceof HttpURLConnection) {
            final int status = ((HttpURLConnection) connection).getResponseCode();
            // A 200 means the range was ignored and the whole body follows, so the file is
            // truncated instead of appended. Any status other than 200 or 206, such as 416,
            // throws.
            if (status == HttpURLConnection.HTTP_OK) {
                append = false;
            } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status + ": " + this.source);
            }
        }
        // Both streams close even when the copy fails, and the bytes already written remain for
        // the next call to resume from.
        try (InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(this.target, append)) {
            IOUtils.copy(input, output);
        }
    }
}
