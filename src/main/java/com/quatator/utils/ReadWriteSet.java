package com.quatator.utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A HashSet guarded by a reentrant read/write lock. Lookups share the read lock, and changes take
 * the exclusive write lock.
 */
public class ReadWriteSet<E> implements Serializable, Iterable<E> {

    private static final long                     serialVersionUID = -1378039216931545848L;

    private final ReentrantReadWriteLock          readWriteLock    = new ReentrantReadWriteLock();

    private final Set<E> set;

    /**
     * Creates new instance with the specified initial capacity and load factor
     * @param initialCapacity
     * @param loadFactor
     * @see HashSet#HashSet(int, float)
     */
    public ReadWriteSet(final int initialCapacity, final float loadFactor) {
        set = new HashSet<E>(initialCapacity, loadFactor);
    }

    /**
     * Creates new instance with the specified initial capacity
     * @param initialCapacity
     * @see HashSet#HashSet(int)
     */
    public ReadWriteSet(final int initialCapacity) {
        set = new HashSet<E>(initialCapacity);
    }

    /**
     * Creates new instance
     * @see HashSet#HashSet()
     */
    public ReadWriteSet() {
        set = new HashSet<E>();
    }

    /**
     * Creates a new set from an existing {@code ReadWriteSet}.
     *
     * @param src
     *         the existing set copy
     */
    public ReadWriteSet(final ReadWriteSet<? extends E> src) {
        // The source is only read here, so its read lock is enough. The copy is shallow, and its
        // elements are shared with src.
        final Lock lock = src.getReadLock();
        try {
            lock.lock();
            set = new HashSet<E>(src.set);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param element
     * @return
     * @see HashSet#contains(Object)
     */
    public boolean contains(final E element) {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return set.contains(element);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param element
     * @see HashSet#add(Object)
     */
    public void add(final E element) {
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            set.add(element);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @param element
     * @see HashSet#remove(Object)
     */
    public void remove(final E element) {
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            set.remove(element);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @see HashSet#clear()
     */
    public void clear() {
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            set.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides thread-safe access to the underlying method
     * @return
     * @see HashSet#size()
     */
    public int size() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return set.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Hold this lock around several calls to make a compound change atomic. A thread that holds
     * only the read lock cannot take it.
     */
    public Lock getWriteLock() {
        return readWriteLock.writeLock();
    }

    public Lock getReadLock() {
        return readWriteLock.readLock();
    }

    /**
     * Override of the toString method.  Data is only disseminated with the read lock obtained.
     * @see HashSet#toString()
     */

    @Override
    public String toString() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            return set.toString();
        } finally {
            lock.unlock();
        }
    }

    /**
     * This iterates the live set without taking a lock, so hold the read lock while iterating. An
     * add or remove during iteration makes the HashSet iterator throw
     * ConcurrentModificationException.
     */
    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    /**
     * Returns a copy of the backing set, taken with the read lock obtained.
     *
     * @return a copy of the backing hash set
     */
    public Set<E> get() {
        final Lock lock = getReadLock();
        try {
            lock.lock();
            // The copy is detached from the set, so later changes to the set do not appear in it.
            return new HashSet<E>(set);
        } finally {
            lock.unlock();
        }
    }
}
