/*
 * Tests LoggingManager.initialize with two configuration files: a JVM-level one that sends records
 * through a FileHandler under ${log_dir}, and an application one that adds a ConsoleHandler. It
 * also tests that ExceptionLogger writes every level of a cause chain, with the SQL state of each
 * chained SQLException, and that DefaultLogFormatter prints null parameters. All four properties
 * must be set before initialize, because it reads them.
 */
package com.quatator.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingManagerTest {

    /**
     * The directory is static and shared, so it holds the configuration files and the logs for the
     * whole class.
     */
    @TempDir
    static Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void configuresLoggingAndLogsExceptionChainWithSqlState() throws Exception {
        final Path jvm = Files.write(dir.resolve("jvm-logging.properties"), ("handlers=java.util.logging.FileHandler\n"
                + "java.util.logging.FileHandler.pattern=${log_dir}/app%g.log\n"
                + "java.util.logging.FileHandler.formatter=com.quatator.logging.DefaultLogFormatter\n")
                .getBytes(StandardCharsets.UTF_8));
        final Path app = Files.write(dir.resolve("app-logging.properties"), ("com.quatator.level=INFO\n"
                + "com.quatator.portal.handlers=com.quatator.logging.ConsoleHandler\n"
                + "com.quatator.logging.ConsoleHandler.formatter=com.quatator.logging.DefaultLogFormatter\n")
                .getBytes(StandardCharsets.UTF_8));
        final AppProperties properties = AppProperties.getAppProperties();
        properties.setProperty("log_dir", dir.resolve("logs").toString(), false);
        properties.setProperty("logging_config_file", jvm.toString(), false);
        properties.setProperty("application.logging_config_file", app.toString(), false);
        // Monitoring of the configuration file is turned off for this run.
        properties.setProperty("logging_config_file_monitor", "false", false);

        LoggingManager.initialize();
        final SQLException next = new SQLException("worse", "08001", 18);
        final SQLException sql = new SQLException("bad", "42000", 17);
        // The chained SQLException becomes level 1, so the log shows state 42000 at level 0 and
        // 08001 at level 1.
        sql.setNextException(next);
        ExceptionLogger.log(new IllegalStateException("outer", sql), LoggingManagerTest.class, "m");
        final Handler console = LoggingManager.findHandler(Logger.getLogger("com.quatator.logging"), ConsoleHandler.class);
        // The handlers are flushed so the FileHandler's output is on disk before the log file is
        // read.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.flush();
        }

        assertNotNull(console);
        assertEquals(DefaultLogFormatter.class, console.getFormatter().getClass());
        final String log = new String(Files.readAllBytes(dir.resolve("logs/app0.log")), StandardCharsets.UTF_8);
        assertTrue(log.contains("Standard exception info for exception of type: 'java.lang.IllegalStateException' at level: 0"), log);
        assertTrue(log.contains("Cause SQL Exception Info for exception at level 0 - SQL State: '42000'"), log);
        assertTrue(log.contains("Cause SQL Exception Info for exception at level 1 - SQL State: '08001'"), log);
        // The formatter ends each record with "\r\n" on every platform.
        assertTrue(log.contains(" <10> \r\n"), log);
    }

    @Test
    void nullParameterIsFormattedAsNull() {
        final LogRecord record = new LogRecord(Level.INFO, "msg");
        record.setParameters(new Object[] {null, "p"});
        final String line = new DefaultLogFormatter().format(record);
        // A null parameter is printed as "null", each parameter is followed by a space, and the
        // line ends with "\r\n".
        assertTrue(line.endsWith(" null p \r\n"), line);
    }
}
