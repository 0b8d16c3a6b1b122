package com.quatator.audit;

import com.quatator.utils.AppProperties;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Points the library at the local MariaDB before the audit classes load, and creates the audit
 * tables from db/mysql/audit.sql.
 */
public final class AuditTestDatabase {

    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

    private AuditTestDatabase() {
    }

    /**
     * @param extraProperties further name, value pairs to set
     */
    public static void setUp(final String... extraProperties) throws Exception {
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty("database_agent_class_name", "com.quatator.database.MySQLDatabaseAgent", false);
        properties.setProperty("force_use_jdbc", "true", false);
        properties.setProperty("jdbc_driver", "org.mariadb.jdbc.Driver", false);
        // TranManager refuses a blank password; root's empty one comes from the URL, which the driver prefers.
        properties.setProperty("database_url", URL + "?password=", false);
        properties.setProperty("database_username", "root", false);
        properties.setProperty("database_password", "unused", false);
        for (int index = 0; index < extraProperties.length; index += 2) {
            properties.setProperty(extraProperties[index], extraProperties[index + 1], false);
        }
        try (InputStream in = AuditTestDatabase.class.getResourceAsStream("/db/mysql/audit.sql");
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                Connection connection = connect();
                Statement statement = connection.createStatement()) {
            while (scanner.hasNext()) {
                final String sql = scanner.next().trim();
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, "root", "");
    }

    /**
     * @return the number of rows that the query, with its one long parameter, counts
     */
    public static int count(final String sql, final long parameter) throws Exception {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, parameter);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }
}
