/*
 * Checks that the coordinator splits a list of tasks across worker threads, runs them to the end,
 * counts failures and reports progress as a fraction where 1.0 means done. Each worker runs the
 * tasks it is handed and records successes in a shared list. It reports each task through
 * trackSuccessfulCompletion or trackFailedCompletion.
 */
package com.quatator.threading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class WorkerThreadCoordinatorTest {

    /**
     * Synchronized because several worker threads add to it at once. JUnit makes a new instance
     * for each test, so each test starts with an empty list.
     */
    private final List<Integer> done = Collections.synchronizedList(new ArrayList<>());

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Records each task; a negative task fails. */
    private WorkerThread<Integer> worker(List<Integer> tasks) {
        // The coordinator calls this with each thread's share of the tasks. Each task ends in
        // exactly one track call, success or failure, which is what the progress figure counts.
        return new WorkerThread<Integer>() {
            @Override
            public void run() {
                for (final Integer task : tasks) {
                    if (task < 0) {
                        trackFailedCompletion(new IllegalArgumentException("task " + task));
                    } else {
                        WorkerThreadCoordinatorTest.this.done.add(task);
                        trackSuccessfulCompletion();
                    }
                }
            }
        };
    }

    @Test
    void tasksAreSplitAcrossThreadsAndAllComplete() throws Exception {
        final WorkerThreadCoordinator<Integer> coordinator =
            new WorkerThreadCoordinator<>(Arrays.asList(1, 2, 3, 4, 5), 2, this::worker);

        // True here because no task failed, and the assertions after it see the finished work.
        assertTrue(coordinator.dispatchWork(null, true));
        assertEquals(2, coordinator.getThreadPool(WorkerThread.class).length);
        // Sorting through a TreeSet makes the check independent of which thread ran which task,
        // and in what order.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), new ArrayList<>(new TreeSet<>(this.done)));
        assertEquals(1.0, coordinator.getPercentComplete());
    }

    @Test
    void failedTaskIsCountedAndReported() throws Exception {
        // The thread count comes from a supplier, here 3 threads for four tasks.
        final WorkerThreadCoordinator<Integer> coordinator =
            new WorkerThreadCoordinator<>(Arrays.asList(1, -2, 3, 4), () -> 3, this::worker);

        // Task -2 fails, so dispatchWork returns false and one exception is kept. Progress still
        // reaches 1.0 because failed tasks count as finished.
        assertFalse(coordinator.dispatchWork(null, true));
        assertFalse(coordinator.allTasksCompletedSuccessfully());
        assertEquals(1, coordinator.getExceptionsEncountered().length);
        assertEquals(1.0, coordinator.getPercentComplete());
    }

    @Test
    void noTasksIsCompleteOnTheSameScale() throws Exception {
        final WorkerThreadCoordinator<Integer> coordinator =
            new WorkerThreadCoordinator<>(Collections.emptyList(), 2, this::worker);

        // An empty task list starts no threads and still reports 1.0.
        assertEquals(0, coordinator.getThreadPool(WorkerThread.class).length);
        assertEquals(1.0, coordinator.getPercentComplete());
    }
}
