package com.quatator.cache.serialization;

import com.quatator.cache.ICacheableItem;
import com.quatator.key.MultiPartKey;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract class used to simplify the effort to write a serialize
 */
public abstract class AbstractSerializer<T extends ICacheableItem> implements ISerializer<T> {
    private final MultiPartKey cacheKey;
    /**
     * Counters are AtomicLong so increments from several threads are not lost.
     */
    private final AtomicLong loadCount = new AtomicLong(0L);
    private final AtomicLong accessCount = new AtomicLong(0L);

    /**
     * Construct a serializer with the given cache key
     *
     * @param cacheKey the cache key
     */
    protected AbstractSerializer(final MultiPartKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public final MultiPartKey getKey() {
        return this.cacheKey;
    }

    @Override
    public String toString() {
        final NumberFormat formatter = NumberFormat.getIntegerInstance();
        final StringBuilder stateAsString = new StringBuilder(this.getClass().getName());
        stateAsString.append(" [key=");
        stateAsString.append(getKey());
        stateAsString.append(", efficiency percentage=");
        stateAsString.append(getEfficiencyPercentage());
        stateAsString.append("%, # of times loaded from disk=");
        // AtomicLong is a Number, so NumberFormat formats its current value.
        stateAsString.append(formatter.format(loadCount));
        stateAsString.append(", # of times accessed=");
        stateAsString.append(formatter.format(accessCount));
        stateAsString.append("] ");
        return stateAsString.toString();
    }

    @Override
    public final long incrementAccessCount() {
        return accessCount.addAndGet(1L);
    }

    protected final long incrementLoadCount() {
        return this.loadCount.addAndGet(1L);
    }

    /**
     * Compute the efficiency percentage of this serialize i.e. the percentage of
     * the times this item was accessed by the owner of this serializer that did
     * not require loading it from the underlying storage.
     * <p>
     *
     * @return the efficiency percentage of this serialize; 100 if the item has
     *         never been accessed
     */
    @Override
    public final double getEfficiencyPercentage() {
        double efficiencyPercentage = 100.0;
        final long timesAccessed = this.accessCount.get();
        // Zero accesses returns 100 directly and avoids dividing by zero.
        if (timesAccessed == 0L) {
            return efficiencyPercentage;
        }

        // With 10 accesses and 3 loads the result is (10 - 3) * 100 / 10 = 70.0. If loads exceed
        // accesses, the result is negative.
        double timesAccessedButAlsoLoaded = (timesAccessed - this.loadCount.get());
        timesAccessedButAlsoLoaded *= efficiencyPercentage;
        return timesAccessedButAlsoLoaded / timesAccessed;
    }
}
