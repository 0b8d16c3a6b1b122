/*
 * Tests DBCacheManager against the local MariaDB. An added item becomes a row of object_cache
 * keyed by the key's string form, a second manager reads it back, and removal deletes the row. A
 * manager built with 0 in place of 30 finds its entry expired on the next read and deletes the
 * row. The cache.sql script creates the table before all tests.
 */
package com.quatator.cache.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.cache.CacheItem;
import com.quatator.database.MariaDB;
import com.quatator.key.MultiPartKey;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBCacheManagerTest {

    @BeforeAll
    static void createTable() throws Exception {
        MariaDB.setUp("cache.sql");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Looks the row up through the server's root connection rather than through a manager, so the
     * check does not depend on the manager's own reads.
     */
    private static boolean rowExists(MultiPartKey key) throws Exception {
        try (Connection connection = MariaDB.root();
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
        // A separate manager with the same name reads the row, which shows that the item was
        // stored in the table.
        assertEquals("stored", new DBCacheManager<CacheItem>("dbt", 30, 10).getItem(key, true).getPayload());

        assertTrue(writer.removeItem(key));
        assertFalse(rowExists(key));
    }

    @Test
    void expiredEntryIsDeletedFromTheTable() throws Exception {
        // With 0 as the second argument, the entry counts as expired once written, so the read
        // below returns null and also removes the row.
        final DBCacheManager<CacheItem> manager = new DBCacheManager<>("dbx", 0, 10);
        final MultiPartKey key = manager.createKey("old", null);
        manager.addItem(key, new CacheItem("old", "x"));

        assertNull(manager.getItem(key, true));
        assertFalse(rowExists(key));
    }
}
