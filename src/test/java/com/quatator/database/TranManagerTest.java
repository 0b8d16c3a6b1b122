/*
 * Runs against the MariaDB instance prepared by MariaDB.setUp() and closes the application through
 * the shutdown officer when the tests finish. The first test shows that a rolled-back insert
 * disappears and a committed insert stays. It checks this through a second connection, which sees
 * only committed rows. The second test shows that a blank value for an "other."-prefixed database
 * URL makes getting a connection fail.
 */
package com.quatator.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TranManagerTest {

    @BeforeAll
    static void setUp() throws Exception {
        MariaDB.setUp();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void rolledBackInsertLeavesNoRowAndCommittedOneStays() throws Exception {
        // The nanoTime suffix gives each run its own KeyName, so rows left by earlier runs cannot
        // change the counts.
        final String key = "tx" + System.nanoTime();
        final TranManager tranManager = new TranManager();
        final Connection connection = tranManager.getConnectionByJNDI();
        try {
            // With auto-commit off, nothing reaches other connections until tranCommit, which is
            // what the two counts below rely on.
            tranManager.disableAutoCommit();
            insert(connection, key);
            tranManager.tranRollback();
            // count() reads through a separate root connection, so 0 here means the rollback
            // discarded the insert rather than just hiding it.
            assertEquals(0, count(key));
            insert(connection, key);
            tranManager.tranCommit();
            assertEquals(1, count(key));
            // The test row is removed through the same connection, so it needs its own commit
            // while auto-commit is off.
            try (PreparedStatement ps = connection.prepareStatement("delete from NextKeyValue where KeyName = ?")) {
                ps.setString(1, key);
                ps.executeUpdate();
            }
            tranManager.tranCommit();
        } finally {
            // The connection is closed in finally, so a failed assertion still releases it.
            tranManager.closeConnection();
        }
    }

    @Test
    void prefixedSettingsComeFirstAndBlankOnesAreRefused() throws Exception {
        // A single space counts as blank, so building a TranManager with the "other" prefix and
        // asking it for a connection must throw APException.
        AppProperties.getAppProperties().setProperty("other.database_url", " ", false);
        assertThrows(APException.class, () -> new TranManager("other").getConnectionByJNDI());
    }

    private static void insert(final Connection connection, final String key) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("insert into NextKeyValue (KeyName, KeyValue) values (?, 0)")) {
            ps.setString(1, key);
            ps.executeUpdate();
        }
    }

    /** Counts the rows of a key through a second connection. */
    private static int count(final String key) throws Exception {
        // A count(*) query always returns exactly one row, so rs.next() is called without checking
        // its result.
        try (Connection other = MariaDB.root();
                PreparedStatement ps = other.prepareStatement("select count(*) from NextKeyValue where KeyName = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
