/*
 * Checks that the background monitor of a cache directory deletes files older than the life span
 * given to acquire and keeps newer ones. A static block shortens the monitor interval to 50 ms
 * before any test runs, and the shutdown officer stops background work once all tests are done.
 */
package com.quatator.cache;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheDirectoryTest {

    static {
        // This runs when the test class loads, so the short interval is set before the first
        // acquire call.
        AppProperties.getAppProperties().setProperty("cache_directory_monitor_interval_milliseconds", "50", false);
    }

    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void monitorPurgesFilesOlderThanTheLifeSpan() throws Exception {
        final CacheDirectory cacheDirectory = CacheDirectory.acquire(this.dir.toFile(), 30);
        final File old = new File(cacheDirectory.getDirectory(), "old.bin");
        final File fresh = new File(cacheDirectory.getDirectory(), "fresh.bin");
        Files.write(old.toPath(), new byte[] {1});
        Files.write(fresh.toPath(), new byte[] {1});
        assertTrue(old.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000));

        // Polls every 50 ms for at most 200 rounds, about ten seconds, and stops as soon as the
        // monitor has removed the old file.
        for (int i = 0; i < 200 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(!old.exists() && fresh.exists());
    }
}
