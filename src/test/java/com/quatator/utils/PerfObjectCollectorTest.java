/*
 * Points the performance results file at a temporary path and checks that timed units of work
 * recorded between beginTran and endTran reach that file. A collector thread writes the file, so
 * the assertions go through awaitLine, which polls it.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfObjectCollectorTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void configure() {
        // Set once before any test, so the results file is configured before the first transaction
        // begins.
        AppProperties.getAppProperties().setProperty("PERFORMANCE_RESULTS_FILENAME", dir.resolve("perf.txt").toString(), false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Waits for the collector thread to write a line containing the text; returns that line. */
    private static String awaitLine(String text) throws Exception {
        final Path file = dir.resolve("perf.txt");
        // Tries up to 100 times, 50 ms apart, for about five seconds. An empty string on timeout
        // makes the contains check fail instead of throwing.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file)) {
                for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    void unitOfWorkIsWrittenToTheResultsFile() throws Exception {
        final long tran = PerfObjectCollector.beginTran();
        PerfObjectCollector.startNew("load policy").stop();
        PerfObjectCollector.endTran(tran);

        // The expected text is the unit's quoted name followed by its nesting level, 0.
        assertTrue(awaitLine("'load policy' (level 0)").contains("took"));
    }

    @Test
    void nestedTransactionIsWrittenWholeAtTheOuterEnd() throws Exception {
        final long outer = PerfObjectCollector.beginTran();
        PerfObjectCollector.startNew("outer-before").stop();
        final long inner = PerfObjectCollector.beginTran();
        PerfObjectCollector.startNew("inner").stop();
        // Ending the inner handle does not end the outer transaction. The check waits for
        // outer-after, which is recorded only after the inner end and is written when the outer
        // handle ends.
        PerfObjectCollector.endTran(inner);
        PerfObjectCollector.startNew("outer-after").stop();
        PerfObjectCollector.endTran(outer);

        assertTrue(awaitLine("'outer-after'").contains("took"));
    }
}
