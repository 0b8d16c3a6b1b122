/*
 * Checks what ExceptionReport draws from an exception: a detailed message with SQL details, a
 * high-level message naming the type, the root cause and the stack text. It also checks the
 * fallbacks when no exception is given.
 */
package com.quatator.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ExceptionReportTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void reportsTheMessageSqlDetailsAndRootCause() {
        final SQLException cause = new SQLException("bad", "S1", 5);
        final ExceptionReport report = new ExceptionReport(new RuntimeException("outer", cause));
        // SQL state S1, error number 5 and text bad come from the SQLException one level down.
        // They follow the outer message in this fixed format, trailing space included.
        assertEquals("outer SQL State: 'S1' SQL Error Number: '5' SQL Error Text: 'bad' ", report.getDetailedMessage());
        assertEquals("An exception of type: 'java.lang.RuntimeException' was raised.", report.getHighLevelMessage());
        // The root cause is the innermost throwable, here the SQLException itself.
        assertEquals(cause, report.getRootCause());
        assertTrue(report.getDetailedSystemInformation().contains("Caused by: java.sql.SQLException: bad"));
    }

    @Test
    void reportsWithoutAnException() {
        // A null exception gives the fixed fallback message, no root cause, and empty system
        // information rather than null.
        final ExceptionReport report = new ExceptionReport(null, "x");
        assertEquals("No detailed error information was provided by the system.", report.getDetailedMessage());
        assertNull(report.getRootCause());
        assertEquals("", report.getDetailedSystemInformation());
    }
}
