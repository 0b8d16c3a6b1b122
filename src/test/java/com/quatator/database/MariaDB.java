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
 * Test set-up for the local MariaDB: the settings that MySQLDatabaseAgent and TranManager read, a
 * login with a password (TranManager refuses an empty one) and the tables of db/mysql/database.sql.
 */
public final class MariaDB {

    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    private static final String USER = "quatator_test";

    private MariaDB() {
    }

    /** Call before any database class loads. */
    public static void setUp() throws Exception {
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty(DatabaseAgent.DATABASE_AGENT_CLASS_NAME, MySQLDatabaseAgent.class.getName(), false);
        properties.setProperty("force_use_jdbc", "true", false);
        properties.setProperty(TranManager.JDBC_DRIVER, "org.mariadb.jdbc.Driver", false);
        properties.setProperty(TranManager.DATABASE_URL, URL, false);
        properties.setProperty(TranManager.DATABASE_USERNAME, USER, false);
        properties.setProperty(TranManager.DATABASE_PASSWORD, USER, false);
        try (Connection connection = root(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE USER IF NOT EXISTS '" + USER + "'@'%' IDENTIFIED BY '" + USER + "'");
            statement.execute("GRANT ALL ON test.* TO '" + USER + "'@'%'");
            try (InputStream in = MariaDB.class.getResourceAsStream("/db/mysql/database.sql");
                    Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                for (final String sql : scanner.useDelimiter("\\A").next().split(";")) {
                    if (!sql.trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
        }
    }

    /** A connection of the server's root login, outside the code under test. */
    public static Connection root() throws SQLException {
        return DriverManager.getConnection(URL, "root", "");
    }
}
