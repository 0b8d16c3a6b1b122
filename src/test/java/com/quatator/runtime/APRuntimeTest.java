/*
 * Checks the memory arithmetic APRuntime reports and its low-memory check against the configured
 * threshold and an explicit one.
 */
package com.quatator.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APRuntimeTest {

    @BeforeAll
    static void configure() {
        // With the threshold at Long.MAX_VALUE, available memory is always below it, so the
        // no-argument check must report low memory.
        AppProperties.getAppProperties().setProperty("low_memory_threshold", Long.toString(Long.MAX_VALUE), false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void reportsMemoryAndLowMemoryAgainstTheThreshold() {
        final APRuntime runtime = new APRuntime();
        assertEquals(runtime.getTotalMemory() - runtime.getFreeMemory(), runtime.getUsedMemory());
        assertEquals(runtime.getMaxMemory() - runtime.getUsedMemory(), runtime.getAvailableMemory());
        assertTrue(runtime.lowMemoryConditions());
        // An explicit threshold of 0 replaces the configured one, and with it the check reports
        // false.
        assertFalse(runtime.lowMemoryConditions(0));
        // toString leads with the warning while the configured threshold marks memory as low.
        assertTrue(runtime.toString().startsWith("LOW MEMORY CONDITIONS!"), runtime.toString());
    }
}
