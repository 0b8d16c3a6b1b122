/*
 * Covers TemporaryFileCacheManager, which keeps byte arrays in files under a directory, one file
 * per key. It also covers FileRotator, which shifts numbered copies of a file once the file
 * reaches a size. Each test works in its own temporary directory.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemporaryFileCacheManagerTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @TempDir
    Path dir;

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lists the file names in the cache directory. list() returns null if the directory is gone,
     * so the zero-length checks also require the directory to still exist.
     */
    private String[] files() {
        return this.dir.resolve("blocks").toFile().list();
    }

    @Test
    void blocksAreSpilledToFilesAndReadBackByKey() throws Exception {
        final TemporaryFileCacheManager cache =
            new TemporaryFileCacheManager("blk", ".bin", this.dir.resolve("blocks").toString(), null);
        cache.add("b", bytes("second"));
        cache.add("a", bytes("first"));
        // update replaces b's bytes in place, so two keys still leave two files.
        cache.update("b", bytes("changed"));

        assertArrayEquals(bytes("changed"), cache.loadMemory("b"));
        final List<Object> keys = new ArrayList<>();
        cache.iterator().forEachRemaining(entry -> keys.add(entry.getKey()));
        // Keys come back sorted, a before b, although b was added first.
        assertEquals(Arrays.asList("a", "b"), keys);
        assertEquals(2, files().length);

        assertTrue(cache.deleteEntry("a"));
        // A second delete of the same key returns false.
        assertFalse(cache.deleteEntry("a"));
        cache.deleteEntireCache();
        assertEquals(0, files().length);
        // After the whole cache is deleted, loading a key fails with APException.
        assertThrows(APException.class, () -> cache.loadMemory("b"));
    }

    @Test
    void fileAtTheMaximumSizeIsRotated() throws Exception {
        final Path log = this.dir.resolve("perf.log");
        Files.write(log, bytes("new!"));
        Files.write(this.dir.resolve("perf.log.1"), bytes("one"));
        Files.write(this.dir.resolve("perf.log.2"), bytes("two"));
        // perf.log is 4 bytes, equal to the limit of 4, so it becomes perf.log.1 and the old .1
        // moves to .2. The old .2 is gone, because only 2 numbered copies are kept.
        new FileRotator(4, 2).rotate(log.toFile());

        assertFalse(Files.exists(log));
        assertEquals("new!", new String(Files.readAllBytes(this.dir.resolve("perf.log.1")), StandardCharsets.UTF_8));
        assertEquals("one", new String(Files.readAllBytes(this.dir.resolve("perf.log.2")), StandardCharsets.UTF_8));

        Files.write(log, bytes("abc"));
        // Three bytes is under the limit, so the file stays where it is.
        new FileRotator(4, 2).rotate(log.toFile());
        assertTrue(Files.exists(log));
    }
}
