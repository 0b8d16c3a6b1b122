/*
 * Checks the SQL templates built by BaseDBProvider. The templates hold ${...} placeholders that
 * DatabaseAgent.normalizeSQLStatement resolves before a statement is prepared. One test runs an
 * insert, update, select, delete and count round trip on NextKeyValue. Another compares the exact
 * template text for a last_update column. A third checks that createKeyValue returns consecutive
 * ids.
 */
package com.quatator.database.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.MariaDB;
import com.quatator.id.Id;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BaseDBProviderTest {

    @BeforeAll
    static void setUp() throws Exception {
        MariaDB.setUp();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void builtStatementsRunOnTheServer() throws Exception {
        final String key = "crud" + System.nanoTime();
        // An empty anonymous subclass is enough to reach the provider's resource agent.
        final BaseDBProvider provider = new BaseDBProvider() { };
        final DatabaseResourceAgent agent = provider.getDatabaseResourceAgent();
        // The connection is opened first because the agent refuses to prepare statements before it
        // has one.
        agent.getConnection(true);
        try {
            // Insert parameters follow the column order: key first, then value 5.
            run(agent, BaseDBProvider.buildInsertStatement("NextKeyValue", "KeyName", "KeyValue"), key, 5L);
            // The update template puts the value columns in the set list and the key in the where
            // clause, so the new value 6 is bound before the key.
            run(agent, BaseDBProvider.buildUpdateStatement("NextKeyValue", "KeyName", "KeyValue"), 6L, key);
            final PreparedStatement select = prepare(agent, BaseDBProvider.buildSelectStatement("NextKeyValue", "KeyName", "KeyValue"), key);
            final ResultSet rs = agent.executeQuery(select);
            assertTrue(rs.next());
            // The second selected column holds KeyValue, which the update changed from 5 to 6.
            assertEquals(6L, rs.getLong(2));
            // Delete reports one affected row, and the count query then finds none for the key.
            assertEquals(1, run(agent, BaseDBProvider.buildDeleteStatement("NextKeyValue", "KeyName"), key));
            final ResultSet count = agent.executeQuery(prepare(agent, BaseDBProvider.buildCountStatement("NextKeyValue", "KeyName"), key));
            assertTrue(count.next());
            assertEquals(0, count.getInt(1));
        } finally {
            // The provider is closed in finally so a failing assertion does not leave it open.
            provider.close();
        }
    }

    @Test
    void lastUpdateTakesTheTimeFunction() {
        // A column named last_update gets ${db_current_time_function} instead of a ? in both
        // templates; the update template ends with a space after the where clause.
        assertEquals("update ${db_table_prefix}t set a=?, last_update=${db_current_time_function} where id=? ",
                BaseDBProvider.buildUpdateStatement("t", "id", "a", "last_update"));
        assertEquals("insert into ${db_table_prefix}t (id, a, last_update) values(?, ?, ${db_current_time_function})",
                BaseDBProvider.buildInsertStatement("t", "id", "a", "last_update"));
    }

    @Test
    void keyValueIsANewId() throws Exception {
        final BaseDBProvider provider = new BaseDBProvider() { };
        final Id first = provider.createKeyValue("rtrack");
        // Two calls for the same "rtrack" name return ids one apart, e.g. 41 then 42.
        assertEquals(first.longValue() + 1, provider.createKeyValue("rtrack").longValue());
    }

    private static PreparedStatement prepare(final DatabaseResourceAgent agent, final String template, final Object... values)
            throws Exception {
        // The template is normalized before preparing, and the values are bound by 1-based
        // position in the order given.
        final PreparedStatement ps = agent.getPreparedStatement(DatabaseAgent.getDatabaseInstance().normalizeSQLStatement(template));
        for (int index = 0; index < values.length; index++) {
            ps.setObject(index + 1, values[index]);
        }
        return ps;
    }

    private static int run(final DatabaseResourceAgent agent, final String template, final Object... values) throws Exception {
        return agent.executeUpdate(prepare(agent, template, values));
    }
}
