/*
 * Drives RecordLockManager against MariaDB and checks the integer from getLocked(): 1 when the
 * caller holds the lock and 0 when another owner keeps it. Each test builds a fresh policy key
 * from nanoTime, so tests never compete for the same lock. The rtracker table is read or changed
 * directly through a root connection. This counts tracker rows and pushes a lock's expiration into
 * the past. Every test releases the locks it took so the shared owners start clean.
 */
package com.quatator.database.locking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.database.DatabaseKey;
import com.quatator.database.MariaDB;
import com.quatator.id.Id;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordLockManagerTest {

    /**
     * Fixed owner ids shared by the tests; each test releases them at its end.
     */
    private static final Id ALICE = new Id("alice");

    private static final Id BOB = new Id("bob");

    @BeforeAll
    static void setUp() throws Exception {
        MariaDB.setUp();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void lockHeldByAnotherOwnerIsFreedByRelease() throws Exception {
        final DatabaseKey key = new DatabaseKey(new Id("p" + System.nanoTime()), "policy");
        final RecordLockManager manager = new RecordLockManager();
        // Alice gets the lock (1), Bob is turned away (0), and getLock still reports Alice as
        // owner.
        assertEquals(1, manager.acquireLock(key, ALICE, new Id("u1"), "Alice").getLocked());
        assertEquals(0, manager.acquireLock(key, BOB, new Id("u2"), "Bob").getLocked());
        assertEquals(ALICE, manager.getLock(key).getOwner());

        // Releasing everything Alice holds frees the key, so Bob's next attempt returns 1; after
        // Bob releases too, getLock finds no lock and returns null.
        manager.releaseLocks(ALICE);
        assertEquals(1, manager.acquireLock(key, BOB, new Id("u2"), "Bob").getLocked());
        manager.releaseLocks(BOB);
        assertNull(manager.getLock(key));
    }

    @Test
    void ownerAskingAgainWhileLockedKeepsOneTrackerRow() throws Exception {
        final DatabaseKey key = new DatabaseKey(new Id("p" + System.nanoTime()), "policy");
        final RecordLockManager manager = new RecordLockManager();
        assertEquals(1, manager.acquireLock(key, ALICE, new Id("u1"), "Alice").getLocked());
        assertEquals(0, manager.acquireLock(key, BOB, new Id("u2"), "Bob").getLocked());
        // Bob is refused twice while Alice holds the key; the query below checks that his repeated
        // request still leaves exactly one rtracker row for him.
        assertEquals(0, manager.acquireLock(key, BOB, new Id("u2"), "Bob").getLocked());
        try (Connection connection = MariaDB.root();
                PreparedStatement ps = connection.prepareStatement("select count(*) from rtracker where key_value = ? and owner_id = ?")) {
            ps.setString(1, key.getKeyValue().toString());
            ps.setString(2, BOB.toString());
            try (ResultSet rows = ps.executeQuery()) {
                rows.next();
                assertEquals(1, rows.getInt(1));
            }
        }
        // Both owners release so the key is not left locked.
        manager.releaseLocks(ALICE);
        manager.releaseLocks(BOB);
    }

    @Test
    void numericOwnerRelocksAndReleasesItsOwnLock() throws Exception {
        final DatabaseKey key = new DatabaseKey(new Id("p" + System.nanoTime()), "policy");
        final RecordLockManager manager = new RecordLockManager(60);
        // The same numeric owner asking twice gets 1 both times, since it already holds the lock,
        // and rtracker keeps a single row for the key.
        assertEquals(1, manager.acquireLock(key, new Id(1001), new Id(7), "Carol").getLocked());
        assertEquals(1, manager.acquireLock(key, new Id(1001), new Id(7), "Carol").getLocked());
        try (Connection connection = MariaDB.root();
                PreparedStatement ps = connection.prepareStatement("select count(*) from rtracker where key_value = ?")) {
            ps.setString(1, key.getKeyValue().toString());
            try (ResultSet rows = ps.executeQuery()) {
                rows.next();
                assertEquals(1, rows.getInt(1));
            }
        }
        // The lock was taken with an int Id of 1001 and is released with a long Id of 1001L;
        // releaseLock returning non-null shows these match.
        assertNotNull(manager.releaseLock(key, new Id(1001L)));
        manager.releaseLocks(new Id(1001));
        assertNull(manager.getLock(key));
    }

    @Test
    void expiredLockGoesToTheNextOwner() throws Exception {
        final DatabaseKey key = new DatabaseKey(new Id("p" + System.nanoTime()), "policy");
        final RecordLockManager manager = new RecordLockManager();
        manager.acquireLock(key, ALICE, new Id("u1"), "Alice");
        try (Connection connection = MariaDB.root();
                PreparedStatement ps = connection.prepareStatement("update rtracker set expiration = ? where key_value = ?")) {
            // Setting the expiration 60 000 ms in the past makes Alice's lock stale, so Bob's
            // attempt succeeds and he becomes the owner.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 60_000));
            ps.setString(2, key.getKeyValue().toString());
            ps.executeUpdate();
        }
        assertEquals(1, manager.acquireLock(key, BOB, new Id("u2"), "Bob").getLocked());
        assertEquals(BOB, manager.getLock(key).getOwner());
        manager.releaseLocks(BOB);
    }
}
