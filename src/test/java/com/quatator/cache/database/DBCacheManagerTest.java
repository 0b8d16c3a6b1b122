package com.quatator.cache.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.cache.CacheItem;
import com.quatator.key.MultiPartKey;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBCacheManagerTest {

    /** The empty root password goes in the URL, as the agent refuses an empty database_password. */
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?password=";

    @BeforeAll
    static void createTable() throws Exception {
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty("database_agent_class_name", "com.quatator.database.MySQLDatabaseAgent", false);
        properties.setProperty("force_use_jdbc", "true", false);
        properties.setProperty("jdbc_driver", "org.mariadb.jdbc.Driver", false);
        properties.setProperty("database_url", URL, false);
        properties.setProperty("database_username", "root", false);
        properties.setProperty("database_password", "unused", false);
        try (InputStream ddl = DBCacheManagerTest.class.getResourceAsStream("/db/mysql/cache.sql");
             Scanner statements = new Scanner(ddl, "UTF-8").useDelimiter(";");
             Connection connection = DriverManager.getConnection(URL, "root", "");
             Statement statement = connection.createStatement()) {
            while (statements.hasNext()) {
                final String sql = statements.next().trim();
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static boolean rowExists(MultiPartKey key) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             PreparedStatement select = connection.prepareStatement("select 1 from object_cache where object_key=?")) {
            select.setString(1, key.asString());
            try (ResultSet rs = select.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void itemIsStoredInTheTableAndReadByAnotherManager() throws Exception {
        final DBCacheManager<CacheItem> writer = new DBCacheManager<>("dbt", 30, 10);
        final MultiPartKey key = writer.createKey("policy1", null);
        writer.addItem(key, new CacheItem("policy1", "stored"));

        assertTrue(rowExists(key));
        assertEquals("stored", new DBCacheManager<CacheItem>("dbt", 30, 10).getItem(key, true).getPayload());

        assertTrue(writer.removeItem(key));
        assertFalse(rowExists(key));
    }

    @Test
    void expiredEntryIsDeletedFromTheTable() throws Exception {
        final DBCacheManager<CacheItem> manager = new DBCacheManager<>("dbx", 0, 10);
        final MultiPartKey key = manager.createKey("old", null);
        manager.addItem(key, new CacheItem("old", "x"));

        assertNull(manager.getItem(key, true));
        assertFalse(rowExists(key));
    }
}
