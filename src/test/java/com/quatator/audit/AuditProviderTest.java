/*
 * Writes audit records to a local MariaDB and reads them back. Setup fills the tables through
 * AuditTestDatabase, lists a writer class that does not exist ahead of AuditDBWriter, and excludes
 * the LOGIN_TRACKING realm. The tests check four things: the columns of a created record, the
 * mapping of rows back into records by AuditProvider, that no row is written for the excluded
 * realm, and that a write on the caller's connection stays inside that connection's transaction.
 */
package com.quatator.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditProviderTest {

    /**
     * The single parameter is the audit id, bound as a long.
     */
    private static final String COUNT = "select count(*) from auditlog where audit_id=?";

    /**
     * The extra properties are name, value pairs, and the writer list is separated by semicolons.
     */
    @BeforeAll
    static void setUp() throws Exception {
        // A writer that cannot be created is left out; the others still write.
        AuditTestDatabase.setUp("audit.audit_writers_class_name_list", "com.quatator.audit.NoSuchWriter;com.quatator.audit.AuditDBWriter",
                "audit_realm_exclusion_filter", IAuditRealmIdConstants.LOGIN_TRACKING);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * The user group g7 lets readsRecordsBack check that the group survives the round trip.
     */
    private static AuditLink actor() {
        final AuditLink actor = AuditLink.create(new Id("u1"), "userId", "alice");
        actor.setUserGroupId(new Id("g7"));
        return actor;
    }

    @Test
    void writesRecordWithItsLinks() throws Exception {
        // The test never calls write here, but it still expects a row, so create writes the record
        // for a realm that is not excluded.
        final AuditRecord record = AuditRecord.create(IAuditRealmIdConstants.SETTINGS_ADMIN_TRACKING, actor(), "update",
                AuditLink.create(new Id(42), IAuditLinkTypeConstants.WORKITEM_ID, "WI42"), "d", true);

        try (Connection connection = AuditTestDatabase.connect();
                PreparedStatement statement = connection.prepareStatement(
                        "select audit_realm, actor_link_value, action_code, success_flag, target_link_short_name, target2_link_value"
                                + " from auditlog where audit_id=?")) {
            statement.setLong(1, record.getAuditId().longValue());
            final ResultSet row = statement.executeQuery();
            row.next();
            assertEquals(IAuditRealmIdConstants.SETTINGS_ADMIN_TRACKING, row.getString(1));
            assertEquals("u1", row.getString(2));
            assertEquals("update", row.getString(3));
            // A true success flag is stored as the string "1".
            assertEquals("1", row.getString(4));
            assertEquals("WI42", row.getString(5));
            // The short form of create takes no second target, so its column stays null.
            assertNull(row.getString(6));
        }
    }

    @Test
    void readsRecordsBack() throws Exception {
        // This form of create adds a second target before the description and the flag.
        final AuditRecord record = AuditRecord.create(IAuditRealmIdConstants.SECURITY_ADMIN_TRACKING, actor(), "update",
                AuditLink.create(new Id(42), IAuditLinkTypeConstants.WORKITEM_ID, "WI42"), AuditLink.create(new Id("p"), "password", "pw"), "d", false);
        record.setSuccessFlag(false);
        // The flag is set and the record written again, and the query by audit id still expects
        // exactly one row.
        record.write(IAuditRealmIdConstants.SECURITY_ADMIN_TRACKING);

        try (Connection connection = AuditTestDatabase.connect();
                PreparedStatement statement = connection.prepareStatement(AuditProvider.getCoreSelectStatement() + " where audit_id=?")) {
            statement.setLong(1, record.getAuditId().longValue());
            final List<AuditRecord> records = new AuditProvider().read(statement.executeQuery());
            assertEquals(1, records.size());
            final AuditRecord read = records.get(0);
            // A link prints as its value, type and short name, separated by spaces.
            assertEquals("u1 userId alice", read.getActor().toString());
            assertEquals(new Id("g7"), read.getActor().getUserGroupId());
            assertEquals("update", read.getActionCode());
            assertFalse(read.isSuccessFlag());
            assertEquals("42 workItemId WI42", read.getTarget().toString());
            assertEquals("p password pw", read.getTarget2().toString());
            // The create time is compared through getTimestamp, not as whole objects.
            assertEquals(record.getCreateTime().getTimestamp(), read.getCreateTime().getTimestamp());
            assertEquals("d", read.getDescription());
        }
    }

    @Test
    void excludedRealmWritesNothingAndRecordWithoutActorIsStored() throws Exception {
        // LOGIN_TRACKING is excluded in setUp, so the record gets no audit id.
        final AuditRecord excluded = AuditRecord.create(IAuditRealmIdConstants.LOGIN_TRACKING, actor(), "login", null, "d", true);
        assertNull(excluded.getAuditId());

        // A record with no actor is still given an id and stored as one row.
        final AuditRecord noActor = AuditRecord.create(IAuditRealmIdConstants.WORKITEM_TRACKING, null, "update", null, "d", true);
        assertNotNull(noActor.getAuditId());
        assertEquals(1, AuditTestDatabase.count(COUNT, noActor.getAuditId().longValue()));
    }

    @Test
    void writeOnCallersConnectionIsLeftToItsTransaction() throws Exception {
        // Auto-commit is off, so the row written through this connection is visible to it but not
        // yet committed.
        try (Connection connection = AuditTestDatabase.connect()) {
            connection.setAutoCommit(false);
            final AuditRecord record = AuditRecord.create(IAuditRealmIdConstants.WORKITEM_TRACKING, actor(), "update", null, "d", false);
            record.write(IAuditRealmIdConstants.WORKITEM_TRACKING, new DatabaseResourceAgent(connection));
            final PreparedStatement statement = connection.prepareStatement(COUNT);
            statement.setLong(1, record.getAuditId().longValue());
            final ResultSet count = statement.executeQuery();
            count.next();
            assertEquals(1, count.getInt(1));
            connection.rollback();
            // After the rollback, a fresh connection counts zero rows, so the write did not commit
            // on its own.
            assertEquals(0, AuditTestDatabase.count(COUNT, record.getAuditId().longValue()));
        }
    }
}
