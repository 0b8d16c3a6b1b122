package com.quatator.threading;

import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * A WorkerThreadCoordinator&lt;T&gt; provides a means to dispatch
 * {@link WorkerThread}derived instances for multiple processing tasks based on
 * a group of tasks which must be processed in a multi-threaded environment.
 * 
 * The worker thread coordinator instantiates the worker thread instances on
 * construction; they are only started by {@link #dispatchWork(String, boolean)}.
 * 
 * To materialize all of the work to be accomplished into a set of threads, the
 * Worker threads must be "started" and the WorkerThreadCoordinator should be
 * queried for the percent complete to check the work is actually being
 * performed.
 * 
 * Worker Nodes will process a finite number of units of work, aptly named tasks
 * below, represented as items in a <code>java.util.List</code> object. It is up
 * to the concrete implementing class to determine what a task is, in it's
 * entirety. Tasks can be as simple as the row in a table, they can be as
 * complex as sending an server specific effort off to another remote server. It
 * does not matter, what does matter is that a number of resources can be used
 * to divide the work(and the work should be independent in-and-of itself).
 * 
 * For example, say a user needs to process a list of clients and send them
 * notices after doing a quote for them. If a user is only given one thread to
 * process the list and the list is unbounded, a user could later run into
 * problems with the sheer amount of time required to process the list of
 * clients with just one thread.
 * 
 * Now, if we define a task as one client represented by a
 * <code>java.lang.String</code> which is that client's name, and we have the
 * job of retrieving all of those clients from the database and processing them
 * we have a concurrently run process.
 * <code><pre>
 *      List&lt;String&gt; nameOfClients = AplEntity.getFirstNames();
 *      // create a coordinator
 *      WorkerThreadCoordinator&lt;String&gt; clientCoordinator = new WorkerThreadCoordinator&lt;String&gt;(
 *          nameOfClients,
 *          3,
 *          new IWorkerThreadFactory&lt;String&gt;(){
 * 
 *              public WorkerThread&lt;String&gt; create(List&lt;String&gt; dataToProcess)  {
 *                  return new MyClientWorkerThread(dataToProcess);
 *              }
 *          }
 *      );
 *      // the following will assess if the worker nodes are still working.
 *      while(!clientCoordinator.allThreadsCompleted()) {
 *          double percentComplete = clientCoordinator.getPercentComplete();
 * 
 *          // check percent of percent till the workers are finished
 *          // do some other work
 * 
 *      }
 * </pre></code> The above code will generate as needed by the workload 3
 * MyClientWorkerThread whose responsibility it is to process a certain set of
 * tasks. In the above case the set of tasks for a thread are the name of
 * clients, and a thread will read task after task until the list is exhausted.
 * 
 * 
 */
public class WorkerThreadCoordinator<T> {

    /**
     * Total work to be performed by this set of worker nodes.
     */
    private int totalNumberOfTasks;

    /**
     * Number of tasks which were successfully complete
     */
    private int totalNumberOfTasksSuccessfullyCompleted;

    /**
     * Number of tasks which were failed to be complete.
     */
    private int totalNumberOfTasksFailedToComplete;

    /**
     * A pool of workers to process the work
     */
    private List<WorkerThread<T>> threadPool = new ArrayList<WorkerThread<T>>();

    /**
     * Constructor , breaks down the work into it's smallest possible units and attempts to assign a unit of work to
     * each worker node.
     * 
     * @param tasksToSchedule
     *            the list of tasks to perform
     * @param threadPoolSizeCalculator
     *            an abstracted off means of ascertaining the max number of WorkerThreads to materialize when
     *            dispatching work.
     * @param workerThreadFactory
     *            an abstracted out means of creating worker threads
     * @throws APException 
     */
    public WorkerThreadCoordinator(List<T> tasksToSchedule, IThreadPoolSizeCalculator threadPoolSizeCalculator,
            IWorkerThreadFactory<T> workerThreadFactory) throws APException {
        // The calculator is consulted once, at construction.
        this(tasksToSchedule, threadPoolSizeCalculator.calculateThreadPoolSize(), workerThreadFactory);
    }

    /**
     * Constructor , breaks down the work into it's smallest possible units and attempts to assign a unit of work to
     * each worker node.
     * 
     * @param tasksToSchedule
     *            the list of tasks to perform
     * @param numberOfWorkerThreadsToExecuteConcurrently
     *            the number of threads which should be attempted to be materialized when dispatching work.
     * @param workerThreadFactory
     *            an abstracted out means of creating worker threads
     * @throws APException 
     */
    @SuppressWarnings("boxing")
    public WorkerThreadCoordinator(List<T> tasksToSchedule, int numberOfWorkerThreadsToExecuteConcurrently, IWorkerThreadFactory<T> workerThreadFactory)
    		throws APException {
        /*
         * Set the total work required
         */
        this.totalNumberOfTasks = tasksToSchedule.size();

        /*
         * Setup a list of work to assign to the workers.
         */
        List<List<T>> scheduledWork = new ArrayList<List<T>>(numberOfWorkerThreadsToExecuteConcurrently);
        // This is only the initial capacity. For example, 10 tasks and 3 threads gives 10 / 4 = 2,
        // while the lists grow to 4, 3 and 3. A zero thread count with any task makes the modulo
        // below throw ArithmeticException.
        int estimatedWorkListSize = tasksToSchedule.size() / (numberOfWorkerThreadsToExecuteConcurrently + 1);

        /*
         * Create the work lists for each of the threads which may be created.
         */
        for (int ix = 0; ix < numberOfWorkerThreadsToExecuteConcurrently; ix++) {
            // One list per possible thread, filled round-robin below. For example, 7 tasks over 3
            // threads gives task indices 0,3,6 / 1,4 / 2,5.
            scheduledWork.add(new ArrayList<T>(estimatedWorkListSize));
        }
        /*
         * Divide the work up amongst the set of schedulable work lists and the set of work to perform, assigning work to
         * the schedulable work( or thread) by simply moving from the first thread to the last thread and distributing
         * the set of data to process for each thread which was created.
         */
        for (int ix = 0; ix < tasksToSchedule.size(); ix++) {

            // this is the schedulable work(or thread) we are going to assign work to.
            int index = ix % numberOfWorkerThreadsToExecuteConcurrently;

            // this is the piece of work/data we are going to assign to one of the schedulable threads...
            T workItem = tasksToSchedule.get(ix);

            // do the actual assignment
            scheduledWork.get(index).add(workItem);
        }

        // finally, based on the distribution of work, instantiate the worker threads, but don't execute them!
        // they get only created in preparation to be executed.
        for (int ix = 0; ix < numberOfWorkerThreadsToExecuteConcurrently; ix++) {

            // if there was data assigned to it, build it.
            if (!scheduledWork.get(ix).isEmpty()) {

                // create a worker thread which now knows what data it will process as well as the amount of data it will
                // process
                WorkerThread<T> workerThread = workerThreadFactory.create(scheduledWork.get(ix));

                // add it to the thread pool
                this.threadPool.add(workerThread);
                // Threads with an empty list are never built, so 2 tasks over 5 threads yields 2
                // workers. The coordinator is attached before dispatchWork starts any thread, so
                // every reported completion reaches it.
                workerThread.setWorkerThreadCoordinator(this);
            }
        }
    }

    /**
     * Retrieve the set of instantiated worker threads so they can be scheduled in an environmentally controlled
     * fashion.
     * 
     * @param asClass
     *            the class the array contains.
     * @return the fixed size array of worker threads.
     */
    @SuppressWarnings("unchecked")
    public WorkerThread<T>[] getThreadPool(Class<?> asClass) {
        // asClass is the array's component type, for example WorkerThread.class.
        return ArrayHelper.copyToArray(this.threadPool, asClass);
    }

    /**
     * Starts the worker threads and optionally waits for them to finish.
     * 
     * @param perfObjectUnitOfWork
     *            the text to use when tracking performance, if null, then no tracking is done.
     * @param waitForAllWorkerThreadsToFinish
     *            if the call should wait for all worker threads to finish, then this flag should be supplied as true,
     *            otherwise false should be supplied.
     * @return if the work was completed successfully or not.
     * @throws InterruptedException
     *             if interrupted while waiting for a worker thread
     */
    public boolean dispatchWork(String perfObjectUnitOfWork, boolean waitForAllWorkerThreadsToFinish) throws InterruptedException {

        PerfObject perfObject = null;

        if (perfObjectUnitOfWork != null) {
            // Timing starts before the threads are started.
            perfObject = PerfObjectCollector.startNew(perfObjectUnitOfWork);
        }

        // start all of the worker threads
        for (WorkerThread<T> workerThread : this.threadPool) {
            // A thread can be started only once, so a second dispatchWork call throws
            // IllegalThreadStateException.
            workerThread.start();
        }

        // if the caller wants to wait for completion then block on all threads.
        if (waitForAllWorkerThreadsToFinish) {

            // join on all threads so that it doesn't return until all of the worker threads have completed.
            for (WorkerThread<T> workerThread : this.threadPool) {
                // Joined in pool order, so the total wait is that of the slowest thread.
                workerThread.join();
            }
        }

        // Without waiting, the timing covers only the starts, and the result below reflects counts
        // at this moment. With no tasks, the result is true since both counts are 0.
        if (perfObjectUnitOfWork != null) {
            perfObject.stop();
        }

        // successful only if every task was tracked as successfully completed
        return this.getTotalNumberOfTasksSuccessfullyCompleted() == this.totalNumberOfTasks;
    }

    /**
     * This provides access to determine how many of the total tasks given to worker threads to execute, were
     * successfully executed without any exceptions.
     * 
     * @return the total number of tasks successfully completed.
     */
    public synchronized int getTotalNumberOfTasksSuccessfullyCompleted() {
        return this.totalNumberOfTasksSuccessfullyCompleted;
    }

    /**
     * Query to determine if all of the worker threads have completed.
     * 
     * @return if all of the threads have completed.
     * @throws InterruptedException 
     */
    public boolean allThreadsCompleted() throws InterruptedException {

        // each thread knows the work to be done and is processing it independently.
        for (WorkerThread<T> workerThread : this.threadPool) {
            // a thread which is still alive has not finished its work
            if (workerThread.isAlive()) {
                // A thread never started is not alive either, so before dispatchWork this reports
                // true.
                return false;
            }
        }

        // by this time all of the threads have finished
        return true;
    }

    /**
     * Retrieve the total percent completed by summing the total completed tasks and the total tasks which failed to
     * complete, then dividing that by the total amount of tasks
     * 
     * @return the fraction (0 to 1) of the overall work complete.
     */
    public synchronized double getPercentComplete() {
        if (this.totalNumberOfTasks == 0) {
            return 1;
        }
        else {

            // Failed tasks count toward progress. For example, 3 done and 1 failed out of 8 gives
            // 0.5.
            double totalCompletions = this.getTasksWhichSuccessfullyCompleted() + this.getTasksWhichFailedToComplete();

            return totalCompletions / this.getTotalNumberOfTasks();
        }
    }

    /**
     * Tracks completion of a task
     * 
     * @param successFullyCompleted
     *            if the task finished without exception
     */
    synchronized void trackCompletion(boolean successFullyCompleted) {
        if (successFullyCompleted) {
            // Called from worker threads. It is synchronized so that concurrent increments are not
            // lost.
            this.totalNumberOfTasksSuccessfullyCompleted++;
        }
        else {
            this.totalNumberOfTasksFailedToComplete++;
        }
    }

    /**
     * Query to determine the total number of tasks to be accomplished that were initially supplied to the coordinator.
     * 
     * @return the total number of tasks regardless of successfully completing them or not.
     */
    public int getTotalNumberOfTasks() {
        return this.totalNumberOfTasks;
    }

    /**
     * Query to determine the total number of tasks that were completed without exception.
     * 
     * @return the total of all tasks that completed successfully.
     */
    public synchronized int getTasksWhichSuccessfullyCompleted() {
        return this.totalNumberOfTasksSuccessfullyCompleted;
    }

    /**
     * Query to determine if any of the tasks failed to complete correctly.
     * 
     * @return the total of all tasks that failed to complete successfully and generated exceptions.
     */
    public synchronized int getTasksWhichFailedToComplete() {
        return this.totalNumberOfTasksFailedToComplete;
    }

    /**
     * Determines in a synchronized manner if the tasks assigned completed successfully.
     * 
     * @return if all assigned tasks completed successfully.
     */
    public synchronized boolean allTasksCompletedSuccessfully() {
        // Failed tasks never count, so a single failure keeps this false even after all threads
        // end.
        return this.getTasksWhichSuccessfullyCompleted() == this.getTotalNumberOfTasks();
    }

    /**
     * Retrieve an exception array based on all of the exceptions generated by the associated worker threads.
     * 
     * @return a fixed size array of exceptions which worker-threads have generated.
     */
    @SuppressWarnings("unchecked")
    public Exception[] getExceptionsEncountered() {

        // get all exceptions accumulated across all threads
        List<Exception> allExceptions = new ArrayList<Exception>();

        for (WorkerThread<T> workerThread : this.threadPool) {
            // Collected thread by thread. Each list is a snapshot, so exceptions added after its
            // read are missed.
            allExceptions.addAll(workerThread.getExceptions());
        }

        // return them as fixed size array; if there are no exceptions, then it
        // will be a zero size array of exceptions.
        return ArrayHelper.copyToArray(allExceptions, Exception.class);
    }
}
