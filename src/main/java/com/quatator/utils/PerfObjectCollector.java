package com.quatator.utils;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.threading.ThreadLocalStorage;
import com.quatator.utils.perf.BuiltinPerfObjectWriter;
import com.quatator.utils.perf.IPerfObjectWriter;
import com.quatator.utils.perf.TextPerfObjectWriter;
import com.quatator.utils.perf.XMLPerfObjectWriter;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collector class to manage multiple performance objects.
 */
@SuppressWarnings("nls")
public final class PerfObjectCollector extends Thread implements IResourceDestroyer {

    /** The LOGGER instance */
    private static final Logger LOGGER = LoggingManager.getLogger(PerfObjectCollector.class.getPackage().getName());

    /** Indicates if performance monitoring is enabled. */
    private static boolean isEnabled = false;

    /** The filename of the performance results. */
    private static String outputFilename;

    /** Used to store performance objects based on the thread. */
    private static final Map<String, Entry> MAP_PERF_OBJECTS = new HashMap<String, Entry>();

    /** Holds a queue of performance object entries to be logged. */
    private static final List<Entry> QUEUE_PERF_OBJECTS = new LinkedList<Entry>();

    /** The only collector instance. */
    private static PerfObjectCollector collector;

    /**
     * Indicates if the built-in writing modules will need any additional runtime statistics; this value will be set
     * during the creation of the performance writer objects and indicates that at least one writer will require
     * sampling runtime statistics
     */
    private static boolean perfWritersNeedRuntimeStats;

    /** The read write lock used in managing the collector instance */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();

    /** Used to return a 'do nothing' perf obj object to the user if the sub-system is not active */
    private static final PerfObject INACTIVE_PERFOBJ = new PerfObject();

    /**
     * The additional performance writers that will be activated to write output of the measured timings
     */
    private static IPerfObjectWriter[] perfWriters;

    /**
     * The property that specifies the perf writers to use
     */
    private static final String PERFORMANCE_OBJECT_WRITERS = "PERFORMANCE_OBJECT_WRITERS";

    /**
     * This set is only active if the property {@link #PERFORMANCE_INCLUDED_UNITS_OF_WORK} is defined
     * during sub-system startup.  When populated with unit-of-work values, then only the unit-of-work
     * defined with this set are timed.
     */

    private static final Set<String> EXPLICITLY_INCLUDED_UNITS_OF_WORK = new HashSet<String>();

    /**
     * The property name containing the list of units of work to be timed
     */
    private static final String PERFORMANCE_INCLUDED_UNITS_OF_WORK = "PERFORMANCE_INCLUDED_UNITS_OF_WORK";

    /**
     * Starts the sub-system when the class is loaded.
     */
    static {
        // Jumpstart the sub-system
        begin();
    }

    /**
     * This method adds the built-in performance object writer and all performance object writers listed in the
     * {@link #PERFORMANCE_OBJECT_WRITERS} property
     */
    private static IPerfObjectWriter[] createPerfWriters(
            final AppProperties appProperties) {
        // Writers are built once. Any later call returns the existing array, so property changes
        // made after the first build are not picked up.
        if (perfWriters != null) {
            return perfWriters;
        }

        // This is a set, so a class named both as the built-in writer and in the property is
        // instantiated only once.
        final Set<String> newPerfWriters = new HashSet<String>();
        final String builtinPerfWriterToUse = determineBuiltinPerfWriterToUse();
        if (builtinPerfWriterToUse != null) {
            newPerfWriters.add(builtinPerfWriterToUse);
        }

        try {
            // The return value is not used. An APException from either lookup skips every custom
            // writer, and only the built-in one, if any, is kept.
            appProperties.getStringProperty(PERFORMANCE_OBJECT_WRITERS, true, null);
            final List<String> customPerfWriters = appProperties.getPropertyAsTokens(PERFORMANCE_OBJECT_WRITERS);
            newPerfWriters.addAll(customPerfWriters);
        } catch (APException apEx) {
            // the property has not been defined, not problem
            LOGGER.warning("PERFORMANCE SUBSYSTEM will not engage any custom performance object writers.");
        }

        // With no file name and no custom writers this returns null, which begin() takes to mean
        // the subsystem stays disabled.
        if (newPerfWriters.isEmpty()) {
            return null;
        }

        final Iterator<String> it = newPerfWriters.iterator();
        final List<IPerfObjectWriter> perfWriterInstances = new ArrayList<IPerfObjectWriter>();
        while (it.hasNext()) {
            final String perfWriterClassName = it.next();
            // A class that cannot be created yields null and is skipped, and the remaining writers
            // still load. If every creation fails, an empty but non-null array is returned.
            final IPerfObjectWriter perfWriter = create(perfWriterClassName);
            if (perfWriter != null) {
                // Only built-in writers receive the file name. begin() sets outputFilename before
                // calling this method.
                if (perfWriter instanceof BuiltinPerfObjectWriter) {
                    ((BuiltinPerfObjectWriter) perfWriter).setOutputFileName(outputFilename);
                }

                // Once one writer has turned the flag on, a later writer that needs no stats
                // cannot turn it off again.
                if (!perfWritersNeedRuntimeStats) {
                    // if at least once perf writer requires runtime stats, then enable them
                    perfWritersNeedRuntimeStats = perfWriter.requiresRuntimeStats();
                }
                perfWriterInstances.add(perfWriter);
            }
        }

        return ArrayHelper.copyToArray(perfWriterInstances, IPerfObjectWriter.class);
    }

    /**
     * Determine which built-in perf writer class to utilize
     */
    private static String determineBuiltinPerfWriterToUse() {
        // With no file name there is no built-in writer, so only writers from the property can
        // enable the subsystem.
        if (outputFilename == null) {
            return null;
        }

        // This is a case-sensitive suffix test. For example, "perf.xml" picks the XML writer,
        // while "perf.XML" or "perf.txt" picks the text writer.
        if (outputFilename.endsWith("xml")) {
            return XMLPerfObjectWriter.class.getName();
        }
        return TextPerfObjectWriter.class.getName();
    }

    /**
     * Returns true if any of the perf object writers needs to have runtime stats sampled
     * @return
     */
    public static boolean requiresRuntimeStats() {
        return perfWritersNeedRuntimeStats;
    }

    /**
     * Collector's default constructor.
     */
    private PerfObjectCollector() {
        // Registering here means the shutdown officer's call to release() reaches end(), which
        // stops the collector thread.
        final ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
        shutdownOfficer.register(this);
    }

    /**
     * Before starting the thread and we are writing to file system, check if we need to delete what is
     * presently in the perf file
     */
    private static void truncateExistingData() {
        // Any failure here is only logged, and startup goes on with whatever file is already
        // present.
        try {
            if (outputFilename == null) {
                return;
            }
            final File perfFile = new File(outputFilename);
            if (perfFile.exists()) {
                final boolean fileDeleted = perfFile.delete();
                if (!fileDeleted) {
                    LOGGER.warning("Unable to delete performance file named: " + perfFile.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex, PerfObjectCollector.class, "truncateExistingData");
        }
    }

    /**
     * Entry represents a data collection of performance objects per thread.
     */
    public static final class Entry {

        /** Identifies the last entry. */
        private static long lastId = 0;

        /** Internal entry id. */
        private long id = 0;

        /** Holds the collection of performance objects for this entry. */
        private List<PerfObject> perfObjects = new LinkedList<PerfObject>();

        /** Save the time when this entry started. */
        private long startTime = System.currentTimeMillis();

        /** Save the time when this entry ended. */
        private long endTime;

        /** Counts the references indexing the entry. */
        private int referenceCount;

        /**
         * Default entry constructor.
         */
        public Entry() {
            // lastId is shared by every entry, so the increment is locked on the class. Ids start
            // at 1, so they never equal the -1 returned by beginTran.
            synchronized(Entry.class) {
                id = ++lastId;
            }
            // A new entry starts with a reference count of 1, which belongs to the beginTran call
            // that created it.
            this.incrementReferenceCount();
        }

        /**
         * get the start time
         * @return the time at which the transaction began
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * Set the start time
         * @param startTime
         */
        public void setStartTime(final long startTime) {
            this.startTime = startTime;
        }

        /**
         * get the end time
         * @return the time at which the transaction ended
         */
        public long getEndTime() {
            return endTime;
        }

        /**
         * Set the end time
         * @param endTime
         */
        public void setEndTime(final long endTime) {
            this.endTime = endTime;
        }

        /**
         * Retrieves the entry id.
         *
         * @return entry id - This method returns the entry id.
         */
        public long getId() {
            return id;
        }

        /**
         * Retrieves the performance objects list.
         *
         * @return list of performance objects - This method returns the performance objects list.
         */
        public List<PerfObject> getPerfObjects() {
            return perfObjects;
        }

        /**
         * Increments the number of references indexing the entry.
         *
         * @return incremented reference count - This method returns the updated reference count.
         */
        public int incrementReferenceCount() {
            return ++referenceCount;
        }

        /**
         * Decrements the number of references indexing the entry.
         *
         * @return decremented reference count - This method returns the updated reference count.
         */
        public int decrementReferenceCount() {
            return --referenceCount;
        }
    }

    /**
     * Creates and indexes a new entry per thread, if the sub-system is enabled.
     *
     * @return transaction id - This method returns the transaction id.
     */
    public static long beginTran() {
        // -1 means nothing was recorded. Passing it to endTran while disabled is a no-op.
        if (!isEnabled) {
            return -1;
        }

        // Entries are keyed by thread name, so two threads with the same name share one entry.
        final String mapKeyValue = getMapKey();
        Entry collectionEntryInFlight;

        synchronized(MAP_PERF_OBJECTS) {
            collectionEntryInFlight = MAP_PERF_OBJECTS.get(mapKeyValue);
        }

        // A nested beginTran on the same thread reuses the outer entry and returns that entry's
        // id.
        if (collectionEntryInFlight != null) {
            collectionEntryInFlight.incrementReferenceCount();
        } else {
            collectionEntryInFlight = new Entry();
            synchronized(MAP_PERF_OBJECTS) {
                MAP_PERF_OBJECTS.put(mapKeyValue, collectionEntryInFlight);
            }
        }
        return collectionEntryInFlight.id;
    }

    /**
     * Ends a current performance transaction and queues it up for the collection thread.
     *
     * @param tranId
     *           - This argument specifies the transaction id.
     */
    public static void endTran(final long tranId) {
        if (!isEnabled) {
            return;
        }

        final String mapKeyValue = getMapKey();

        Entry collectionEntry = null;

        synchronized(MAP_PERF_OBJECTS) {
            collectionEntry = MAP_PERF_OBJECTS.get(mapKeyValue);
            if (collectionEntry != null) {
                // The entry is removed once decrementing leaves 0, at the outermost endTran. For
                // example, a single beginTran gives a count of 1, and endTran takes it to 0.
                if (collectionEntry.decrementReferenceCount() > 0) {
                    return;
                }
                MAP_PERF_OBJECTS.remove(mapKeyValue);
            }
        }

        // Only an entry whose id matches tranId is queued. A removed entry with a different id is
        // dropped without being written.
        if (collectionEntry != null && collectionEntry.id == tranId) {
            // clean up before exiting
            for (final PerfObject perfObject : collectionEntry.perfObjects) {
                if (!perfObject.isStopped()) {
                    perfObject.stop();
                }
            }
            // note the end time
            collectionEntry.endTime = System.currentTimeMillis();
            // notifyAll wakes the collector thread that is waiting in run().
            synchronized(QUEUE_PERF_OBJECTS) {
                QUEUE_PERF_OBJECTS.add(collectionEntry);
                QUEUE_PERF_OBJECTS.notifyAll();
            }
        }
    }

    /**
     * Starts the sub-system and checks if it was enabled.
     */
    public static void begin() {
        // A repeated begin() while the subsystem is enabled does nothing.
        if (isEnabled) {
            return;
        }

        // This polls once a second under the read lock until a previous collector has cleared
        // itself at the end of run(). The check runs before the sleep, so startup always waits at
        // least 1 s, even when there was no prior collector.
        try {
            final Lock lock = READ_WRITE_LOCK.readLock();
            for (boolean collectorIsAllocated = true; collectorIsAllocated;) {
                try {
                    lock.lock();
                    collectorIsAllocated = (collector != null);
                } finally {
                    lock.unlock();
                }
                Thread.sleep(1 * 1000);
            }
        } catch (InterruptedException interruptedException) {
            // Intentional trap.
            // This needs to be addressed;
            LOGGER.info("An interrupted exception was encountered");
        }

        final AppProperties properties = AppProperties.getAppProperties();
        outputFilename = properties.getStringProperty("PERFORMANCE_RESULTS_FILENAME", "");
        // An empty value is turned into null, because the writer selection and the truncation step
        // test for null.
        if (outputFilename.length() == 0) {
            outputFilename = null;
        }

        // This must follow the assignment of outputFilename, since both the choice of built-in
        // writer and its file name come from it.
        perfWriters = createPerfWriters(properties);

        if (perfWriters != null) {
            // The flag is set before the thread starts, so the loop condition in run() is already
            // true when it is first checked.
            isEnabled = true;
            final boolean truncateFile = properties.getBooleanProperty("PERFORMANCE_RESULTS_TRUNCATE_ON_STARTUP");
            if (truncateFile) {
                truncateExistingData();
            }
            final String unitsOfWork = properties.getStringProperty(PERFORMANCE_INCLUDED_UNITS_OF_WORK, null);
            // Without this property the set stays empty and isActiveUnitOfWork returns false for
            // every unit of work. The set is never cleared, so tokens from a later begin() are
            // added to the existing ones.
            if (!StringUtilities.isEmptyOnTrim(unitsOfWork)) {
                final List<String> unitOfWorkList = properties.getPropertyAsTokens(PERFORMANCE_INCLUDED_UNITS_OF_WORK, null, false);
                EXPLICITLY_INCLUDED_UNITS_OF_WORK.addAll(unitOfWorkList);
            }

            setCollector(new PerfObjectCollector());
            // The collector is assigned before the thread starts, so a later begin() sees it as
            // non-null and waits.
            collector.start();
        } else {
            LOGGER.info("PERFORMANCE SUBSYSTEM is not active for this application instance.");
        }
    }

    /**
     * End the sub-system thread.
     */
    public static void end() {
        if (!isEnabled) {
            return;
        }
        // endTran checks this flag first, so it stops queuing once the flag is cleared. The notify
        // below lets run() write what is already queued, and the loop then exits.
        isEnabled = false;
        // "kick" the thread to exit out;
        synchronized(QUEUE_PERF_OBJECTS) {
            QUEUE_PERF_OBJECTS.notifyAll();
        }
    }

    /**
     * Retrieves the mapping key.
     *
     * @return key - This method returns the key.
     */
    private static String getMapKey() {
        final Thread currentThread = Thread.currentThread();
        return currentThread.getName();
    }

    /**
     * Adds the Performance object to list kept by the PerfObjectCollector
     *
     * @param perfObject
     */
    static void add(final PerfObject perfObject) {
        if (!isEnabled) {
            return;
        }
        final String mapKeyValue = getMapKey();
        Entry collectionEntry = null;
        synchronized(MAP_PERF_OBJECTS) {
            collectionEntry = MAP_PERF_OBJECTS.get(mapKeyValue);
        }

        // Objects added on a thread with no open transaction are not recorded.
        if (collectionEntry != null) {
            // The nesting level is the number of objects in this entry still running when the new
            // one is added. For example, two started and one stopped gives 1.
            perfObject.setNestingLevel(countNumberOfOutstandingPerformanceObjects(collectionEntry));
            collectionEntry.perfObjects.add(perfObject);
        }
    }

    /**
     * The nesting level is the number of outstanding (not yet stopped) performance objects
     * @param collectionEntry
     * @return
     */
    private static int countNumberOfOutstandingPerformanceObjects(final Entry collectionEntry) {
        int currentNestLevels = 0;
        for (final PerfObject perfObject : collectionEntry.perfObjects) {
            if (!perfObject.isStopped()) {
                currentNestLevels++;
            }
        }
        return currentNestLevels;
    }

    /**
     * Replaces this PerfObject with an existing one in the queue.
     * @param replacement
     */
    public static void replace(final PerfObject replacement) {
        if (!isEnabled) {
            return;
        }
        final String mapKeyValue = getMapKey();
        Entry collectionEntry = null;
        synchronized(MAP_PERF_OBJECTS) {
            collectionEntry = MAP_PERF_OBJECTS.get(mapKeyValue);
        }

        if (collectionEntry != null) {
            // Every object with an equal unit of work is replaced, not only the first. Each stored
            // object's getUnitOfWork() must be non-null for equals to be called.
            final int size = collectionEntry.perfObjects.size();
            for (int ix = 0; ix < size; ix++) {
                final PerfObject perfObject = collectionEntry.perfObjects.get(ix);
                if (perfObject.getUnitOfWork().equals(replacement.getUnitOfWork())) {
                    collectionEntry.perfObjects.set(ix, replacement);
                }
            }
        }
    }

    /**
     * Open the associated perf object writers
     * @throws IOException
     */
    private void openPerfWriters() throws IOException {
        // perfWriters is non-null here because the thread is started only after begin() has built
        // a non-null array.
        for (int ix = 0; ix < perfWriters.length; ix++) {
            perfWriters[ix].open();
        }
    }

    /**
     * Submits the performance object information to each of the perf writers for final destination
     *
     * @param entry
     * @throws IOException
     */
    private void writePerfWriters(final Entry entry) throws IOException {
        for (int ix = 0; ix < perfWriters.length; ix++) {
            perfWriters[ix].write(entry);
        }
    }

    /**
     * Closes the associated perf object writers
     * @throws IOException
     */
    private void closePerfWriters() throws IOException {
        for (int ix = 0; ix < perfWriters.length; ix++) {
            perfWriters[ix].close();
        }
    }

    /**
     * Rotates the associated perf object writers
     */
    private void rotatePerfWriters() {
        for (int ix = 0; ix < perfWriters.length; ix++) {
            perfWriters[ix].rotate();
        }
    }

    /**
     * Thread execution method, waits for notification on the queue and handles the queue items.
     */
    @Override
    public void run() {

        LOGGER.info("PERFORMANCE SUBSYSTEM is starting.");
        // On each wake-up the writers are opened, the whole queue is written, and then the writers
        // are closed and rotated in finally. While the batch is written the queue lock is held, so
        // endTran callers block until it finishes.
        while (isEnabled) {
            try {
                synchronized(QUEUE_PERF_OBJECTS) {
                    // This wakes on endTran or end(); an entry queued before the wait is written
                    // without one. A wake-up with nothing queued still opens, closes and rotates
                    // the writers.
                    if (QUEUE_PERF_OBJECTS.isEmpty() && isEnabled) {
                        QUEUE_PERF_OBJECTS.wait();
                    }
                }
                openPerfWriters();
                synchronized(QUEUE_PERF_OBJECTS) {
                    for (final Entry entry : QUEUE_PERF_OBJECTS) {
                        writePerfWriters(entry);
                    }
                    QUEUE_PERF_OBJECTS.clear();
                }
            } catch (InterruptedException exception) {
                // Intentional trap.
                // This needs to be addressed;
                LOGGER.info("An interrupted exception was encountered");
            } catch (Exception exception) {
                ExceptionLogger.log(exception, getClass(), "run");
            } finally {
                try {
                    // Closing and then rotating also runs when opening or writing failed.
                    closePerfWriters();
                    rotatePerfWriters();
                } catch (Exception ex) {
                    ExceptionLogger.log(ex, getClass(), "run");
                }
            }
        }
        // Clearing the collector releases any begin() that is polling for null.
        setCollector(null);
        LOGGER.info("PERFORMANCE SUBSYSTEM is shutting down.");
        // clear out any thread local storage used by this thread
        ThreadLocalStorage.clearAll();
    }

    /**
     * sets the 'system collector' instance
     */
    private static void setCollector(final PerfObjectCollector collector) {
        // The write lock shuts out the polling reads made in begin().
        final Lock lock = READ_WRITE_LOCK.writeLock();
        try {
            lock.lock();
            PerfObjectCollector.collector = collector;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true if the sub-system is enabled, false otherwise.
     *
     * @return true if sub-system is enabled - This method returns true if the sub-system is enabled.
     */
    public static boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     *  This method is used to get a basic perf object and start it being timed
     * @param unitOfWork
     * @return
     */
    public static PerfObject startNew(final String unitOfWork) {
        if (!isEnabled) {
            return INACTIVE_PERFOBJ;
        }
        return new PerfObject(unitOfWork, true);
    }

    /**
     * Internal method that checks to see if the unit of work specified was
     * to have been active as specified in the property or not. <p>
     *
     * @param unitOfWorkFilter the unit of work to check
     * @return <code>true</code> if that unit of work was expected to be timed,
     * <code>false</code> otherwise
     */
    public static boolean isActiveUnitOfWork(final String unitOfWorkFilter) {
        // This is an exact, case-sensitive match against the tokens read from the property.
        return EXPLICITLY_INCLUDED_UNITS_OF_WORK.contains(unitOfWorkFilter);
    }

    /**
     * Accessor for the 'do nothing' perf object used when the sub-system is not active
     * @return the in-active <tt>PerfObject</tt>
     */
    public static PerfObject getInactivePerfObject() {
        return INACTIVE_PERFOBJ;
    }

    /**
     * Returns null when the factory fails, and createPerfWriters skips null. A class that does not
     * implement IPerfObjectWriter throws ClassCastException, which this catch does not handle.
     */
    private static IPerfObjectWriter create(final String classType) {
        try {
            final IPerfObjectWriter object = (IPerfObjectWriter)GenericFactory.create(classType);
            LOGGER.info("Creating performance object writer: '" + classType + "'");
            return object;

        }catch(APException exception) {
            LOGGER.log(Level.SEVERE, "Unable to create performance object writer: ' " + classType + "'", exception);
        }
        return null;
    }

    /**
     * End performance monitoring at shutdown time
     */
    @Override
    public void release() throws APException {
        // This is reached through the shutdown officer, because the constructor registers the
        // collector.
        end();
    }
}
