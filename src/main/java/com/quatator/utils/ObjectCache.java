package com.quatator.utils;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.threading.ThreadLocalStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * The <code>ObjectCache</code> class is a caching mechanism used to store
 * objects, associated to a key. The interface is similar to the java.util.Map
 * one. It automatically reclaims entries when the maximum number of entries is
 * reached. The ICacheRefresher instance determines which entry should be
 * evicted. The refresher also determines which stale entries should be
 * automatically evicted by the monitor thread.
 *
 *
 * @param <K> the type of Keys maintained by this cache
 * @param <V> the type of cached values
 */
public final class ObjectCache<K, V> implements IResourceDestroyer {

    /**
     * The <code>Entry</code> class is the base class for any cache entries. An
     * Entry maintains the application object this entry represents.
     *
     * @param <E> the type of this entry
     */
    public static class Entry<E> {
        /**
         * The cached object.
         */
        protected final E appObject;

        /**
         * @param nativeApplicationObject the native application object to cache
         */
        protected Entry(E nativeApplicationObject) {
            appObject = nativeApplicationObject;
        }

        /**
         * @return the application object associated to this Entry
         */
        public E getEntry() {
            return appObject;
        }
    }

    /**
     * The <code>NullCacheRefresher</code> class is a default cache refresher
     * that never refreshes items
     *
     *
     * @param <E> the type of application objects stored in the Cache
     */
    private static class NullCacheRefresher<E> implements ICacheRefresher<E> {
        @Override
        public Entry<E> createCacheEntryForApplicationObject(E nativeApplicationObject) {
            return new Entry<>(nativeApplicationObject);
        }

        @Override
        public E getApplicationObjectFromCacheEntry(Entry<E> cacheEntry) {
            return cacheEntry.appObject;
        }

        @Override
        public boolean isStale(Entry<E> cacheEntry) {
            return false;
        }

        @Override
        public Entry<E> whichCacheEntryShouldBeFreed(Entry<E> cacheEntry1, Entry<E> cacheEntry2) {
            return cacheEntry1;
        }

        @Override
        public void onRemove(Object key, ObjectCache.Entry<E> entry) {
        }
    }

    /**
     * A shared Monitor thread wakes up periodically and checks if there any stale
     * entries in the cache that need to be freed. The monitor will call the cache
     * refresh's isStale method to determine if an entry must be removed.
     */
    private static class Monitor extends Thread implements IResourceDestroyer {

        /**
         * A collection of the active object cache instances.
         */
        private final Set<ObjectCache<Object, Object>> objectCacheRepository = new HashSet<>();

        /**
         * The delay in millis between checks.
         */
        private static final int MONITOR_CHECK_INTEVAL = 60000;

        /**
         * Used to signal the monitor thread.
         */
        private final ThreadWaitEvent monitorThreadWaitEvent = new ThreadWaitEvent(Monitor.MONITOR_CHECK_INTEVAL);

        /**
         * Read-Write lock for the instances collection.
         */
        private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

        /**
         * Starts the monitor thread
         */
        public Monitor() {
            //
            // Register to be automatically destroyed on app shutdown
            //
            ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
            // Registering before start() puts the thread on the shutdown officer's list before it
            // can run.
            start();
        }

        /**
         * Cleans the stale entries for a specific cache.
         *
         * @param objectCache The cache to clean
         */
        @SuppressWarnings("unchecked")
        private void cleanStaleEntries(ObjectCache<Object, Object> objectCache) {

            long prevSize, currSize;
            try {
                // The write lock is needed because iter.remove() changes the HashMap, and it also
                // blocks lookups and updates for the length of the sweep.
                objectCache.readWriteLock.writeLock().lock();
                prevSize = objectCache.cacheMap.size();
                Iterator<Map.Entry<Object, Entry<Object>>> iter = objectCache.cacheMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Object, Entry<Object>> entry = iter.next();

                    Object key = entry.getKey();
                    Entry<Object> currentEntry = entry.getValue();
                    if (objectCache.cacheRefresher.isStale(currentEntry)) {
                        LOGGER.fine("Removing cache entry of key: '" + key.toString() + "' from cache");
                        // Removing through the iterator avoids ConcurrentModificationException.
                        // As in removeEntry(), the object is then released and the refresher's
                        // onRemove() is called.
                        iter.remove();
                        objectCache.releaseEntry(currentEntry.getEntry());
                        objectCache.cacheRefresher.onRemove(key, currentEntry);
                    }
                }
                currSize = objectCache.cacheMap.size();
            } finally {
                objectCache.readWriteLock.writeLock().unlock();
            }
            // The sizes are compared after the lock is released, so a sweep that removes nothing
            // logs nothing.
            if (prevSize != currSize) {
                LOGGER.info("Current number of entries in cache: #" + objectCache.getId() + " reduced from " + prevSize + " to " + currSize);
            }

        }

        /**
         * Implementation of the monitor thread
         */
        @Override
        public void run() {

            // The thread is started while ObjectCache is still being statically initialized,
            // before LOGGER is assigned. Reading LOGGER here makes this thread wait until that
            // initialization completes, so it never sees a null logger.
            LOGGER.info("Object cache monitor thread has begun with id: " + getName());

            long exceptionsCount = 0;
            while (true) {
                try {
                    //
                    // Sleep until the check interval elapses or shutdown
                    // is signalled
                    //
                    if (monitorThreadWaitEvent.waitTillTimeoutOrShutdown()) {
                        LOGGER.info("Shutting down cache monitor thread");
                        break;
                    }
                    try {
                        //
                        // Walk the registered caches
                        //
                        readWriteLock.readLock().lock();
                        for (ObjectCache<Object, Object> objectCache : objectCacheRepository) {
                            //
                            // Clean its stale entries
                            //
                            cleanStaleEntries(objectCache);
                        }

                    } finally {
                        readWriteLock.readLock().unlock();
                    }
                } catch (Exception exception) {
                    // The counter is never reset, so it counts failures over the thread's whole
                    // life, not consecutive ones. Failures 1, 11, 21 … 91 are logged. On the 100th
                    // the count goes from 99 to 100 and the thread ends.
                    if (exceptionsCount % 10 == 0) {
                        ExceptionLogger.log(exception, this.getClass(), "run");
                    }
                    if (++exceptionsCount > 99) {
                        LOGGER.severe(
                                "Shutting down cache monitor thread due to plethora of exceptions encountered in background thread");
                        // This return skips the repository clear and the thread-local cleanup
                        // below, and no cache is swept after it.
                        return;
                    }
                }
            }

            // This runs only after a signalled shutdown. It drops the monitor's references to
            // every cache.
            objectCacheRepository.clear();
            LOGGER.info("Object cache monitor has ended normally");
            ThreadLocalStorage.clearAll();
        }

        /**
         * Adds a new instance of the cache
         *
         * @param objectCache The instance to add
         */
        public void addInstance(ObjectCache objectCache) {
            try {
                // The write lock keeps this add from happening while run() is iterating the set.
                readWriteLock.writeLock().lock();
                objectCacheRepository.add(objectCache);
            } finally {
                readWriteLock.writeLock().unlock();
            }
            LOGGER.fine("Added object cache with id: '" + objectCache.getId() + "' to monitor LRU.");
        }

        /**
         * Signal shutdown to the thread
         */
        private void shutdown() {
            // This stops the one shared thread for every cache, not only the caller's.
            monitorThreadWaitEvent.shutdown();
        }

        /**
         * Automatically called by the ApplicationShutdownOfficer.
         *
         * @throws APException
         */
        @Override
        public void release() throws APException {
            shutdown();
        }
    }

    /**
     * The Monitor thread. Common for all ObjectCache instances
     */
    private static final Monitor MONITOR_THREAD = new Monitor();

    /**
     * The logger used for Object Cache
     */
    private final static Logger LOGGER = LoggingManager.getLogger(ObjectCache.class.getPackage().getName());

    /**
     * The HashMap of values.
     */
    private final Map<K, Entry<V>> cacheMap = new HashMap<>();

    /**
     * The cache refresher that will be used by this cache
     */
    private final ICacheRefresher<V> cacheRefresher;

    /**
     * The maximum number of entries in this cache
     */
    private final int maxEntries;

    /**
     * A read-write lock used to address synchronized access to the object.
     * A lock is acquired as Write for update operation and as Read for lookups
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Used to generate unique ids for this cache instance
     */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);
    
    /**
     * The id assigned to this cache
     */
    private final Id id = new Id(INSTANCE_COUNTER.incrementAndGet());
    
    /**
     * Constructs a new ObjectCache by using the {@link com.quatator.utils.ObjectCache.NullCacheRefresher}
     * as its {@link ICacheRefresher}
     */
    public ObjectCache() {
        // NullCacheRefresher never reports an entry as stale, and the size limit becomes
        // Integer.MAX_VALUE. Entries therefore leave only through remove(), clear() or update()
        // eviction.
        this(new NullCacheRefresher<V>());
    }

    /**
     * @param cacheRefresherIn the cache refresher this cache will use
     */
    public ObjectCache(ICacheRefresher<V> cacheRefresherIn) {
        this(cacheRefresherIn, Integer.MAX_VALUE, true);
    }

    /**
     * @param cacheRefresherIn the cache refresher this cache will use
     * @param maxEntries the max number of entries that the cache can hold
     */
    public ObjectCache(ICacheRefresher<V> cacheRefresherIn, int maxEntries) {
        this(cacheRefresherIn, maxEntries, true);
    }

    /**
     * @param cacheRefresherIn the cache refresher this cache will use
     * @param maxEntries the max number of entries that the cache can hold
     * @param registerWithApplicationShutdownOfficer <CODE>true</CODE> if the cache should
     * automatically register with the Application Shutdown Officer for disposal, <CODE>false</CODE>
     * otherwise.*
     */
    public ObjectCache(ICacheRefresher<V> cacheRefresherIn, int maxEntries, boolean registerWithApplicationShutdownOfficer) {
        this.cacheRefresher = cacheRefresherIn;
        this.maxEntries = maxEntries;
        // The final fields are assigned before initialize() hands this instance to the monitor
        // thread. The monitor keeps the reference until it shuts down.
        initialize(registerWithApplicationShutdownOfficer);
    }

    /**
     * Creates a cache whose stale flush can contain a max of
     * <code>whenStale</code> milli seconds without any retrieval of any of its
     * entries or a maxEntries number can okay without any stale entries in the
     * cache.
     *
     * @param whenStale maximum value in millis to consider an entry stale
     * @param maxEntries the max number of entries that the cache can hold
     */
    public ObjectCache(int whenStale, int maxEntries) {
        this(whenStale, maxEntries, true);
    }

    /**
     * Creates a cache whose stale entries can be removed based on useage. See the
     * ObjectCache(int whenStale, int maxEntries) constructor for more information.
     *
     * @param whenStale maximum value in millis to consider an entry stale
     * @param maxEntries the max number of entries that the cache can hold
     * @param registerWithApplicationShutdownOfficer <CODE>true</CODE> if the cache should
     * automatically register with the Application Shutdown Officer for disposal, <CODE>false</CODE>
     * otherwise.*
     */
    public ObjectCache(int whenStale, int maxEntries, boolean registerWithApplicationShutdownOfficer) {
        this(new TimeBasedCacheRefresher(whenStale), maxEntries, registerWithApplicationShutdownOfficer);
    }

    /**
     * Creates a cache whose stale flush can contain a max of
     * <code>whenStale</code> milli seconds without any retrieval of any of its
     * entries or a maxEntries number can okay without any stale entries in the
     * cache. These values are read from the properties managed by the
     * AppProperties class.
     *
     * @param whenStalePropertyName
     * @param whenStaleDefault
     * @param maxEntriesPropertyName
     * @param maxEntriesDefault
     */
    public ObjectCache(String whenStalePropertyName, int whenStaleDefault, String maxEntriesPropertyName, int maxEntriesDefault) {
        // A property value, when present, replaces the given default. Both values then go through
        // the TimeBasedCacheRefresher constructor.
        this(AppProperties.getAppProperties().getIntProperty(whenStalePropertyName, whenStaleDefault), AppProperties.getAppProperties()
                .getIntProperty(maxEntriesPropertyName, maxEntriesDefault));
    }

    /**
     * Creates a cache whose stale flush can contain a max of
     * <code>whenStale</code> milli seconds without any retrieval of any of its
     * entries or a maxEntries number can okay without any stale entries in the
     * cache. These values are read from the properties managed by the
     * AppProperties class.
     *
     * @param whenStalePropertyName
     * @param whenStaleDefault
     * @param maxEntriesPropertyName
     * @param maxEntriesDefault
     * @param registerWithApplicationShutdownOfficer <CODE>true</CODE> if the cache should
     * automatically register with the Application Shutdown Officer for disposal, <CODE>false</CODE>
     * otherwise.*
     */
    public ObjectCache(String whenStalePropertyName, int whenStaleDefault, String maxEntriesPropertyName, int maxEntriesDefault, boolean registerWithApplicationShutdownOfficer) {
        this(AppProperties.getAppProperties().getIntProperty(whenStalePropertyName, whenStaleDefault), AppProperties.getAppProperties()
                .getIntProperty(maxEntriesPropertyName, maxEntriesDefault), registerWithApplicationShutdownOfficer);
    }

    /**
     * Initializes the cache, register objects ...
     *
     * @param registerWithApplicationShutdownOfficer
     */
    private void initialize(boolean registerWithApplicationShutdownOfficer) {

        if (registerWithApplicationShutdownOfficer) {
            ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
            shutdownOfficer.register(this);
        }

        //
        // Let the monitoring thread check for stale entries in this cache
        //
        MONITOR_THREAD.addInstance(this);
    }

    /**
     * Removes all entries from this cache.
     */
    public void clear() {
        try {
            readWriteLock.writeLock().lock();
            // Cached objects are released before the map is emptied. onRemove() is not called on
            // this path.
            releaseEntries(this.cacheMap.values());
            this.cacheMap.clear();
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Inserts the application object into the Cache. If there is already a cached
     * entry, it will be replaced by the new object. If maxEntries for the cache
     * has been reached, the LRU entry will be deleted before the insert.
     *
     * @param key key of the new application object
     * @param nativeApplicationObject the application object
     */
    public void update(K key, V nativeApplicationObject) {
        try {
            readWriteLock.writeLock().lock();
            // Eviction runs before the put, so replacing a key in a full cache still evicts one
            // entry, possibly that same key. Example: with maxEntries 3 and size 3, one entry goes
            // (size 2) and the put brings it back to 3. The isEmpty() check ends the loop once the
            // map is empty, for example when maxEntries is 0 or less.
            while (!this.cacheMap.isEmpty() && this.cacheMap.size() >= this.maxEntries) {
                cleanLRUEntry();
            }
            // With maxEntries of 0 or less, the map has already been emptied above and nothing is
            // stored.
            if (this.maxEntries > 0) {
                Entry<V> entry = this.cacheRefresher.createCacheEntryForApplicationObject(nativeApplicationObject);
                // An entry replaced by put() is passed to onRemove(), and its object is released
                // unless it is the object being stored.
                Entry<V> previous = this.cacheMap.put(key, entry);
                if (previous != null) {
                    if (previous.getEntry() != nativeApplicationObject) {
                        releaseEntry(previous.getEntry());
                    }
                    this.cacheRefresher.onRemove(key, previous);
                }
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Removes the application object associated to the key from this cache.
     *
     * @param key key of the object to remove from the cache
     */
    public void remove(K key) {

        try {
            readWriteLock.writeLock().lock();
            Entry<V> reference = removeEntry(key);
            if (reference != null) {
                LOGGER.fine("Removing cache entry of key: '" + key.toString() + "' from cache");
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }
    }

    /**
     * Retrieves the cached application object associated with this key. If there is any, and it is valid (according to the ICacheRefresher)
     *
     * @param key the cache entry to lookup
     *
     * @return a valid cached object, or null if there is none
     */
    public V lookup(K key) {
        Lock currentLock = null;

        try {
            currentLock = this.readWriteLock.readLock();
            currentLock.lock();
            Entry<V> cacheEntry = this.cacheMap.get(key);
            if (cacheEntry == null) {
                return null;
            }
            // isStale() can be called by several readers at once under the shared read lock, so a
            // refresher must handle concurrent calls.
            if (cacheRefresher.isStale(cacheEntry)) {
                // A ReentrantReadWriteLock read lock cannot be upgraded. Calling remove() while
                // still holding it would block forever on the write lock. Setting currentLock to
                // null stops the finally block from unlocking a second time.
                currentLock.unlock();
                currentLock = null;
                try {
                    readWriteLock.writeLock().lock();
                    if (this.cacheMap.get(key) == cacheEntry) {
                        removeEntry(key);
                    }
                } finally {
                    readWriteLock.writeLock().unlock();
                }
                return null;
            }
            return this.cacheRefresher.getApplicationObjectFromCacheEntry(cacheEntry);
        } finally {
            if (currentLock != null) {
                currentLock.unlock();
            }
        }
    }

    /**
     * Removes the least recently used entry from the cache. According to the
     * ICacheRefresher this could be removed as well.
     */
    private void cleanLRUEntry() {
        //
        // Need to find out which is the LRU entry
        //
        K bestCandidateForDeletionKey = null;
        // This folds over all entries, keeping whichever entry the refresher picks. On the first
        // call the second argument is null, so whichCacheEntryShouldBeFreed() must accept null.
        // With NullCacheRefresher the first argument always wins, so the last entry in HashMap
        // iteration order is evicted.
        Entry<V> bestCandidateForDeletionValue = null;

        for (Map.Entry<K, Entry<V>> entry : this.cacheMap.entrySet()) {
            Entry<V> currentValue = entry.getValue();
            bestCandidateForDeletionValue = this.cacheRefresher.whichCacheEntryShouldBeFreed(currentValue, bestCandidateForDeletionValue);
            // The key is tracked by identity with the chosen Entry, because the refresher returns
            // only the Entry.
            if (bestCandidateForDeletionValue == currentValue) {
                K currentKey = entry.getKey();
                bestCandidateForDeletionKey = currentKey;
            }
        }

        // Nulls for both here mean no entry was chosen, so nothing is removed. An entry stored
        // under a null key is evicted like any other.
        if (bestCandidateForDeletionKey != null || bestCandidateForDeletionValue != null) {
            // remove it from the list
            removeEntry(bestCandidateForDeletionKey);
        }
    }

    /**
     * Removes the entry associated to the key from the cache
     *
     * @param key The key to search for
     *
     * @return The cachEntry that was removed or null if not found
     */
    private Entry<V> removeEntry(K key) {
        Entry<V> entry = this.cacheMap.remove(key);
        if (entry != null) {
            V object = entry.getEntry();

            // The application object is released before the refresher is notified through
            // onRemove().
            releaseEntry(object);
            this.cacheRefresher.onRemove(key, entry);
        }
        return entry;
    }

    /**
     * Releases the application object associated to this cache entry
     *
     * @param object the object to release
     */
    private void releaseEntry(V object) {
        // Only objects that implement IResourceDestroyer are released. An APException is logged
        // and swallowed, and any other exception propagates to the caller.
        if (object instanceof IResourceDestroyer) {
            try {
                IResourceDestroyer resourceDestroyer = (IResourceDestroyer) object;
                resourceDestroyer.release();
            } catch (APException apException) {
                ExceptionLogger.log(apException, this.getClass(), "releaseEntry");

            }
        }

    }

    /**
     * Releases a collection of cache entries
     *
     * @param entries the entries to release
     */
    private void releaseEntries(Collection<Entry<V>> entries) {
        for (Entry<V> entry : entries) {
            V object = entry.getEntry();
            releaseEntry(object);
        }
    }

    /**
     * @return the id assigned to this object cache instance.
     */
    public Id getId() {
        return id;
    }
    
    /**
     * Signals the shared monitor thread to shut down
     */
    public void close() {
        // MONITOR_THREAD is static and never recreated, so after this call no cache in the JVM
        // gets stale entries swept.
        MONITOR_THREAD.shutdown();
    }

    /**
     * Automatically called by the ApplicationShutdownOfficer.
     *
     * @throws APException
     */
    @Override
    public void release() throws APException {
        // Entries are released first, and then the shared monitor is shut down.
        clear();
        close();
    }

    /**
     * @return the hashcode for this cache
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Equality check - two ObjectCache objects are equal
     * when both have the same id.
     *
     * @param other The other ObjectCache to compare
     *
     * @return <CODE>true</CODE> if the other ObjectCache is equal to <CODE>this</CODE>,
     * <CODE>false</CODE> otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof ObjectCache) {
            @SuppressWarnings("unchecked") ObjectCache<K, V> otherCache = (ObjectCache<K, V>) other;
            // Equality by id keeps each cache a distinct element of the monitor's HashSet,
            // whatever its contents.
            return this.id.equals(otherCache.id);
        }
        return false;
    }

    /**
     * Returns a <B>copy</B> of the contents of the cache
     *
     * @return the values in this cache
     */
    @SuppressWarnings("unchecked")
    public Map<K, V> getContents() {
        try {
            Map<K, V> copy = new HashMap<>();
            readWriteLock.readLock().lock();
            for (Map.Entry<K, Entry<V>> mapEntry : this.cacheMap.entrySet()) {
                // Only the map is new. The values are the same objects held in the cache.
                copy.put(mapEntry.getKey(), mapEntry.getValue().getEntry());
            }
            return copy;
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Returns the cache refresher associated with the cache pool.
     *
     * @return the cacheRefresher
     */
    public ICacheRefresher<V> getCacheRefresher() {
        return this.cacheRefresher;
    }

}
