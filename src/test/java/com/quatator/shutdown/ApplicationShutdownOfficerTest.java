/*
 * Checks that the shared shutdown officer releases registered parts once, last registered first,
 * and carries on past a part that throws. It also checks that shutdown stops the monitor threads
 * running once logging and an object cache are in use.
 */
package com.quatator.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationShutdownOfficerTest {

    @TempDir
    Path dir;

    @Test
    void releasesEachPartOnceLastFirstAndEndsMonitorThreads() throws Exception {
        // After logging is initialized from this file and the cache below is used, two threads
        // whose class names end in $Monitor are expected, and shutdown must end both.
        final Path loggers = Files.write(this.dir.resolve("app-logging.properties"),
                "com.quatator.level=INFO\n".getBytes(StandardCharsets.UTF_8));
        AppProperties.getAppProperties().setProperty("application.logging_config_file", loggers.toString(), false);
        LoggingManager.initialize();
        new ObjectCache<String, String>(5, 2).update("k", "v");

        final List<String> released = new ArrayList<>();
        final ApplicationShutdownOfficer officer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
        officer.register(() -> released.add("first"));
        officer.register(() -> {
            throw new APException("broken");
        });
        officer.register(() -> released.add("last"));
        final List<Thread> monitors = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("$Monitor")).collect(Collectors.toList());
        // This count holds only if no other monitor threads are alive in this JVM.
        assertEquals(2, monitors.size());

        // The second call must release nothing; the list would grow past two entries if parts were
        // released again.
        officer.shutdown();
        officer.shutdown();

        // Two entries show that the throwing part did not stop the others. The last part coming
        // first shows that release runs in reverse order of registration.
        assertEquals(2, released.size());
        assertEquals("last", released.get(0));
        for (Thread monitor : monitors) {
            // Each monitor gets up to 15 seconds to finish after shutdown.
            monitor.join(15000);
            assertFalse(monitor.isAlive(), monitor.getClass().getName());
        }
    }
}
