package com.quatator.threading;

/**
 * <code>IThreadPoolSizeCalculator</code> provides a means to use configurable
 * means to calculate the proper number of <code>WorkerThread</code> threads to
 * utilize based on a variety of environmental considerations (e.g. currently
 * available heap)
 * 
 */
public interface IThreadPoolSizeCalculator {

    /**
     * The result is used directly as the worker count and must be positive whenever there are
     * tasks.
     */
    int calculateThreadPoolSize();
}
