package es.zensavia.transport.util;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base de datos embebida.
 */
public final class EmbeddedDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(EmbeddedDatabase.class);

    private EmbeddedDatabase() {
    }

    /**
     * Apaga la base de datos embebida abriendo la URL JDBC de apagado; la SQLException con que
     * contesta el apagado se registra en debug.
     *
     * @param url URL JDBC de apagado
     */
    public static void shutdown(final String url) {
        try {
            DriverManager.getConnection(url).close();
        } catch (SQLException e) {
            LOG.debug("Database shut down: {}", e.getMessage());
        }
    }
}
