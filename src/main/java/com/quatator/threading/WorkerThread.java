package com.quatator.threading;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>WorkerThread</code> provides a way for the work to be tracked by a
 * {@link WorkerThreadCoordinator}. This class satisfies the runnable interface
 * and enables a synchronized list of exceptions to be collated after a given
 * worker thread has completed.
 */

public abstract class WorkerThread<T> extends Thread {

    /**
     * Reference to the parent WorkerThreadCoordinator instance this instance is attached to
     */
    private WorkerThreadCoordinator<T> coordinator;

    /**
     * Exception list to accumulate the exceptions that were thrown during this thread's run
     */
    private List<Exception> exceptionList = new ArrayList<Exception>();

    /**
     * Abstracts the tracking of failed task completions, synchronizes on the list.
     *
     * @param caughtException
     *            the exception to add to the list
     */
    protected synchronized void trackFailedCompletion(Exception caughtException) {

        // Locks the thread object itself, the same monitor Thread.join waits on.
        this.exceptionList.add(caughtException);

        if (this.coordinator != null) {
            // Counts one failed task per call, so it should be called once for each failing task.
            this.coordinator.trackCompletion(false);
        }
    }

    /**
     * Synchronize access to the exception list and retrieve the exceptions so
     * far.
     *
     * @return the list of captured exceptions.
     */
    public synchronized List<Exception> getExceptions() {

        List<Exception> returnList = new ArrayList<Exception>();
        // Returns a copy, so callers can read it while the thread keeps adding.
        returnList.addAll(this.exceptionList);
        return returnList;
    }

    /**
     * Synchronize the exception list have its size and determine if the worker
     * thread ran cleanly (with no exceptions)
     *
     * @return true if the underlying list was of size 0
     */
    public synchronized boolean ranClean() {
        return this.exceptionList.size() == 0;
    }

    /**
     * Sets the WorkerThreadCoordinator instance for this instance. A null coordinator is ignored.
     * 
     * @param coordinator the WorkerThreadCoordinator instance to set for this instance.
     */
    void setWorkerThreadCoordinator(WorkerThreadCoordinator<T> coordinator)
    {
        if(coordinator != null) {

            // A null is ignored, so an attached coordinator cannot be detached.
            this.coordinator = coordinator;
        }
    }

    /**
     * Tracks a successful completion with the associated WorkerThreadCoordinator instance, which may be null.
     */
    protected void trackSuccessfulCompletion()
    {
        // Without a coordinator, successes are counted nowhere.
        if (this.coordinator != null) {
            this.coordinator.trackCompletion(true);
        }
    }
}
