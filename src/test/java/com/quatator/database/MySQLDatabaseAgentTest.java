/*
 * Runs the MySQL agent against a local MariaDB server whose tables the MariaDB helper creates.
 * Set-up must come first: MariaDB.setUp writes the agent and connection properties, then the agent
 * is chosen from them, and one TranManager connection is shared by all tests and closed after
 * them. The tests cover template filling, per-key id counters, paging, LOB writes and reads
 * including a stream that arrives in parts, and a string longer than its column. Page carries the
 * paging parameters and is also used by DatabaseAgentTest.
 */
package com.quatator.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.id.Id;
import com.quatator.paging.IParameters;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MySQLDatabaseAgentTest {

    /**
     * These static fields are shared by every test and filled once in setUp.
     */
    private static DatabaseAgent agent;

    private static TranManager tranManager;

    private static Connection connection;

    @BeforeAll
    static void setUp() throws Exception {
        // Must run before the agent is looked up, because getDatabaseInstance picks the class from
        // the property this call sets.
        MariaDB.setUp();
        agent = DatabaseAgent.getDatabaseInstance();
        tranManager = new TranManager();
        // This one connection serves every test that needs it and is closed in shutdown.
        connection = tranManager.getConnectionByJNDI();
    }

    @AfterAll
    static void shutdown() {
        // Closes the shared connection before the shutdown officer runs.
        tranManager.closeConnection();
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void agentIsChosenByItsProperty() {
        assertTrue(agent instanceof MySQLDatabaseAgent);
        assertEquals("mysql", agent.getDatabaseType());
    }

    @Test
    void normalisedTemplateRunsOnTheServer() throws Exception {
        // The pair fills ${type}, and the agent supplies an empty prefix and CURRENT_TIMESTAMP for
        // the time function.
        final String sql = agent.normalizeSQLStatement(null,
                "select count(*) from ${db_table_prefix}rtracker where expiration < ${db_current_time_function} and key_type = '${type}'",
                new NameValuePair<>("type", "none"));
        assertEquals("select count(*) from rtracker where expiration < CURRENT_TIMESTAMP and key_type = 'none'", sql);
        // Running the filled text shows that it is valid SQL on the server.
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            assertTrue(rs.next());
        }
    }

    @Test
    void idsCountUpPerKey() throws Exception {
        // Each call runs in its own transaction, and the next id for the same key is one higher.
        final long first = new IDCreator().createIdUsingTransaction("audit");
        assertEquals(first + 1, new IDCreator().createIdUsingTransaction("audit").longValue());
    }

    @Test
    void missingKeyFailsAfterAnIdOnTheSameConnection() throws Exception {
        // This creator uses the shared connection instead of opening its own.
        final IDCreator creator = new IDCreator(connection);
        creator.createId("rtrack");
        // rtrack gives an id first, and a key the table does not hold must still raise
        // IllegalArgumentException on the same connection.
        assertThrows(IllegalArgumentException.class, () -> creator.createId("no_such_key"));
    }

    @Test
    void pageHoldsPageSizeRowsAfterTheOffset() throws Exception {
        // seq_1_to_10 is the MariaDB sequence engine's table of 1 to 10; offset 2 with page size 3
        // skips 1 and 2 and keeps 3, 4 and 5.
        final String sql = agent.getPagingSql("select seq from seq_1_to_10 order by seq", new Page(2, 3));
        final List<Integer> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getInt(1));
            }
        }
        assertEquals(java.util.Arrays.asList(3, 4, 5), rows);
    }

    @Test
    void lobsAreWrittenAndReadBack() throws Exception {
        try (Statement statement = connection.createStatement()) {
            // Both LOB tests create the table if needed and reset their row with replace, so
            // either may run first and a rerun starts from an empty row.
            statement.execute("create table if not exists lob_test (id varchar(20) primary key, bin longblob, text longtext)");
            statement.execute("replace into lob_test (id) values ('k')");
        }
        final DatabaseKey key = new DatabaseKey(new Id("k"), "id");
        // Holds 0 and 0xff so that byte values at both ends of the range must survive.
        final byte[] bytes = {0, 1, (byte) 0xff};
        agent.updateLOB(connection, "lob_test", "bin", key, new ByteArrayInputStream(bytes), DatabaseAgent.LOB_BINARY_TYPE, null);
        // The text goes in through a string stream with the CLOB text type and is read back below
        // with UTF-8.
        agent.updateLOB(connection, "lob_test", "text", key, DatabaseAgent.stringToInputStream("<a>text</a>"),
                DatabaseAgent.LOB_CLOBTEXT_TYPE, null);
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select bin, text from lob_test where id = 'k'")) {
            assertTrue(rs.next());
            assertArrayEquals(bytes, DatabaseAgent.streamToByteArray(agent.getLOB(rs, 1, DatabaseAgent.LOB_BINARY_TYPE)));
            assertEquals("<a>text</a>", DatabaseAgent.streamToString(agent.getLOB(rs, 2, DatabaseAgent.LOB_TEXT_TYPE), "UTF-8"));
        }
    }

    @Test
    void binaryLobIsStoredWholeWhenTheStreamComesInParts() throws Exception {
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table if not exists lob_test (id varchar(20) primary key, bin longblob, text longtext)");
            statement.execute("replace into lob_test (id) values ('parts')");
        }
        final byte[] bytes = {1, 2, 3, 4, 5};
        // A SequenceInputStream returns only the current part on each read, so one read gives two
        // bytes; the column must still hold all five.
        final InputStream parts = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 2), new ByteArrayInputStream(bytes, 2, 3));
        agent.updateLOB(connection, "lob_test", "bin", new DatabaseKey(new Id("parts"), "id"), parts, DatabaseAgent.LOB_BINARY_TYPE, null);
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select bin from lob_test where id = 'parts'")) {
            assertTrue(rs.next());
            // Reads with plain getBytes instead of through the agent, to see exactly what was
            // stored.
            assertArrayEquals(bytes, rs.getBytes(1));
        }
    }

    @Test
    void stringIsCutToItsColumnWidth() throws Exception {
        final StringBuilder name = new StringBuilder();
        // Builds 300 characters, more than the 255 that come back below.
        while (name.length() < 300) {
            name.append('x');
        }
        try (PreparedStatement ps = connection.prepareStatement("select ?")) {
            // The call returns 45 for user_name of rtracker, and the select below shows that the
            // value it bound is 255 characters long.
            assertEquals(45, agent.safeSetString("rtracker", new String[] {"user_name"}, ps, 1, name.toString()));
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(255, rs.getString(1).length());
            }
        }
    }

    /** The caller's paging parameters. */
    static final class Page implements IParameters {
        /**
         * Offset and page size can be changed by the setters; the filter and sort condition are
         * not kept, and their getters return null.
         */
        private int offset;
        private int pageSize;

        Page(final int offset, final int pageSize) {
            this.offset = offset;
            this.pageSize = pageSize;
        }

        @Override public void setPageSize(final int size) { this.pageSize = size; }
        @Override public void setOffset(final int offsetIn) { this.offset = offsetIn; }
        @Override public int getPageSize() { return this.pageSize; }
        /**
         * The agents skip this many rows: with 20, the page starts at row 21.
         */
        @Override public int getOffSet() { return this.offset; }
        @Override public void setFilter(final Object filterIn) { }
        @Override public void setSortCondition(final Object sortBy) { }
        @Override public Object getFilter() { return null; }
        @Override public Object getSortCondition() { return null; }
    }
}
