/*
 * Stores each cache item as a Java-serialized file in a cache directory; createSerializer names it
 * from the key string plus ".bin". save first deletes any earlier file, prepares the path and
 * writes the object. load reads the file back and counts the load for the efficiency figure.
 * delete removes the file whatever force is, and exists reports only whether the file is present.
 */
package com.quatator.cache.serialization;

import com.quatator.cache.CacheDirectory;
import com.quatator.cache.ICacheableItem;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.FileDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A serialize can be responsible for persisting a cached item
 */
public class Serializer<T extends ICacheableItem> extends AbstractSerializer<T> {
    private static final Logger LOGGER = LoggingManager.getLogger(Serializer.class.getPackage().getName());

    private final File cacheFile;

    private static final String DEFAULT_CACHE_DIRECTORY_NAME = "cache";
    /**
     * Acquired once when the class loads, and used by the two-argument constructor and by
     * createSerializer when no directory is given.
     */
    private static final CacheDirectory DEFAULT_CACHE_DIRECTORY = CacheDirectory
            .acquire("cache_directory", DEFAULT_CACHE_DIRECTORY_NAME);

    /**
     * Construct a serializer
     */
    protected Serializer(final MultiPartKey cacheKey, final String fileName) {
        this(cacheKey, fileName, DEFAULT_CACHE_DIRECTORY);
    }

    /**
     * Construct a serializer
     */
    protected Serializer(final MultiPartKey cacheKey, final String fileName, final CacheDirectory cacheDirectory) {
        super(cacheKey);
        // Only the path is fixed here; the file need not exist until save writes it.
        this.cacheFile = new File(cacheDirectory.getDirectory(), fileName);
    }

    /**
     * @throws IOException
     */
    @Override
    public final void save(final T item) throws IOException {
        // need to remove the file if it was saved already
        this.delete(true);

        // Prepares the directory path for cacheFile before the FileOutputStream opens it.
        FileDirectory.buildDirectory(this.cacheFile, FileDirectory.IS_FILENAME);
        // Passing true makes serialize close the FileOutputStream in its finally block, even when
        // writing fails.
        ObjectSerializer.serialize(item, new FileOutputStream(this.cacheFile), true);
        // The guard skips building the message, and the file-length call it needs, unless CONFIG
        // logging is enabled.
        if (LOGGER.isLoggable(Level.CONFIG)) {
            final NumberFormat formatter = NumberFormat.getIntegerInstance();
            LOGGER.config("Serialized: " + getKey() + " cache information to file: " + this.cacheFile
                    + ", byte count: " + formatter.format(this.cacheFile.length()));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T load() throws IOException, ClassNotFoundException {
        // A missing file makes FileInputStream throw FileNotFoundException, an IOException. The
        // load count rises only after a successful read.
        final T item = (T) ObjectSerializer.deserialize(new FileInputStream(this.cacheFile), true);
        final long loadCount = this.incrementLoadCount();

        if (LOGGER.isLoggable(Level.CONFIG)) {
            final NumberFormat formatter = NumberFormat.getIntegerInstance();
            LOGGER.config("Loaded: " + getKey() + " " + loadCount + " times, " + "schema cache information to file: "
                    + this.cacheFile + ", byte count: " + formatter.format(this.cacheFile.length()));

        }
        return item;
    }

    @Override
    public final boolean delete(final boolean force) throws IOException {
        // force is ignored. The result is false when there is no file, or when deletion fails,
        // which is also logged as a warning.
        if (this.cacheFile.exists()) {
            final boolean deleted = this.cacheFile.delete();
            if (!deleted) {
                LOGGER.warning("Unable to delete file: " + this.cacheFile);
            }
            return deleted;
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder stateAsString = new StringBuilder(super.toString());
        stateAsString.append(" [ cache file=");
        stateAsString.append(this.cacheFile);
        stateAsString.append(" ]");
        return stateAsString.toString();
    }

    public static <T extends ICacheableItem> ISerializer<T> createSerializer(final MultiPartKey key,
            final CacheDirectory cacheDirectory) {
        // For example, a key whose asString() gives "a.b" maps to the file "a.b.bin" inside
        // cacheDirectory.
        return new Serializer<>(key, key.asString() + ".bin", cacheDirectory);
    }

    public static <T extends ICacheableItem> ISerializer<T> createSerializer(final MultiPartKey key) {
        return createSerializer(key, DEFAULT_CACHE_DIRECTORY);
    }

    public static String getNormalizedId(final MultiPartKey key) {
        return key.asString("_", false);
    }

    /**
     * Files carry no access timestamp, so an MRU hit needs no refresh.
     */
    @Override
    public void onLoadedFromMRUCache() {
        // do nothing
    }

    @Override
    public boolean exists() throws IOException {
        // Reflects only whether the file is present; there is no staleness check for file entries.
        return this.cacheFile.exists();
    }

}
