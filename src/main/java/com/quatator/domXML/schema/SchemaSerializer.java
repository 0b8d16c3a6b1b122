package com.quatator.domXML.schema;

import com.quatator.cache.CacheDirectory;
import com.quatator.cache.serialization.Serializer;
import com.quatator.key.MultiPartKey;

/**
 * Captures the respective file name and cache directory for an <code>SchemaInfo</code> object which is to be serialized/deserialized.
 *
 */

public final class SchemaSerializer extends Serializer<SchemaInfo> {

    private final boolean isSentinel;
    private static final String DEFAULT_CACHE_DIRECTORY = "schema_cache";
    /**
     * All instances share this directory, which is acquired once at class load with "schema_cache"
     * as its default.
     */
    private static final CacheDirectory CACHE_DIRECTORY = CacheDirectory.acquire("schema_cache_directory",
            SchemaSerializer.DEFAULT_CACHE_DIRECTORY);

    /**
     * Constructor for a SchemaSerializer object.
     *
     * @param name
     */
    public SchemaSerializer(final String name) {
        // Because the key and the collection name are the same, the file name is simply name +
        // ".bin".
        this(name, name, false);
    }

    /**
     * Constructor for a SchemaSerializer object.
     *
     * @param dataCollectionName
     * @param name
     * @param isSentinel
     */
    public SchemaSerializer(final String dataCollectionName, final String name, final boolean isSentinel) {
        // The cache key is built from name alone, while the file name also includes
        // dataCollectionName.
        super(MultiPartKey.create(name), SchemaSerializer.deriveFileName(dataCollectionName, name),
                SchemaSerializer.CACHE_DIRECTORY);

        this.isSentinel = isSentinel;
    }

    /**
     * Used to derive the appropriate cache file name for an <code>SchemaInfo</code> whether or not it is a sentinel or actual cache object.
     *
     * @param dataCollectionName
     * @param name
     * @return The file name for the on disk serialized form of this object.
     */
    private static String deriveFileName(final String dataCollectionName, final String name) {
        String fileName = null;

        // For example, collection "c" with name "c" gives "c.bin", and with name "x.y" gives
        // "c_x.y.bin".
        if (dataCollectionName.equals(name))
            fileName = name;
        else
            fileName = dataCollectionName + '_' + name;

        return fileName + ".bin";
    }

    /**
     * Accessor method.
     *
     * @return true if this cache information is related to a sentinel entry; otherwise false.
     */
    public boolean isSentinel() {
        return isSentinel;
    }
}
