package com.quatator.threading;

import com.quatator.shared.APException;

import java.util.List;

/**
 * A <code>WorkerThreadFactory</code> provides a callback which is used by a
 * {@link WorkerThreadCoordinator} to generate instance of
 * <code>WorkerThread</code> derived classes, based on whatever environmental
 * configurable properties are applicable.
 */
public interface IWorkerThreadFactory<T> {

    /**
     * Creates a new WorkerThread instance.
     * 
     * @param workForThreadToProcess
     *            the work to assign, this may differ from the total work.
     * @return a new thread.
     * @throws APException 
     */
    WorkerThread<T> create(List<T> workForThreadToProcess) throws APException;
}
