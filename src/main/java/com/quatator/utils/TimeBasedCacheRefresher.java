package com.quatator.utils;

/**
 * A cache refresher that will mark an entry stale if it ages past
 * a configured age limit.
 * @param <V> The application object type held in the cache.
 */
public class TimeBasedCacheRefresher<V> implements ICacheRefresher<V> {

    /**
     * The multiplier that converts minutes to milliseconds.
     */
    static private final long MINUTES_IN_MILLISECONDS_FACTOR = 60 * 1000;

    /**
     * The internal class used in the cache entry.
     */
    static private final class TimeBaseEntry<V> extends ObjectCache.Entry<V> {

        /**
         * The time of last access.
         */
        private long lastAccessTimeStamp;

        /**
         * Constructor.
         * @param appObject The application object to hold in the cache entry.
         */
        private TimeBaseEntry(V appObject) {
            super(appObject);
            // Creation counts as the first access, so a new entry is not stale.
            lastAccessTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * The age in milliseconds since the last access after which an entry
     * is considered stale.
     */
    private final long ageInMilliseconds;
    
    /**
     * Constructor. 
     */
    public TimeBasedCacheRefresher(long ageInMinutes) {
        // For example, 5 minutes gives 5 * 60000 = 300000 ms. An age of 0 makes every entry stale
        // at once.
        ageInMilliseconds = ageInMinutes*MINUTES_IN_MILLISECONDS_FACTOR;
    }
    
    @Override
    public boolean isStale(ObjectCache.Entry<V> timebaseEntry) {
        if (timebaseEntry instanceof TimeBaseEntry) {
            long age = System.currentTimeMillis() - ((TimeBaseEntry)timebaseEntry).lastAccessTimeStamp;
            return age >= ageInMilliseconds;
        }
        // Entries not created by this refresher never go stale.
        return false;

    }

    @Override
    public TimeBaseEntry<V> createCacheEntryForApplicationObject(V nativeApplicationObject) {
        return new TimeBaseEntry<V>(nativeApplicationObject);
    }

    @Override
    public V getApplicationObjectFromCacheEntry(ObjectCache.Entry<V> cacheEntry) {
        if (null == cacheEntry) return null;

        if (cacheEntry instanceof TimeBaseEntry) {
            ((TimeBaseEntry)cacheEntry).lastAccessTimeStamp = System.currentTimeMillis();
        }
        return cacheEntry.appObject;
    }
    
    @Override
    public ObjectCache.Entry<V> whichCacheEntryShouldBeFreed(ObjectCache.Entry<V> cacheEntry1, ObjectCache.Entry<V> cacheEntry2) {

        // A null argument makes the other one the choice, even if it is also null.
        if (null == cacheEntry1) return cacheEntry2;
        if (null == cacheEntry2) return cacheEntry1;

        if (cacheEntry1 instanceof TimeBaseEntry &&
            cacheEntry2 instanceof TimeBaseEntry)
        {
            // A positive or zero diff means entry2 was used earlier or at the same time, so ties
            // free entry2.
            long diff = ((TimeBaseEntry)cacheEntry1).lastAccessTimeStamp -
                ((TimeBaseEntry)cacheEntry2).lastAccessTimeStamp;

            //The one with the lower time stamp is the one selected to
            //be reclaimed.
            if (diff >= 0) {
                return cacheEntry2;
            } else {
                return cacheEntry1;
            }
        }
        // No choice is made unless both entries came from this refresher.
        return null;
    }

    @Override
    public void onRemove(Object key, ObjectCache.Entry<V> cacheEntry) {
    }


}
