/*
 * Tests ObjectCache with a TimeBasedCacheRefresher: evicting the least recently used entry at the
 * size limit, dropping stale entries on lookup, and releasing IResourceDestroyer values when they
 * leave. It also covers reading the limits from AppProperties and evicting an entry stored under a
 * null key.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ObjectCacheTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Separates access times, which the refresher keeps to the millisecond. */
    private static void tick() throws InterruptedException {
        Thread.sleep(5);
    }

    @Test
    void evictsLeastRecentlyUsedEntryWhenFull() throws Exception {
        // With room for two, the lookup of a after b makes b the least recently used, so adding c
        // evicts b and keeps a.
        final ObjectCache<String, String> cache = new ObjectCache<>(new TimeBasedCacheRefresher<String>(5), 2);
        cache.update("a", "A");
        tick();
        cache.update("b", "B");
        tick();
        assertEquals("A", cache.lookup("a"));
        tick();
        cache.update("c", "C");

        assertEquals(2, cache.getContents().size());
        assertNull(cache.lookup("b"));
        assertEquals("A", cache.lookup("a"));
        assertEquals("C", cache.lookup("c"));
    }

    @Test
    void staleEntryIsDroppedOnLookup() {
        final List<Object> removed = new ArrayList<>();
        // An age of 0 makes each entry stale at once, so the first lookup removes it and reports
        // its key through onRemove.
        final ObjectCache<String, String> cache = new ObjectCache<>(new TimeBasedCacheRefresher<String>(0) {
            @Override
            public void onRemove(Object key, ObjectCache.Entry<String> deadEntry) {
                removed.add(key);
            }
        }, 10);
        cache.update("k", "v");

        assertNull(cache.lookup("k"));
        assertTrue(cache.getContents().isEmpty());
        assertEquals(Arrays.asList("k"), removed);
    }

    @Test
    void removedAndEvictedValuesAreReleased() {
        final List<String> released = new ArrayList<>();
        // With capacity 1, adding b evicts a, whose value is released first. Removing b releases
        // it second, giving the order a, b.
        final ObjectCache<String, IResourceDestroyer> cache = new ObjectCache<>(new TimeBasedCacheRefresher<>(5), 1);
        cache.update("a", () -> released.add("a"));
        cache.update("b", () -> released.add("b"));
        cache.remove("b");

        assertEquals(Arrays.asList("a", "b"), released);
    }

    @Test
    void sizeAndAgeComeFromProperties() throws Exception {
        AppProperties.getAppProperties().setProperty("t.cache_max_size", "1", false);
        // The size key is set to 1, which overrides the default 10. The age key is unset, so its
        // default 5 is used, and the second update evicts a.
        final ObjectCache<String, String> cache = new ObjectCache<>("t.cache_age_in_minutes", 5, "t.cache_max_size", 10);
        cache.update("a", "A");
        cache.update("b", "B");

        assertEquals(Arrays.asList("b"), new ArrayList<>(cache.getContents().keySet()));
    }

    @Test
    void entryUnderNullKeyIsEvictedWhenFull() {
        final ObjectCache<String, String> cache = new ObjectCache<>(new TimeBasedCacheRefresher<String>(5), 1, false);
        cache.update(null, "N");
        // The timeout fails the test instead of hanging if evicting the null-keyed entry never
        // finishes.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> cache.update("b", "B"));

        assertEquals(Arrays.asList("b"), new ArrayList<>(cache.getContents().keySet()));
    }
}
