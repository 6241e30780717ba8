package br.com.jalnomex.lyria.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;

/**
 * The embedded HSQLDB server and the connection that DBQuery uses.
 */
public class DB {

    private static int databaseType;
    private static Connection connection;

    public static void setDatabaseType(int type) {
        databaseType = type;
    }

    /**
     * Starts an HSQLDB server serving the file database at path under name, bound to address, or
     * to localhost when address is null; silent keeps the server's messages off the console.
     */
    public static void startHsqldbServer(String name, String path, String address, boolean silent) {
        Server server = new Server();
        if (silent) {
            // Null writers drop the log and error output instead of sending it to the console.
            server.setLogWriter(null);
            server.setErrWriter(null);
        }
        server.setSilent(silent);
        server.setDatabaseName(0, name);
        server.setDatabasePath(0, "file:" + path);
        server.setAddress(address == null ? "localhost" : address);
        // Keeps a server shutdown from ending the whole JVM.
        server.setNoSystemExit(true);
        server.start();
        // Any state other than online after start becomes an exception carrying the server's own
        // error.
        if (server.getState() != ServerConstants.SERVER_STATE_ONLINE) {
            throw new IllegalStateException("HSQLDB server did not start", server.getServerError());
        }
    }

    /**
     * Connects, waiting at most loginTimeout seconds, and creates the study index tables
     * (lyria/schema.sql) when the database lacks them.
     */
    public static void makeDBConnection(String driver, String url, String user, String password, int loginTimeout)
            throws ClassNotFoundException, SQLException, IOException {
        Class.forName(driver);
        // The timeout is global to DriverManager, so it applies to every later connection in the
        // JVM.
        DriverManager.setLoginTimeout(loginTimeout);
        connection = DriverManager.getConnection(url, user, password);
        // ESTUDO alone stands for the whole schema. It is upper case because HSQLDB stores
        // unquoted names that way, and the metadata lookup matches the name exactly.
        try (ResultSet tables = connection.getMetaData().getTables(null, null, "ESTUDO", null)) {
            if (tables.next()) {
                return;
            }
        }
        try (InputStream in = DB.class.getResourceAsStream("/lyria/schema.sql");
                Statement st = connection.createStatement()) {
            // The script is cut at every semicolon, so no statement in it may hold one inside a
            // literal. The blank piece after the last semicolon is skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    public static Connection getConnection() {
        return connection;
    }
}
