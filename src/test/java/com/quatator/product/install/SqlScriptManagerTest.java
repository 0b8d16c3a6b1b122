/*
 * Runs SQL script packages against a MariaDB test database and checks their effect through
 * information_schema. A package directory holds sqlOrder.properties, which lists the scripts to
 * load and to drop, and the scripts themselves under mysql/. Tests write their packages into a
 * shared temporary directory. Tables are dropped before the tests run and after each test that
 * creates one, so a failed run does not block the next.
 */
package com.quatator.product.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.database.MariaDB;
import com.quatator.product.install.exception.PartialDatabaseInstallException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlScriptManagerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        MariaDB.setUp();
        // A leftover table from an earlier failed run would make the create scripts fail.
        dropTables();
    }

    /** Drops what a failed earlier run may have left. */
    private static void dropTables() throws SQLException {
        try (Connection connection = MariaDB.root()) {
            // One statement drops all three test tables, and "if exists" lets it run whether or
            // not they are present.
            connection.createStatement().execute("drop table if exists sql_pkg_z, sql_pkg_partial, sql_pkg_quote");
        }
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static void write(final String file, final String content) throws Exception {
        final Path path = dir.resolve(file);
        // Creates the package folder and its mysql/ subfolder before writing.
        Files.createDirectories(path.getParent());
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns how many tables in schema 'test' have this name: 1 when the table exists and 0
     * otherwise, not the table's row count.
     */
    private static int rows(final String table) throws SQLException {
        try (Connection connection = MariaDB.root(); ResultSet resultSet = connection.createStatement().executeQuery(
            "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'test' AND table_name = '" + table + "'")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    void loadsAndDropsPackageTwice() throws Exception {
        // Lists create.sql as the load script and drop.sql as the drop sequence.
        write("pkg/sqlOrder.properties", "orderedSqlScriptList=create.sql\norderedDropSequence=drop.sql\n");
        write("pkg/mysql/create.sql", "create table sql_pkg_z(a int); insert into sql_pkg_z values (1);");
        write("pkg/mysql/drop.sql", "drop table sql_pkg_z;");
        final SqlScriptManager manager = new SqlScriptManager(dir.toString());

        // Two rounds with the same manager show that a package can be loaded again after it is
        // dropped.
        for (int round = 0; round < 2; round++) {
            manager.loadSQLPackage("pkg");
            assertEquals(1, rows("sql_pkg_z"));
            manager.dropSQLPackage("pkg");
            assertEquals(0, rows("sql_pkg_z"));
        }
    }

    @Test
    void literalEndingInDoubledQuoteDoesNotSwallowLaterStatements() throws Exception {
        write("quote/sqlOrder.properties", "orderedSqlScriptList=create.sql\n");
        // 'x''' is x followed by a doubled, escaped quote, giving the value x'. If the splitter
        // read the last quote as opening a new literal, the second insert would be taken into it.
        write("quote/mysql/create.sql", "create table sql_pkg_quote(a varchar(9));\n"
            + "insert into sql_pkg_quote values ('x''');\ninsert into sql_pkg_quote values ('y');\n");
        try {
            new SqlScriptManager(dir.toString()).loadSQLPackage("quote");
            try (Connection connection = MariaDB.root(); ResultSet resultSet = connection.createStatement().executeQuery(
                "SELECT a FROM sql_pkg_quote ORDER BY a")) {
                final StringBuilder values = new StringBuilder();
                while (resultSet.next()) {
                    values.append(resultSet.getString(1)).append(',');
                }
                // Sorted, x' comes before y, so both inserts ran: "x',y,".
                assertEquals("x',y,", values.toString());
            }
        } finally {
            dropTables();
        }
    }

    @Test
    void failureAfterSuccessIsPartialInstall() throws Exception {
        write("bad/sqlOrder.properties", "orderedSqlScriptList=create.sql\n");
        // The create statement succeeds, then the insert into a missing table fails, so part of
        // the package is already applied.
        write("bad/mysql/create.sql", "create table sql_pkg_partial(a int); insert into no_such_table values (1);");
        try {
            assertThrows(PartialDatabaseInstallException.class, () -> new SqlScriptManager(dir.toString()).loadSQLPackage("bad"));
        } finally {
            // Removes sql_pkg_partial, which the failed load left behind.
            dropTables();
        }
    }
}
