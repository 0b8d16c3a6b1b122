package com.quatator.cache.database;

import com.quatator.cache.CacheManager;
import com.quatator.cache.ICacheableItem;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The {@link DBCacheManager} is responsible for storing and retrieving the
 * schemas that are out of the MRU cache. The MRU cache holds recently accessed
 * schemas. Least recently used are evicted from memory and sent to the database
 * and those records are deleted after a given period.
 */
public class DBCacheManager<E extends ICacheableItem> extends CacheManager<E> {
    /**
     * Minutes an entry may go unaccessed; the refresher and every serializer use the same value.
     */
    private final int whenStale;

    /**
     * Construct a DBCacheManager that is responsible for storing and retrieving the
     * schemas that are out of the MRU cache. The MRU cache holds recently accessed
     * schemas. Least recently used are evicted from memory and sent to the
     * database and those records are deleted after a given period.
     * 
     * @param family     name of the DB Cache Manager; used to associate the cache
     *                   in a map
     * @param whenStale  the number of minutes the data is to remain "in cache"
     * @param maxEntries the maximum number of entries...
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public DBCacheManager(final String family, final int whenStale, final int maxEntries) {
        // The MRU cache and its refresher have to be built in a static helper because nothing can
        // use this before super runs. The refresher gets its manager link only afterwards.
        super(family, (ObjectCache) createDBMRUCache(whenStale, maxEntries));

        // This cast holds only because createDBMRUCache always installs a DBCacheRefresher.
        final DBCacheRefresher cacheRefresher = (DBCacheRefresher) getMruCache().getCacheRefresher();
        // Until this call runs, the refresher has no manager. The double cast through the raw type
        // widens E to ICacheableItem.
        cacheRefresher.setCacheManager((CacheManager<ICacheableItem>) (CacheManager) this);
        this.whenStale = whenStale;
    }

    private static <E> ObjectCache<MultiPartKey, ICacheableItem> createDBMRUCache(final int whenStale,
            final int maxEntries) {
        DBCacheRefresher cacheRefresher = new DBCacheRefresher(whenStale);
        return new ObjectCache<>(cacheRefresher, maxEntries);
    }

    @Override
    public ISerializer<E> createSerializer(final MultiPartKey key) {
        // Each serializer judges expiry with the same window as the refresher.
        return new DBSerializer<>(key, whenStale);
    }

    /////////////////////////////////////
    // Inner class
    /////////////////////////////////////

    /**
     * 
     * The {@link DBCacheRefresher} is responsible for deleting a cache entry from
     * the database when it is removed from the local MRU cache.
     */
    private static final class DBCacheRefresher extends TimeBasedCacheRefresher<ICacheableItem> {
        private static final Logger LOGGER = LoggingManager.getLogger(CacheManager.class.getPackage().getName());

        private CacheManager<ICacheableItem> cacheManager = null;

        public DBCacheRefresher(final long ageInMinutes) {
            super(ageInMinutes);
        }

        /**
         * On eviction the database row is deleted only if it has expired (delete(false)). If
         * delete throws, the warning is logged and the serializer stays registered, because
         * removeSerializer is skipped.
         */
        @Override
        public void onRemove(final Object key, final ObjectCache.Entry<ICacheableItem> cacheEntry) {
            final ISerializer<ICacheableItem> serializer = this.cacheManager
                    .getSerializer((MultiPartKey) key);
            try {
                if (serializer != null) {
                    serializer.delete(false);
                }
                this.cacheManager.removeSerializer((MultiPartKey) key);
            } catch (IOException ioException) {
                LOGGER.log(Level.WARNING, "Unable to completely delete cache entry for key=" + key, ioException);
            }
        }

        public void setCacheManager(final CacheManager<ICacheableItem> cacheManager) {
            this.cacheManager = cacheManager;
        }
    }
}
