/*
 * Helpers for the update steps: timestamped folder names, pauses that keep the interrupt flag,
 * MessageFormat queries with URL-encoded values, and parsing the server's XML reply into a
 * ServerAnswer.
 */
package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilidades de los pasos.
 */
public final class StepUtils {

    private StepUtils() {
    }

    /**
     * @return un nombre de directorio nuevo a partir de la hora
     */
    public static String newFolderName() {
        // Seventeen digits from year to millisecond in the local time zone, so two calls in the
        // same millisecond return the same name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * Espera a que arranque la aplicacion.
     */
    public static void waitForStart() {
        // Simply pauses for ten seconds through pause.
        pause(10);
    }

    /**
     * Espera los segundos indicados; una interrupcion termina la espera y se conserva.
     *
     * @param seconds segundos
     */
    public static void pause(final int seconds) {
        try {
            // The long multiplication keeps large second counts from overflowing int. A negative
            // count makes sleep throw IllegalArgumentException.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            // The flag is set again so callers can still see the interrupt, and the method returns
            // early without an exception.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Formatea el patron con los valores codificados para una URL.
     *
     * @param pattern patron de {@link MessageFormat}
     * @param values  valores
     * @return el texto formateado
     */
    public static String formatQuery(final String pattern, final String[] values) {
        final Object[] encoded = new Object[values.length];
        for (int index = 0; index < values.length; index++) {
            // Each value is form-encoded as UTF-8, so a space becomes + and & becomes %26 and
            // cannot split the query. A null value becomes empty.
            encoded[index] = values[index] == null ? "" : URLEncoder.encode(values[index], StandardCharsets.UTF_8);
        }
        // Placeholders {0}, {1} and so on take the encoded values in order; Strings are inserted
        // as they are, without number formatting.
        return MessageFormat.format(pattern, encoded);
    }

    /**
     * Lee la respuesta XML del servidor.
     *
     * @param xml respuesta
     * @return la respuesta leida
     * @throws SAXException si no es XML
     * @throws IOException si no se puede leer
     * @throws ParserConfigurationException si no hay analizador
     */
    public static ServerAnswer parseAnswer(final String xml) throws SAXException, IOException, ParserConfigurationException {
        // The result wraps the outermost element. Text that is not well-formed XML throws
        // SAXException.
        return new ServerAnswer(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }
}
