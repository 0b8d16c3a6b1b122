package com.quatator.pool;

import com.quatator.shared.APException;

/**
 * Factory interface used to create a new poolable object.
 * Specifically, the interface allows the ObjectPool class to expand the pool on demand if
 * an object is requested and no objects are available in the pool.
 * @param <K> the object pool's key type
 * @param <V> the object pool's value type
 */
public interface IPoolableObjectFactory<K, V>
{
    /**
     * Invoked by an object pool to create a new poolable object, generally the object pool invokes this
     * method if no objects are left in the pool and a new object needs to be created.
     * 
     * @param poolKey the key that the corresponding object pool calls this factory for
     * @return a new value to be cached by the object pool
     * @throws APException standard
     */
    V createNewPoolableObject(K poolKey) throws APException;
}
