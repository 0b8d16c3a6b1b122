/*
 * Checks the SQL text and JDBC calls of the database agents without a server, using JDK dynamic
 * proxies of the JDBC interfaces whose calls are answered by lambdas. Before all tests, the table
 * prefix is set to ap_ and an extra substitution schema=s1 is added, and every expected string
 * below depends on these two values. The tests cover the default agent, the date functions and
 * sequence SQL of each agent, the legacy key procedure, paging SQL for three dialects, and
 * Oracle's LOB update and read.
 */
package com.quatator.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.id.Id;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SQL that the agents of the servers that do not run here build, checked without a server. */
class DatabaseAgentTest {

    @BeforeAll
    static void setUp() {
        // Every expected table, sequence and procedure name below carries this ap_ prefix.
        AppProperties.getAppProperties().setProperty("db_table_prefix", "ap_", false);
        // Adds ${schema} as an extra placeholder, which normalizeSQLStatement fills with s1.
        AppProperties.getAppProperties().setProperty("application.additional_db_substitution_props", "schema=s1", false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void defaultAgentIsSqlServer() {
        // Expects the SQL Server agent, because this class sets no agent class property.
        assertTrue(DatabaseAgent.getDatabaseInstance() instanceof SQLDatabaseAgent);
    }

    @Test
    void eachAgentFillsItsTypeFunctionsAndSequence() {
        // Each row holds an agent, its database type, the expected expansion of the two date
        // placeholders, and its sequence statement for the key audit; each XML variant expects the
        // same text as its base agent.
        final Object[][] rows = {
            {new SQLDatabaseAgent(), "sqlserver", "getdate() getdate()", "SELECT NEXT VALUE FOR ap_audit_seq;"},
            {new DB2DatabaseAgent(), "db2", "CURRENT DATE CURRENT TIMESTAMP", "SELECT NEXTVAL FOR ap_audit from SYSIBM.SYSDUMMY1"},
            {new DB2XMLDatabaseAgent(), "db2", "CURRENT DATE CURRENT TIMESTAMP", "SELECT NEXTVAL FOR ap_audit from SYSIBM.SYSDUMMY1"},
            {new OracleDatabaseAgent(), "oracle", "SYSDATE SYSDATE", "SELECT ap_audit_seq.NEXTVAL FROM DUAL"},
            {new OracleXMLDatabaseAgent(), "oracle", "SYSDATE SYSDATE", "SELECT ap_audit_seq.NEXTVAL FROM DUAL"},
        };
        for (final Object[] row : rows) {
            final DatabaseAgent agent = (DatabaseAgent) row[0];
            assertEquals(row[1], agent.getDatabaseType());
            assertEquals(row[2], agent.normalizeSQLStatement("${db_current_date_function} ${db_current_time_function}"));
            // SQL Server and Oracle add _seq to the prefixed name, while DB2 uses ap_audit as it
            // is.
            assertEquals(row[3], agent.generateSequenceStatement("audit"));
        }
    }

    @Test
    void legacyAgentCallsTheKeyProcedure() throws Exception {
        final List<Object> sql = new ArrayList<>();
        // The statement answers 7 to getLong and 0 to executeUpdate, and null to any other call.
        final CallableStatement call = proxy(CallableStatement.class,
                (name, args) -> name.equals("getLong") ? (Object) 7L : name.equals("executeUpdate") ? (Object) 0 : null);
        // Each Connection call records its first argument and returns the statement, so sql.get(0)
        // is the SQL text the agent passes in.
        final Connection connection = proxy(Connection.class, (name, args) -> {
            sql.add(args[0]);
            return call;
        });
        assertEquals(7L, new LegacySQLDatabaseAgent().createId(connection, "audit").longValue());
        // The legacy agent calls the prefixed procedure ap_GetNextKeyValue with two parameters,
        // and the expected text keeps its trailing space.
        assertEquals("{ call ap_GetNextKeyValue(?,?) } ", sql.get(0));
    }

    @Test
    void prefixAndExtraSubstitutionsAreFilled() {
        final DatabaseAgent agent = new OracleDatabaseAgent();
        // Known placeholders are filled, ${schema} from the extra substitutions, while ${unknown}
        // is left as written.
        assertEquals("select * from s1.ap_t where a = ${unknown}", agent.normalizeSQLStatement("select * from ${schema}.${db_table_prefix}t where a = ${unknown}"));
        // A name that already starts with the prefix comes back unchanged instead of becoming
        // ap_ap_t.
        assertEquals("ap_t", agent.prefixTableName("ap_t"));
    }

    @Test
    void pagingSqlKeepsRowsAfterTheOffset() {
        // Offset 20 and page size 10 give 20 + 10 = 30 as the upper bound in each dialect and keep
        // rows numbered above 20, that is rows 21 to 30.
        final MySQLDatabaseAgentTest.Page page = new MySQLDatabaseAgentTest.Page(20, 10);
        // SQL Server replaces the leading select with SELECT TOP 30 and numbers the rows in a CTE.
        assertEquals("WITH CTE AS (  SELECT *, ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) AS ROM_NUM_ap FROM ( SELECT TOP 30   a from t   ) AS TEMP  ) SELECT * FROM CTE WHERE ROM_NUM_ap > 20",
                new SQLDatabaseAgent().getPagingSql("select a from t", page));
        // DB2 limits the inner query with FETCH FIRST 30 ROWS ONLY and numbers the rows with
        // ROWNUMBER().
        assertEquals("SELECT * FROM ( SELECT ROWNUMBER() OVER() AS ROW_NUM_ap, INNER_TABLE.* FROM ( select a from t FETCH FIRST 30 ROWS ONLY) AS INNER_TABLE ) AS OUTER_TABLE WHERE OUTER_TABLE.ROW_NUM_ap > 20  OPTIMIZE FOR 30 ROWS ",
                new DB2DatabaseAgent().getPagingSql("select a from t", page));
        // Oracle keeps ROWNUM <= 30 in the inner query and row numbers above 20 in the outer one.
        assertEquals(" SELECT * FROM ( SELECT TEMP.*, ROWNUM ROW_NUM_ap FROM ( select a from t ) TEMP WHERE ROWNUM <= 30 ) WHERE ROW_NUM_ap > 20",
                new OracleDatabaseAgent().getPagingSql("select a from t", page));
    }

    @Test
    void oracleLobUpdateBindsALongKeyWholeAndRollsBackAFailure() {
        final List<Object> binds = new ArrayList<>();
        final List<String> calls = new ArrayList<>();
        // next answers false, so the agent finds no row for the key.
        final ResultSet noRow = proxy(ResultSet.class, (name, args) -> name.equals("next") ? false : null);
        // Records the value argument of each set call, so binds.get(0) is the key value as bound.
        final PreparedStatement statement = proxy(PreparedStatement.class, (name, args) -> {
            if (name.startsWith("set")) {
                binds.add(args[1]);
            }
            return name.equals("executeQuery") ? noRow : null;
        });
        // getAutoCommit answers true, and the name of every Connection call is recorded for the
        // commit and rollback checks.
        final Connection connection = proxy(Connection.class, (name, args) -> {
            calls.add(name);
            return name.equals("getAutoCommit") ? true : name.equals("prepareStatement") ? statement : null;
        });
        assertThrows(IllegalStateException.class, () -> new OracleDatabaseAgent().updateLOB(connection, "t", "c",
                new DatabaseKey(new Id(3_000_000_000L), "id"), new ByteArrayInputStream(new byte[0]), DatabaseAgent.LOB_BINARY_TYPE, null));
        // 3,000,000,000 is above the int range, so an equal value shows that the key was bound as
        // the whole long.
        assertEquals(3_000_000_000L, binds.get(0));
        // The failed update is rolled back and never committed.
        assertTrue(calls.contains("rollback"));
        assertFalse(calls.contains("commit"));
    }

    @Test
    void oracleBinaryLobOfANullColumnIsNull() throws Exception {
        // Every call on this ResultSet answers null, as for a NULL column, and the binary LOB read
        // returns null.
        assertNull(new OracleDatabaseAgent().getLOB(proxy(ResultSet.class, (name, args) -> null), 1, DatabaseAgent.LOB_BINARY_TYPE));
    }

    /** A JDBC object that answers each call from the given function. */
    interface Answer {
        /**
         * Gets the method name and its arguments; args is null for a call that takes none.
         */
        Object answer(String name, Object[] args);
    }

    /**
     * Builds a JDK dynamic proxy of the one interface that routes every method, equals, hashCode
     * and toString included, to the answer. Where the return type is primitive, the answer must be
     * a non-null value of the matching box type, or the proxy throws.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.answer(method.getName(), args));
    }
}
