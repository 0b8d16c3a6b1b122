/*
 * Exercises CacheManager's disk persistence in a JUnit temporary directory. An item written by one
 * manager is read back by a separate manager, a queued item reaches disk only on commit, an
 * unreadable file yields null, and a name or key part containing '~' is rejected. The cache
 * directory property is set once before all tests, and the shutdown officer stops background work
 * after them.
 */
package com.quatator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.key.MultiPartKey;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheManagerTest {

    @TempDir
    static File DIR;

    @BeforeAll
    static void configure() {
        // Points cache_directory at the temporary directory before any manager is created, so the
        // file names asserted below are looked up inside it.
        AppProperties.getAppProperties().setProperty("cache_directory", DIR.getPath(), false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** A manager with its own MRU cache, so reads come from disk. */
    private static CacheManager<CacheItem> freshManager() {
        return new CacheManager<>("t", CacheManager.createMRUCache("t", 10, 30));
    }

    @Test
    void addedItemIsWrittenToDiskAndReadByAnotherManager() throws Exception {
        final CacheManager<CacheItem> writer = new CacheManager<>("t");
        final CacheItem item = new CacheItem("policy1", "hello");
        final MultiPartKey key = writer.createKey(item);
        writer.addItem(key, item);

        // The expected name joins the manager name, the item id and its version with '~' and ends
        // in .bin.
        assertTrue(new File(DIR, "t~policy1~1.0.bin").isFile());
        assertTrue(item.isPersisted());
        // A fresh manager starts with an empty MRU cache of its own, so the value must come from
        // the file and not from the writer's memory.
        assertEquals("hello", freshManager().getItem(key, true).getPayload());

        assertTrue(writer.removeItem(key));
        assertFalse(new File(DIR, "t~policy1~1.0.bin").exists());
        assertNull(freshManager().getItem(key, true));
    }

    @Test
    void queuedItemIsWrittenOnlyOnCommit() throws Exception {
        final CacheManager<CacheItem> manager = freshManager();
        // With a null second argument the key has no version part, so the expected file is
        // t~queued.bin.
        final MultiPartKey key = manager.createKey("queued", null);
        manager.queueItem(new CacheItem("queued", "q"), manager.createSerializer(key));

        assertFalse(new File(DIR, "t~queued.bin").exists());
        manager.commit();
        assertEquals("q", freshManager().getItem(key, true).getPayload());
    }

    @Test
    void unreadableFileGivesNoItem() throws Exception {
        final CacheManager<CacheItem> manager = freshManager();
        final MultiPartKey key = manager.createKey("broken", null);
        // Three arbitrary bytes take the place of a serialized object, and getItem must return
        // null rather than throw.
        Files.write(new File(DIR, "t~broken.bin").toPath(), new byte[] {1, 2, 3});

        assertNull(manager.getItem(key, true));
    }

    @Test
    void keyPartsMayNotHoldTheDelimiter() {
        // '~' separates the key parts, so it is refused both in the manager name and in a key
        // part.
        assertThrows(IllegalArgumentException.class, () -> new CacheManager<CacheItem>("a~b"));
        assertThrows(IllegalArgumentException.class, () -> freshManager().createKey("x~y", null));
    }
}
