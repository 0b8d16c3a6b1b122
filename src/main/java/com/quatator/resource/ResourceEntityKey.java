package com.quatator.resource;

import com.quatator.key.MultiPartKey;
import com.quatator.product.EntityType;

/**
 * Represents a ResourceEntity key object.
 */
public class ResourceEntityKey extends MultiPartKey {
    private static final long serialVersionUID = 5913167661376192223L;

    public static final String DEFAULT_KEY_PART_DELIMITER = ":";

    /**
     * This is held beside the parts, and no constructor here sets it.
     */
    private EntityType entityType;

    /**
     * Constructs a new ResourceEntityKey instance by splitting the key's parts
     * based on the indicated delimiter.
     * 
     * @param multiPartKey The key to split into parts
     * @param delimiter The delimiter to use when splitting the arguments.
     */
    public ResourceEntityKey(String multiPartKey, String delimiter) {
        // A null delimiter falls back to ":". A non-null one, including an empty string, is passed
        // on unchanged.
        super(multiPartKey, (delimiter != null) ? delimiter : DEFAULT_KEY_PART_DELIMITER);
    }

    /**
     * Constructs a new empty ResourceEntityKey instance.
     * 
     * @param delimiter The delimiter to use when splitting the arguments.
     */
    public ResourceEntityKey(String delimiter) {
        super((delimiter != null) ? delimiter : DEFAULT_KEY_PART_DELIMITER);
    }

    /**
     * Constructs a new empty ResourceEntityKey instance.
     * 
     */
    public ResourceEntityKey() {
        super(DEFAULT_KEY_PART_DELIMITER);
    }

    /**
     * Constructs a new ResourceEntityKey instance as a copy of the indicated
     * key.
     * 
     * @param key the key instance to use.
     */
    public ResourceEntityKey(ResourceEntityKey key) {
        super(key);
    }

    /**
     * Creates a key made up of the given parts.
     */
    public static ResourceEntityKey create(Comparable<?>... parts) {
        // Always uses ":", so keys made here match keys built with the default delimiter.
        ResourceEntityKey key = new ResourceEntityKey(DEFAULT_KEY_PART_DELIMITER);
        key.setParts(parts);
        return key;
    }

    /**
     * @return the entityType Not normally part of the key but often of interest
     *         as meta data.
     */
    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * @param entityType the entityType to set
     */
    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

}
