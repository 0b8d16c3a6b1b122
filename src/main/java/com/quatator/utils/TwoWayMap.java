package com.quatator.utils;

import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for storing a pair of objects. One is thought of as a name and the other a value. Each may be used as a search key to get at
 * the other.
 * 
 * @param <N>
 *            The name object type.
 * @param <V>
 *            The value object type.
 */
public class TwoWayMap<N, V> implements IResourceDestroyer {

    /**
     * Constructor.
     */
    public TwoWayMap() {
    }

    /**
     * The name/object relationship through the two-way map.
     */
    public interface Entry<N, V> {

        /**
         * @return The name object.
         */
        N getName();

        /**
         * @return The value object.
         */
        V getValue();

    }

    /**
     * The intent of the map is to add the Entry to both maps so that it can be retrieved from either direction.
     */
    private final Map<N, Entry<N, V>> nameToValueMap = new HashMap<N, Entry<N, V>>();

    /**
     * The intent of the map is to add the Entry to both maps so that it can be retrieved from either direction.
     */
    private final Map<V, Entry<N, V>> valueToNameMap = new HashMap<V, Entry<N, V>>();

    /**
     * Returns the entry associated based on an input key value from the name map.
     * 
     * @param key
     *            (N) The key value used for looking up the entry.
     * @return The entry found or <code>null</code> if none.
     */
    public Entry<N, V> getEntryByName(N key) {
        return nameToValueMap.get(key);
    }

    /**
     * Returns the entry associated based on an input key value from the value map.
     * 
     * @param key
     *            (V) The key value used for looking up the entry.
     * @return The entry found or <code>null</code> if none.
     */
    public Entry<N, V> getEntryByValue(V key) {
        return valueToNameMap.get(key);
    }

    /**
     * Associate the passed entry in both maps for lookup.
     * 
     * @param entry
     *            The entry to add.
     */
    public void add(Entry<N, V> entry) {
        // A null name or value is left out of its map, so such an entry can only be found the
        // other way.
        if (entry.getName() != null) {
            // A second entry with an equal name replaces the first here, but the first stays
            // reachable through its value.
            nameToValueMap.put(entry.getName(), entry);
        }
        if (entry.getValue() != null) {
            // Names and values are matched by equals and hashCode, so their types must define both
            // consistently.
            valueToNameMap.put(entry.getValue(), entry);
        }
    }

    /**
     * Associate the passed entries in both maps for lookup.
     * 
     * @param entries
     *            The array of entries to add.
     */
    public void add(Entry<N, V>[] entries) {
        // A null element in the array throws NullPointerException in add.
        for (Entry<N, V> entry : entries) {
            add(entry);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void release() throws APException {
       // Both maps are cleared together so neither direction can return an entry the other no
       // longer has.
       nameToValueMap.clear();
       valueToNameMap.clear();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "TwoWayMap [nameToValueMap=" + nameToValueMap + ", valueToNameMap=" + valueToNameMap + "]";
    }
    
}
