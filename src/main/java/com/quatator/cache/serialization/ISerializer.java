package com.quatator.cache.serialization;

import com.quatator.cache.ICacheableItem;
import com.quatator.key.MultiPartKey;

import java.io.IOException;

/**
 * A serializer persists a cacheable item to storage and reads it back. The
 * identification mechanism between the item and the serializer is the cache
 * key.
 * <p>
 */
public interface ISerializer<T extends ICacheableItem> {
    /**
     * Get the cache key about to persistently read/write to disk
     * 
     * @return the cache key about to persistently read/write to disk
     */
    MultiPartKey getKey();

    /**
     * Check if the cache item exists; true if it does, false otherwise
     * 
     * @return true if the cache item exists; false otherwise
     * @throws IOException if unable to determine if cache item exists
     */
    boolean exists() throws IOException;

    /**
     * Persist the item
     * 
     * @param item the item to save
     * @throws IOException if unable to persist the item
     */
    void save(final T item) throws IOException;

    /**
     * Load the item
     * 
     * @return the loaded cacheable item
     * @throws IOException
     * @throws ClassNotFoundException
     */
    T load() throws IOException, ClassNotFoundException;

    /**
     * Purge the underlying serialized data
     */
    boolean delete(final boolean force) throws IOException;

    /**
     * Increment the number of times this item has been accessed
     */
    long incrementAccessCount();

    /**
     * Compute the efficiency percentage - total load count to the total access count
     * 
     * @return the efficiency percentage
     */
    double getEfficiencyPercentage();

    /**
     * A callback method that provides notification that the item was load and is
     * now part of the MRU cache
     */
    void onLoadedFromMRUCache();
}
