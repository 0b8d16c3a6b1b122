/*
 * Tests pooling of objects by key, through both a keyed manager and a single pool, with a factory
 * that stamps each new object with a running creation count. Which object comes back from a
 * reserve, and how far the counter has moved, show whether an object was reused, left out of the
 * pool or replaced. JUnit makes a fresh test instance for each test method, so the counter starts
 * at zero in every test. The shared shutdown officer is stopped once, after all tests have run.
 */
package com.quatator.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ObjectPoolManagerTest {

    /**
     * Counts factory calls within one test; the assertions read it to tell reuse from fresh
     * creation.
     */
    private final AtomicInteger created = new AtomicInteger();

    /**
     * Each object's text is its key followed by the count after creation, so the first object made
     * for "a" reads "a1" and the next object made for any key gets 2.
     */
    private final IPoolableObjectFactory<String, StringBuilder> factory =
        key -> new StringBuilder(key + this.created.incrementAndGet());

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void returnedObjectIsReusedForTheSameKey() throws Exception {
        final ObjectPoolManager<String, StringBuilder> manager = new ObjectPoolManager<>("test.pool");
        // Reserving "a" creates "a1" (count 1), and unreserving hands it back to the manager's
        // pool for key "a".
        final StringBuilder first = manager.reserve("a", this.factory);
        manager.unreserve("a", first);

        // The second reserve of "a" must return the returned object rather than call the factory;
        // the "b2" check proves the factory ran only once before it.
        assertSame(first, manager.reserve("a", this.factory));
        assertEquals("b2", manager.reserve("b", this.factory).toString());
    }

    @Test
    void objectsBeyondTheMaximumAreNotPooled() throws Exception {
        // A pool for key "k" with a maximum of one object.
        final ObjectPool<String, StringBuilder> pool = new ObjectPool<>("k", 1);
        final StringBuilder pooled = pool.reserve(this.factory);
        // The pool already holds its single allowed object, so this second object (count 2) lies
        // beyond the maximum.
        final StringBuilder transientObject = pool.reserve(this.factory);
        // The extra object is returned first, so a pool that kept whatever came back first would
        // hold it instead of the pooled one.
        pool.unreserve(transientObject);
        pool.unreserve(pooled);

        assertSame(pooled, pool.reserve(this.factory));
        // The object beyond the maximum was not kept, so this reserve calls the factory again.
        assertNotSame(transientObject, pool.reserve(this.factory));
        // Three creations: the pooled object, the extra one, and the new one made by the previous
        // reserve.
        assertEquals(3, this.created.get());
    }

    @Test
    void invalidatedObjectFreesItsPlace() throws Exception {
        final ObjectPool<String, StringBuilder> pool = new ObjectPool<>("k", 1);
        final StringBuilder bad = pool.reserve(this.factory);
        // The object is invalidated while it is still reserved and only then unreserved.
        pool.invalidate(bad);
        pool.unreserve(bad);
        final StringBuilder replacement = pool.reserve(this.factory);
        pool.unreserve(replacement);

        // The replacement comes back on the next reserve, so after invalidation the pool had room
        // for it even with a maximum of one.
        assertSame(replacement, pool.reserve(this.factory));
    }

    @Test
    void maximumPoolSizeComesFromCategoryProperty() throws Exception {
        // A maximum of zero for the "small" category means nothing returned to this manager can be
        // kept.
        AppProperties.getAppProperties().setProperty("small.max_pool_size", "0", false);
        final ObjectPoolManager<String, StringBuilder> manager = new ObjectPoolManager<>(5, "small");
        final StringBuilder first = manager.reserve("a", this.factory);
        manager.unreserve("a", first);

        // With no room in the pool, the returned object is dropped and a new one is created.
        assertNotSame(first, manager.reserve("a", this.factory));
    }
}
