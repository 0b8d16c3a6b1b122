/*
 * Checks that DatabaseResourceAgent hands one connection to both its owner and other callers.
 * Closing resources on behalf of a caller other than the owner leaves the connection and
 * statements open. Closing on behalf of the owner closes them. Preparing a statement before any
 * connection is open is refused.
 */
package com.quatator.database.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.database.MariaDB;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseResourceAgentTest {

    @BeforeAll
    static void setUp() throws Exception {
        MariaDB.setUp();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void usersShareOneConnectionThatOnlyTheOwnerCloses() throws Exception {
        final Object owner = new Object();
        final Object user = new Object();
        final DatabaseResourceAgent agent = new DatabaseResourceAgent(owner);
        // The first request opens the connection with auto-commit off.
        final Connection connection = agent.getConnection(false);
        final PreparedStatement ownersStatement = agent.getPreparedStatement("select 1");
        agent.executeQuery(ownersStatement);

        // A later request with true returns the same connection, and auto-commit stays off, as the
        // assertions below show.
        final Connection usersConnection = agent.getConnection(true);
        final PreparedStatement usersStatement = agent.getPreparedStatement("select 2");
        agent.executeQuery(usersStatement);
        assertTrue(connection == usersConnection);
        // A close on behalf of the non-owner leaves the connection and the owner's statement open.
        agent.closeDatabaseResources(user);
        assertFalse(connection.isClosed());
        assertFalse(connection.getAutoCommit());
        assertFalse(ownersStatement.isClosed());

        // Only the owner's close shuts the shared connection and its statements.
        agent.closeDatabaseResources(owner);
        assertTrue(connection.isClosed());
        assertTrue(ownersStatement.isClosed());
    }

    @Test
    void statementBeforeConnectionIsRefused() {
        // No getConnection call came first, so preparing a statement throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new DatabaseResourceAgent(this).getPreparedStatement("select 1"));
    }
}
