package com.quatator.pool;

import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;

import java.util.Map;

/**
 * The pool manager manages a cache of object pools. The cache of object pools is an age
 * based cache ({@link ObjectCache} ) and each pool has a relatively small max size. The 
 *  pool manager is not a pool itself.
 * <p>
 * Instead the pool manager manages access to the pools by allowing a cache lookup on 
 * the pool's key then reserving an object from the pool.
 * </p>
 * <p>
 * If the pool manager is created without the necessary cache and max pool size properties, it
 * assumes defaults of a pool cache of 10 with entries aging out every 30 minutes
 * and a max pool size of 10.
 * </p>
 * @param <K> the object pool's key type
 * @param <V> the object pool's value type
 */
public final class ObjectPoolManager<K, V> implements IResourceDestroyer
{
    /**
     * Defaults used when neither the caller nor the application properties supply a value.
     */
    private static final int DEFAULT_OBJECT_POOL_MAX_SIZE = 10;
    private static final int DEFAULT_CACHE_MAX_SIZE = 10;
    private static final int DEFAULT_CACHE_AGE_IN_MINUTES = 30;
    private final ObjectCache<K, ObjectPool<K, V>> objectPoolCache;
    private final int maxPoolSize;
    private final String poolCategory;

    /**
     * Will construct a pool manager and different from other constructor, specify all the state properties.
     * 
     * @param maxPoolSize specifies the max pool size, i.e. how many instances of a resource of of type K will be held by a pool
     * @param poolCategory used to label the log output
     * @param maxSizeOfCacheOfObjectPoolInstances specifies how many pools will be maintained in an instance of object cache
     * @param maxAgeInMinutesOfObjectPoolInstances specifies how long the pools will be maintained by an instance of object cache
     */
    public ObjectPoolManager(int maxPoolSize, String poolCategory,
            int maxSizeOfCacheOfObjectPoolInstances, int maxAgeInMinutesOfObjectPoolInstances)
    {
        this.maxPoolSize = maxPoolSize;
        this.poolCategory = poolCategory;
        // The cache takes the age in minutes first and the maximum number of pools second.
        objectPoolCache = new ObjectCache<>(maxAgeInMinutesOfObjectPoolInstances,
                maxSizeOfCacheOfObjectPoolInstances);

    }

    /**
     * Will construct a pool manager and default arguments. The argument defaults are overridden by user specified properties.
     * 
     * @param defaultMaxPoolSize specifies a default max for this argument, please see the main constructor
     * @param poolCategory used to label the log output as well as to construct property names
     */
    public ObjectPoolManager(int defaultMaxPoolSize, String poolCategory)
    {
        // Property names are the category plus a suffix. For category "xml" they are
        // xml.max_pool_size, xml.cache_max_size and xml.cache_age_in_minutes, each with the given
        // default as its fallback.
        this(AppProperties.getAppProperties().getIntProperty(poolCategory + ".max_pool_size",
                defaultMaxPoolSize),
                poolCategory,
                AppProperties.getAppProperties()
                        .getIntProperty(poolCategory + ".cache_max_size", DEFAULT_CACHE_MAX_SIZE),
                AppProperties.getAppProperties().getIntProperty(
                        poolCategory + ".cache_age_in_minutes", DEFAULT_CACHE_AGE_IN_MINUTES));
    }

    /**
     * Will construct a pool manager with just category name and using defaults for max pool size.
     * 
     * @param poolCategory used to label the log output as well as to construct property names
     */
    public ObjectPoolManager(String poolCategory)
    {
        this(DEFAULT_OBJECT_POOL_MAX_SIZE, poolCategory);
    }

    /**
     * Reserve an object from a pool that is associated with the given pool key.
     * 
     * @param poolKey uniquely identifies the type of objects that should be made available in the pool
     * @param objectFactory creates new objects when necessary to keep pool objects availability up to their maximum size specified
     *           in the pool manager
     * @return an object for a given pool key
     * @throws APException standard
     */
    public V reserve(K poolKey, IPoolableObjectFactory<K, V> objectFactory) throws APException
    {
        ObjectPool<K, V> pool = null;

        synchronized (this) // it is possible that a pool for a key is supposed to be deleted from the cache but it would have just been "reserved" in the pool and
                            // it will not be found in the cache later. The next query for the same pool key will cause a new empty pool to be created and then
                            // reserve will simply create a new element as there are none available in the old pool
        {
            // Lookup and creation share one lock, so two threads reserving the same new key end up
            // with a single pool for it.
            pool = objectPoolCache.lookup(poolKey);
            if (pool == null)
            {
                pool = new ObjectPool<>(poolKey, this.maxPoolSize);
                objectPoolCache.update(poolKey, pool);
            }
        }

        // Reserving happens outside the manager lock, so object creation in one pool does not hold
        // up lookups for other keys.
        return pool.reserve(objectFactory);
    }

    /**
     * Unreserve an object that had been previously reserved from this pool manager.
     * 
     * @param poolKey the pool's key
     * @param theObject the pool's object to unreserve
     */
    public void unreserve(K poolKey, V theObject)
    {
        // No manager lock is taken here. If the pool has aged out, or been replaced by a new pool
        // for the same key, the object is not found in the pool's in-use list and is simply
        // dropped.
        ObjectPool<K, V> pool = objectPoolCache.lookup(poolKey);
        if (pool != null)
        {
            pool.unreserve(theObject);
        }
    }

    /**
     * Invalidate an object that had been previously reserved from this pool manager.
     * This API gives the pool manager an opportunity to discard any object that has
     * become invalidated.
     * 
     * @param poolKey the pool's key
     * @param theObject the pool's object to invalidate
     */
    public void invalidate(K poolKey, V theObject)
    {
        // Same lookup rules as unreserve. Invalidating against a replaced pool leaves the object
        // untracked.
        ObjectPool<K, V> pool = objectPoolCache.lookup(poolKey);
        if (pool != null)
        {
            pool.invalidate(theObject);
        }
    }

    /**
     * Returns a string of the manager's statistics
     * 
     * @return statistics as a String
     */
    public synchronized String getStatistics()
    {
        StringBuilder statistics = new StringBuilder();
        statistics.append("Statistics for ObjectPoolManager of category ");
        statistics.append(this.poolCategory);
        statistics.append(AppProperties.LINE_BREAK);
        // Each pool's getStatistics takes that pool's lock while the manager lock is held.
        Map<K, ObjectPool<K, V>> copy = objectPoolCache.getContents();

        for (Map.Entry<K, ObjectPool<K, V>> item : copy.entrySet())
        {
            ObjectPool<K, V> aPool = item.getValue();
            statistics.append(aPool.getStatistics());
            statistics.append(AppProperties.LINE_BREAK);
        }

        return statistics.toString();
    }

    @Override
    public String toString()
    {
        return getStatistics();
    }

    /* (non-Javadoc)
     * @see com.quatator.shutdown.IResourceDestroyer#release()
     */
    @Override
    public void release() throws APException
    {
        // Only the cache of pools is cleared. Objects reserved earlier can still be passed to
        // unreserve, which then acts only if the cache yields a pool for the key.
        objectPoolCache.clear();
    }
}
