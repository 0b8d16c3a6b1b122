package com.quatator.utils;

/**
 * <p>This interface is used by foundation caches and implemented by application
 * objects. It allows the implementations in the cache to query the application
 * object to find out if items in the cache are stale, items that have been
 * removed, creating cache entries and determining which cache entries should
 * be deleted on a cache max capacity reached event. It insulates the cache
 * from the business logic so that only the application objects understand
 * and can determine those places. The cache can then use a generic algorithm
 * to keep the cache up to date and fresh.</p>
 *
 * @param <V> the value type to be stored in the cache
 */
public interface ICacheRefresher<V> {

    /**
     * Reports whether the argument cache entry is valid (query the application
     * object to determine this state).
     * @param entry a cache entry
     * @return true if the cache entry is stale, otherwise it is valid
     */
    boolean isStale(ObjectCache.Entry<V> entry);

     /**
     * Takes action upon an object that is being removed from the cache
     * @param key the cache key for the dead entry
     * @param deadEntry the dead entry
     */
    void onRemove(Object key, ObjectCache.Entry<V> deadEntry);

    /**
     * Creates a cache entry given an application object
     * @param value The application object
     * @return a cache entry containing value and sensitive to any heuristics implemented by the application object
     */
    ObjectCache.Entry<V> createCacheEntryForApplicationObject(V value);

    /**
     * Returns the embedded application object given a cache entry
     * @param cacheEntry the cache entry
     * @return the embedded application object or null if this isn't possible
     */
    V getApplicationObjectFromCacheEntry(ObjectCache.Entry<V> cacheEntry);

    /**
     * When a cache needs to free items, this method is called. The application
     * object can then determine which of the two objects can be freed and return
     * that object. A null must never be returned.
     * @param entry1 a cache entry that could/should be purged
     * @param entry2 a cache entry which could/should be purged
     * @return the entry to free
     */
    ObjectCache.Entry<V> whichCacheEntryShouldBeFreed(ObjectCache.Entry<V> entry1, ObjectCache.Entry<V> entry2);
}
