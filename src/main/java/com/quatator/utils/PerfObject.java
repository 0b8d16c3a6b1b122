package com.quatator.utils;

import com.quatator.runtime.APRuntime;

/**
 * Performance evaluation object.
 *
 * The performance object can be instantiated and started on creation or can be manually started
 * later by calling start().
 *
 * The performance object can be re-used  by calling restart(). This can be useful when evaluating
 * the performance time for a loop operation in a large iteration, where the overhead of creating
 * instances could affect the performance of the unit of work being timed, especially if
 * RuntimeStatistics are being collected.
 *
 * A performance object created with the package-private no-argument constructor is inactive.
 * An inactive object can't be started, restarted or stopped.
 */
public final class PerfObject implements Cloneable {
    /**
     * Marker value indicating that the time has not yet been set.
     */
    private static final int NOT_INITIALIZED = -1;

    /**
     * Marker value indicating that the object is inactive and cannot
     * collect any performance data.
     */
    private static final int INACTIVE = -2;

    /**
     * The start time of this PerfObject.
     */
    private long startTime;

    /**
     * The string description of the unit of work represented by this PerfObject.
     */
    private String unitOfWork;

    /**
     * The end time of this PerfObject.
     */
    private long endTime;

    /**
     * The nest level of this PerfObject.
     */
    private int nestLevel;

    /**
     * The runtime statistics for this PerfObject.
     */
    private APRuntime runtime;

    /**
     * Constructor.
     *
     * @param unitOfWorkIn the identifier.
     * @param startTimerNow flag indicating whether to start the timer right away.
     */
    public PerfObject(String unitOfWorkIn, boolean startTimerNow) {
        // NOT_INITIALIZED (-1) and INACTIVE (-2) share the time fields with real timestamps.
        // System.currentTimeMillis() values are positive, so the markers cannot collide with a
        // real time.
        this.unitOfWork = unitOfWorkIn;
        this.endTime = NOT_INITIALIZED;
        this.startTime = NOT_INITIALIZED;
        if (startTimerNow) {
            start();
        }
    }

    /**
     * Constructor.
     *
     * @param src the source object.
     */
    public PerfObject(PerfObject src) {
        // The runtime reference is shared with the source, not copied.
        this.startTime = src.startTime;
        this.unitOfWork = src.unitOfWork;
        this.endTime = src.endTime;
        this.nestLevel = src.nestLevel;
        this.runtime = src.runtime;
    }

    /**
     * Inactive.
     */
    PerfObject() {
        // unitOfWork stays null. toString() never reads it while the object is inactive.
        this.endTime = INACTIVE;
        this.startTime = INACTIVE;
    }

    /**
     * Restarts the timer with a new unit of work.
     *
     * @param newUnitOfWork The unit of work string
     */
    public void restart(String newUnitOfWork) {

        if (this.startTime == INACTIVE) {
            return;
        }

        //
        // Store a copy of this perfObject in the collector
        //
        PerfObjectCollector.replace((PerfObject) clone());

        // The snapshot handed to the collector was taken before these fields are overwritten. If
        // stop() was not called first, the snapshot has no end time.
        this.unitOfWork = newUnitOfWork;
        start();
    }

    /**
     * Starts the timer.
     */
    public void start() {

        if (this.startTime == INACTIVE) {
            return;
        }

        // Resetting the end time lets a restarted object report as running, and lets stop() record
        // the new end time.
        this.endTime = NOT_INITIALIZED;

        // When statistics are not required, runtime keeps its previous value, which may be null.
        if (PerfObjectCollector.requiresRuntimeStats()) {
            this.runtime = new APRuntime();
        }

        // The start time is taken after APRuntime is built, so its construction is not included in
        // the timing.
        this.startTime = System.currentTimeMillis();

        //
        // Automatically plug into the tracking mechanism ...
        //
        PerfObjectCollector.add(this);
    }

    /**
     * Stops the timer and sets the end time.
     *
     * @return the performance report from this object
     */
    public String stop() {

        // An inactive object skips all checks and just returns its fixed message.
        if (this.startTime != INACTIVE) {
            if (this.startTime == NOT_INITIALIZED) {
                throw new IllegalStateException("Cannot call stop() before start() or restart(). Recheck logic.");
            }
            // Only the first stop() sets the end time. Example: start at 1000 and stop at 1250
            // gives 250ms, and a later stop() still reports 250ms.
            if (this.endTime == NOT_INITIALIZED) {
                this.endTime = System.currentTimeMillis();
            }
            if (this.runtime != null) {
                this.runtime.refresh();
            }
        }
        return toString();
    }

    /**
     * Determines whether a performance object has been stopped.
     *
     * @return <code>true</code> if the object has been stopped; <code>false</code>
     * otherwise.
     */
    public boolean isStopped() {
        // An inactive object always counts as stopped.
        if (this.startTime == INACTIVE) {
            return true;
        }
        return this.endTime != NOT_INITIALIZED;
    }

    /**
     * Returns the total elapsed time for the measurement.
     *
     * @return the total time taken for this operation in milliseconds.
     *
     * @throws IllegalStateException If <CODE>stop()</CODE> method has not been called
     * on <CODE>this</CODE> object.
     */
    public long totalElapseTimeInMillis() {
        if (this.startTime == INACTIVE) {
            return 0;
        }

        if (NOT_INITIALIZED == this.endTime) {
            // The message names toString() because toString() reaches this check for an active
            // object.
            throw new IllegalStateException("Cannot call toString() before stop(). Recheck logic.");
        }

        return this.endTime - this.startTime;
    }

    /**
     * Returns a report of the performance object's time taken for the recorded measurement.
     *
     * @return the String identifying this object and the total elapse time.
     */
    @Override
    public String toString() {
        if (this.startTime == INACTIVE) {
            return "This is an inactive performance object.";
        }
        return "Performance Object: '" + this.unitOfWork + "' took " + totalElapseTimeInMillis() + "ms";
    }

    /**
     * Returns a copy of the object.
     *
     * @return a copy of the object
     */
    @Override
    public Object clone() {
        try {
            // The clone is shallow, so it shares the APRuntime with this object.
            return super.clone();
        } catch (CloneNotSupportedException cnsException) {
            // This class implements Cloneable, so this branch is not expected to run.
            throw new IllegalStateException(cnsException);
        }
    }

    /**
     * Returns a string that describes the unit of work being timed by this Performance Object.
     *
     * @return the string being used as a descriptor for the unit of work.
     */
    public String getUnitOfWork() {
        return this.unitOfWork;
    }

    /**
     * Sets the time measurement nesting level for this operation.
     *
     * @param nestingLevel the current nesting level for this object
     */
    public void setNestingLevel(int nestingLevel) {
        this.nestLevel = nestingLevel;
    }

    /**
     * Returns the nesting level of this performance object.
     *
     * @return the nesting level
     */
    public int getNestingLevel() {
        return this.nestLevel;
    }

    /**
     * Returns the runtime.
     *
     * @return the runtime.
     */
    public APRuntime getRuntime() {
        return this.runtime;
    }

    /**
     * Returns the start time.
     *
     * @return the start time.
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Returns the end time.
     *
     * @return the end time.
     */
    public long getEndTime() {
        return this.endTime;
    }

    /**
     * @return <code>true</code> if the PerfObject is an active, <code>false</code> otherwise
     */
    public boolean isActive() {
        return this.startTime != INACTIVE;
    }

}
