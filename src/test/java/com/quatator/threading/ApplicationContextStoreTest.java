/*
 * Checks that context stores and ThreadLocalStorage keep values per thread. One thread's items are
 * invisible to another, clearing one store leaves the others alone, and clearAll empties every
 * store on the current thread.
 */
package com.quatator.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ApplicationContextStoreTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * USER and ROLE are anonymous subclasses, each a separate store under its own name.
     */
    private static final ApplicationContextStore<String> USER = new ApplicationContextStore<String>("user") { };

    private static final ApplicationContextStore<String> ROLE = new ApplicationContextStore<String>("role") { };

    private static final ThreadLocalStorage<String> TLS = new ThreadLocalStorage<>();

    /**
     * Runs the read on a fresh thread and waits for it, so the result shows what a thread that
     * never set anything sees.
     */
    private static <T> T onOtherThread(Supplier<T> read) throws InterruptedException {
        final AtomicReference<T> seen = new AtomicReference<>();
        final Thread thread = new Thread(() -> seen.set(read.get()));
        thread.start();
        thread.join();
        return seen.get();
    }

    @Test
    void eachThreadKeepsItsOwnItems() throws Exception {
        USER.setItem("alice");
        ROLE.setItem("admin");
        TLS.set("t");

        assertEquals("alice", USER.getItem());
        assertEquals("admin", ROLE.getItem());
        assertNull(onOtherThread(USER::getItem));
        assertNull(onOtherThread(TLS::get));

        // Clearing USER leaves ROLE's item in place.
        USER.clear();
        assertFalse(USER.exists());
        assertEquals("admin", ROLE.getItem());
    }

    @Test
    void clearAllEmptiesTheCurrentThread() {
        ROLE.setItem("admin");
        TLS.set("t");
        // clearAll also reaches the context stores, so ROLE is empty afterwards along with TLS.
        ThreadLocalStorage.clearAll();

        assertNull(ROLE.getItem());
        assertFalse(TLS.exists());
    }
}
