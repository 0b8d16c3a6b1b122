package com.quatator.audit;

import com.quatator.database.MariaDB;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Points the library at the local MariaDB before the audit classes load, and creates the audit
 * tables from db/mysql/audit.sql.
 */
public final class AuditTestDatabase {

    private AuditTestDatabase() {
    }

    /**
     * @param extraProperties further name, value pairs to set
     */
    public static void setUp(final String... extraProperties) throws Exception {
        MariaDB.setUp("audit.sql");
        final AppProperties properties = AppProperties.getAppProperties();
        for (int index = 0; index < extraProperties.length; index += 2) {
            properties.setProperty(extraProperties[index], extraProperties[index + 1], false);
        }
    }

    public static Connection connect() throws Exception {
        return MariaDB.root();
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
