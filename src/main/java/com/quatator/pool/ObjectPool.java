package com.quatator.pool;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * General purpose object pool.
 * <p>
 * The object pool keeps track of a free list and an in use list. It tracks number of reserve and unreserve
 * requests. Reserve requests are satisfied from the free list if there are elements in the free list
 * or if the free list is empty AND the pool size is less than the pool's max size. If the free list
 * is empty and the pool size is equal to the pool's max size then reserve requests are satisfied from the
 * request factory so that the calling code can use them but they will be disposed of when unreserved.
 * </p>
 * @param <K> the object pool's key type
 * @param <V> the object pool's value type
 */
public final class ObjectPool<K, V> implements IResourceDestroyer
{
    private static final Logger LOGGER = LoggingManager.getLogger(ObjectPool.class.getPackage().getName());
    /**
     * IdentityHashMap matches keys by reference, so two equal but distinct objects are tracked
     * separately. Only the exact instance handed out is recycled by unreserve.
     */
    private Map<V, V> inUseList = new IdentityHashMap<>();
    private List<V> freeList = new ArrayList<>();
    private final int maxSize;
    private final K poolKey;
    /**
     * Counts pooled objects, both in use and free. It never exceeds maxSize, grows only in
     * reserve, and drops only in invalidate.
     */
    private int sizePool = 0;
    private int transientObjectsCreated = 0;
    private int pooledObjectsCreated = 0;
    private int pooledObjectsReused = 0;
    private int numReserveRequests = 0;
    private int numUnreserveRequests = 0;

    /**
     * Makes an ObjectPool for the given key.
     * @param poolKey the pool's key
     * @param maxPoolSizeIn the max pool size
     */
    public ObjectPool(K poolKey, int maxPoolSizeIn)
    {
        this.maxSize = maxPoolSizeIn;
        this.poolKey = poolKey;
    }

    /**
     * Reserves the first available request from the pool and if none are available, from the application object
     * factory. Clients of this API are responsible for calling unreserve on the returned objects.
     * 
     * @param appObjectFactory to fetch application objects when needed
     * @return a value object
     * @throws APException if an internal error occurs
     */
    public synchronized V reserve(IPoolableObjectFactory<K, V> appObjectFactory) throws APException
    {
        V theObject = null;
        ++numReserveRequests;

        if (freeList.isEmpty())
        {
            // The factory runs while this pool's lock is held, so a slow factory blocks every
            // other reserve and unreserve on this pool.
            theObject = appObjectFactory.createNewPoolableObject(this.poolKey);
            if (sizePool < this.maxSize)
            {
                ++sizePool;
                inUseList.put(theObject, theObject);
                ++pooledObjectsCreated;
            }
            else
            {
                // The pool is full, so the object is handed out untracked. A later unreserve does
                // not find it in inUseList and lets it go.
                ++transientObjectsCreated;
            }
        }
        else
        {
            // Hands out the earliest freed object first.
            theObject = freeList.remove(0);
            inUseList.put(theObject, theObject);
            ++pooledObjectsReused;
        }

        return theObject;
    }

    /**
     * Returns an object to the pool. If the object is not in the pool it just slips back out of memory making way for garbage collection.
     * 
     * @param theObject the pooled object
     */
    public synchronized void unreserve(V theObject)
    {
        if (theObject != null)
        {
            ++numUnreserveRequests;

            if (inUseList.containsKey(theObject))
            {
                // remove it from the in use list and add it to the free list for reuse
                inUseList.remove(theObject);
                freeList.add(theObject);
            }
        }
    }

    /**
     * Invalidates the object, removing it from consideration in any future reserve requests.
     *  
     * @param theObject the pooled object
     */
    public synchronized void invalidate(V theObject)
    {
        if (theObject != null)
        {
            // An invalidation is counted as an unreserve request in the statistics.
            ++numUnreserveRequests;

            if (inUseList.containsKey(theObject))
            {
                // remove it from the in use list without returning it to the free list
                inUseList.remove(theObject);
                // free spot for another object to become part of this pool
                --sizePool;
            }
        }
    }

    /**
     * Returns a string listing the current statistics of the object pool.
     * 
     * @return statistics as a String
     */
    public synchronized String getStatistics()
    {
        double cacheHitRatio = 0;

        if (numReserveRequests > 0)
        {
            // Percentage of reserves served from the free list. For example, 3 reuses out of 4
            // reserves gives 75.0.
            cacheHitRatio = 100.0 * (pooledObjectsReused / (double) numReserveRequests);
        }

        StringBuilder stats = new StringBuilder();
        stats.append("Statistics for object pool: ");
        stats.append("hash(").append(hashCode()).append("), ");
        stats.append("Pool key: ").append(poolKey).append(", ");
        stats.append("Max pool size: ").append(maxSize).append(", ");
        stats.append("Current pool size: ").append(sizePool).append(", ");
        stats.append("Number of reserve requests: ").append(numReserveRequests).append(", ");
        stats.append("Number of unreserve requests: ").append(numUnreserveRequests).append(", ");
        stats.append("Number of pooled objects created: ").append(pooledObjectsCreated) .append(", ");
        stats.append("Number of transient objects created: ").append(transientObjectsCreated).append(", ");
        stats.append("Number of times pooled objects reused: ").append(pooledObjectsReused) .append(", ");
        stats.append("Cache Hit Ratio: ").append(cacheHitRatio).append("%");

        return stats.toString();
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
        // Statistics are taken before the lists are cleared, so the log shows the final counts.
        // getStatistics takes the lock itself.
        String statistics = getStatistics();
        synchronized (this)
        {
            inUseList.clear();
            freeList.clear();
        }

        LOGGER.info(statistics);
    }
}
