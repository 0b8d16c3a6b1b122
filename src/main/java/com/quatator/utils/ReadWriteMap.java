package com.quatator.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map similar with the HashMap, but with extended functionality for
 * providing multi-threaded read/write access via locks
 *
 */
public class ReadWriteMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1340234802348L;

    /** Locks used to support synchronized access to the underlying map */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /** The backing map being thread-wrapped */
    private final Map<K, V> map;

    /**
     * Creates new instance with the specified initial capacity and load factor
     * @see HashMap#HashMap(int, float)
     */
    public ReadWriteMap(final int initialCapacity, final float loadFactor) {
        map = new HashMap<K, V>(initialCapacity, loadFactor);
    }

    /**
     * Creates new instance with the specified initial capacity
     * @see HashMap#HashMap(int)
     */
    public ReadWriteMap(final int initialCapacity) {
        map = new HashMap<K, V>(initialCapacity);
    }

    /**
     * Creates new instance
     * @see HashMap#HashMap()
     */
    public ReadWriteMap() {
        map = new HashMap<K, V>();
    }

    /**
     * Creates a new map from an existing {@code ReadWriteMap}.
     *
     * @param src the existing map to copy
     */
    public ReadWriteMap(final ReadWriteMap<? extends K, ? extends V> src) {
        // The source's write lock is taken, so the copy waits until no thread is reading or
        // writing src.
        final Lock lock = src.getWriteLock();
        try {
            lock.lock();
            // This is a shallow copy: keys and values are shared with src.
            map = new HashMap<K, V>(src.map);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param key
     * @return
     * @see HashMap#get(Object)
     */
    public V get(final K key) {
        // Many threads can hold the read lock at once. It blocks only while some thread holds the
        // write lock.
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return map.get(key);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Provides thread-safe access to the underlying method
     * @param key
     * @param value
     * @return
     * @see HashMap#put(Object, Object)
     */
    public V put(final K key, final V value) {
        // The write lock shuts out both readers and other writers.
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            return map.put(key, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param key
     * @return
     * @see HashMap#containsKey(Object)
     */
    public boolean containsKey(final K key) {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return map.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param key
     * @return
     * @see HashMap#remove(Object)
     */
    public V remove(final K key) {
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            return map.remove(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @see HashMap#clear()
     */
    public void clear() {
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            map.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @return
     * @see HashMap#size()
     */
    public int size() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return map.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides access to the underlying {@code WriteLock}.
     *
     * @return the write lock
     */
    public Lock getWriteLock() {
        // Callers can hold this lock around several calls to make a compound update atomic. The
        // lock is reentrant, so those calls can take it again. A thread that holds only the read
        // lock cannot take the write lock.
        return readWriteLock.writeLock();
    }

    /**
     * Provides access to the underlying {@code ReadLock}.
     *
     * @return the read lock
     */
    public Lock getReadLock() {
        return readWriteLock.readLock();
    }

    /**
     * Override of the toString method.  Data is only disseminated with the read lock obtained.
     * @see HashMap#toString()
     */

    @Override
    public String toString() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return map.toString();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This returns the live view without taking a lock, so changes made through put or remove show
     * through it. Hold the read lock while iterating.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /**
     * Returns a copy of the backing map, taken with the read lock obtained.
     *
     * @return a copy of the backing hash map
     */
    public Map<K, V> get() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            // The copy is detached from the map, so later changes to the map do not appear in it.
            return new HashMap<K, V>(map);
        } finally {
            lock.unlock();
        }
    }
}
