package com.quatator.database;

import com.quatator.utils.AppProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Test set-up for the local MariaDB: the settings that MySQLDatabaseAgent and TranManager read and
 * the tables of db/mysql/database.sql plus any further scripts of that folder.
 */
public final class MariaDB {

    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    private MariaDB() {
    }

    /**
     * Call before any database class loads.
     *
     * @param scripts further scripts of db/mysql to run, such as "audit.sql"
     */
    public static void setUp(final String... scripts) throws Exception {
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty(DatabaseAgent.DATABASE_AGENT_CLASS_NAME, MySQLDatabaseAgent.class.getName(), false);
        properties.setProperty("force_use_jdbc", "true", false);
        properties.setProperty(TranManager.JDBC_DRIVER, "org.mariadb.jdbc.Driver", false);
        // TranManager refuses a blank password; root's empty one comes from the URL, which the driver prefers.
        properties.setProperty(TranManager.DATABASE_URL, URL + "?password=", false);
        properties.setProperty(TranManager.DATABASE_USERNAME, "root", false);
        properties.setProperty(TranManager.DATABASE_PASSWORD, "unused", false);
        run("database.sql");
        for (final String script : scripts) {
            run(script);
        }
    }

    private static void run(final String script) throws Exception {
        try (Connection connection = root(); Statement statement = connection.createStatement();
                InputStream in = MariaDB.class.getResourceAsStream("/db/mysql/" + script);
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            for (final String sql : scanner.useDelimiter("\\A").next().split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /** A connection of the server's root login, outside the code under test. */
    public static Connection root() throws SQLException {
        return DriverManager.getConnection(URL, "root", "");
    }
}
