package com.quatator.cache;

import com.quatator.cache.serialization.ISerializer;
import com.quatator.cache.serialization.Serializer;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.ReadWriteMap;
import com.quatator.version.VersionNumber;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Disk cache manager for {@link ICacheableItem} instances
 */
public class CacheManager<E extends ICacheableItem> implements IResourceDestroyer {

	private static final Logger LOGGER = LoggingManager.getLogger(CacheManager.class.getPackage().getName());

	/**
	 * Registered serializers by key. commit() and release() act only on serializers registered
	 * here.
	 */
	private final ReadWriteMap<MultiPartKey, ISerializer<E>> serializerMap = new ReadWriteMap<>();

	// Cache of items pending commit
	private final Map<MultiPartKey, E> pendingCommittedItems = new HashMap<>();

	// In memory MRU caching (age and size restrictions)
	private final ObjectCache<MultiPartKey, E> mruCache;

	// Family for key creation; helps differentiate various cache instances
	private final String family;

	// Create MRU Cache instance from {@link ICacheableItem}
	public static <E extends ICacheableItem> ObjectCache<MultiPartKey, E> createMRUCache(final String cacheFamily,
			final int maxSize, final int maxAge) {
		// The family prefixes the ObjectCache property names: "application" gives
		// application.cache_age_in_minutes and application.cache_max_size.
		ObjectCache<MultiPartKey, E> mruCache = new ObjectCache<>(cacheFamily + ".cache_age_in_minutes", maxAge,
				cacheFamily + ".cache_max_size", maxSize);
		return mruCache;
	}

	// Default max MRU cache parms
	private static final int DEFAULT_CACHE_AGE_IN_MINUTES = 30;
	private static final int DEFAULT_CACHE_MAX_SIZE = 10;

	// Default MRU cache
	private static final ObjectCache<MultiPartKey, ICacheableItem> DEFAULT_MRU_CACHE = createMRUCache("application",
			DEFAULT_CACHE_MAX_SIZE, DEFAULT_CACHE_AGE_IN_MINUTES);

	/**
	 * Constructor given a family (IE application id is used). MRU Cache uses default
	 * parms (as identified above)
	 * 
	 * @param family - name of cache application (helps in searches)
	 */
	@SuppressWarnings("unchecked")
	public CacheManager(final String family) {
		// Every instance built this way shares one static MRU cache. Keys from createKey start
		// with the family, which separates their entries. The unchecked cast relies on generic
		// erasure.
		this(family, (ObjectCache<MultiPartKey, E>) DEFAULT_MRU_CACHE);
	}

	/**
	 * Constructor given a family and a specified MRU cache instance
	 * 
	 * @param family - name of cache application (helps in searches)
	 * @param cache  - MRU cache instance
	 */
	public CacheManager(final String family, final ObjectCache<MultiPartKey, E> cache) {
		// Validation of constructor parms
		validateFamilyOrIdValue("family", family);

		this.family = family;
		this.mruCache = cache;
	}

	/**
	 * Validates a {@code id} or {@code family} value to ensure it does not
	 * contain ~ chars.
	 *
	 * @param type  - Type of parm for messaging
	 * @param value - value to validate.
	 */
	private static void validateFamilyOrIdValue(final String type, final String value) {
		// A null value throws NullPointerException here.
		if (value.contains("~")) {
			throw new IllegalArgumentException("Cannot create a instance with a " + type + " value '" + value + "' that contains a " + "~" + " character");
		}
	}

	/**
	 * Returns from among the serializers managed by this instance.
	 * 
	 * @param key
	 * @return serializer
	 */
	public final ISerializer<E> getSerializer(final MultiPartKey key) {
		return serializerMap.get(key);
	}

	public final boolean contains(final MultiPartKey key) {
		return getSerializer(key) != null;
	}

	/**
	 * Returns an item from the cache; no disk serializer is persisted if one is not
	 * already found on disk for the specified key. See the method
	 * {@link #addItem(MultiPartKey, ICacheableItem)} for adding an item to the cache.
	 * 
	 * @param key
	 * @return item
	 */
	public final E getItem(final MultiPartKey key) {
		return getItem(key, false);
	}

	/**
	 * Returns a serializable item from the cache; by default a serializer is not
	 * created if one is not already found on disk for the specified key. See the
	 * method {@link #addItem(MultiPartKey, ICacheableItem)} for adding an item to
	 * the cache.
	 * 
	 * @param key
	 * @param allocateSerializerIfNoneRegistered
	 *            - when true, if a disk serializer is not found, one is created for
	 *            the specified key and an attempt to load the item is made and the
	 *            serializer is registered with this instance; this enables the
	 *            item to be saved to disk during the next
	 *            {@link #commit() committ} operation
	 * @return serializable item
	 */
	public final E getItem(final MultiPartKey key, final boolean allocateSerializerIfNoneRegistered) {

		final ISerializer<E> existingSerializer = getSerializer(key);
		if (existingSerializer != null) {
			return getItem(existingSerializer);
		}

		if (allocateSerializerIfNoneRegistered) {
			final ISerializer<E> newSerializer = createSerializer(key);
			final E item = getItem(newSerializer);
			// The new serializer is registered only when an item was loaded, so a miss leaves
			// nothing registered.
			if (item != null) {
				serializerMap.put(key, newSerializer);
			}
			return item;
		}

		return null;
	}

	/**
	 * Returns an item from the cache; no disk serializer is persisted if one is not
	 * already found on disk for the specified key. See the method
	 * {@link #queueItem(ICacheableItem, ISerializer) queue} for adding an item to
	 * the cache.
	 * 
	 * @param serializer
	 * @return item
	 */
	public final E getItem(final ISerializer<E> serializer) {
		if (serializer == null) {
			return null;
		}

		final MultiPartKey key = serializer.getKey();
		// Queued, uncommitted items take priority over the MRU cache and disk. Returning one does
		// not count as an access.
		E item = pendingCommittedItems.get(key);
		if (item != null) {
			return item;
		}

		serializer.incrementAccessCount();

		item = mruCache.lookup(key);
		// On an MRU miss, the item is loaded from disk if the serializer reports it exists, and
		// then cached.
		if (item == null) {
			try {
				if (serializer.exists()) {
					item = serializer.load();
					if (item != null) {
						mruCache.update(key, item);
					}

				} else {
					return null;
				}
			} catch (Exception exception) {
				final String msg = "De-serialization failed: " + serializer.toString();

				LOGGER.severe(msg);

				ExceptionLogger.log(exception, getClass(), "getItem");

				return null;
			}

		} else {
			serializer.onLoadedFromMRUCache();
		}
		return item;
	}

	/**
	 * Queue a serializable item to be added to the disk-cache; the serializer is
	 * registered with this instance; the updated contents of the item will be
	 * serialized to disk when {@link #commit()} is invoked.
	 * 
	 * @param item
	 * @param serializer
	 */
	public final void queueItem(final E item, final ISerializer<E> serializer) {

		final MultiPartKey key = serializer.getKey();

		// Queuing the same key again replaces the earlier item, so only the last one is saved.
		pendingCommittedItems.put(key, item);

		// always load the latest into the MRUCache
		mruCache.update(key, item);

		serializerMap.put(key, serializer);

	}

	/**
	 * Add and commit a serializable item to the cache.
	 * 
	 * @param key
	 * @param item
	 * 
	 * @throws APException
	 */
	public final void addItem(final MultiPartKey key, final E item) throws APException {

		// Saved immediately, bypassing the pending map. A queued item for the same key is still
		// saved by the next commit() and overwrites this one.
		final ISerializer<E> serializer = createSerializer(key);

		// always load the latest into the MRUCache
		mruCache.update(key, item);

		// register the serializer so that it can be managed
		serializerMap.put(key, serializer);

		commit(item, serializer);

	}

	/**
	 * Writes the item using its corresponding serializer to disk
	 * 
	 * @throws APException
	 */
	private void commit(final E item, final ISerializer<E> serializer) throws APException {

		try {

			// Set before saving so the flag is already true if the item is written with it. It is
			// reset when saving fails.
			item.setIsPersisted(true);

			serializer.save(item);

		} catch (IOException ioException) {

			item.setIsPersisted(false);
			throw new APException(ioException);
		}
	}

	/**
	 * Persists all items queued with {@link #queueItem(ICacheableItem, ISerializer)}; the same
	 * item may be queued multiple times prior to committing, but only the last item
	 * dispatched with the {@link #queueItem(ICacheableItem, ISerializer)} method will be
	 * serialized.
	 * 
	 * @throws APException
	 */
	public final void commit() throws APException {

		// Queued items are always registered by queueItem, so all of them are reached. If one save
		// throws, the loop stops and the pending map is not cleared, so the rest stay queued.
		for (final ISerializer<E> serializer : getSerializers()) {
			final E item = pendingCommittedItems.get(serializer.getKey());
			if (item != null) {
				commit(item, serializer);
			}
		}
		pendingCommittedItems.clear();

	}

	/**
	 * Removes an item from the disk cache
	 * 
	 * @param key for item to be deleted
	 * 
	 * @return true if serialized version of item was deleted, otherwise false
	 */
	public final boolean removeItem(final MultiPartKey key) { // NOSONAR

		try {
			// The MRU entry is dropped even when nothing is on disk.
			mruCache.remove(key);
			pendingCommittedItems.remove(key);

			// Remove from disk

			ISerializer<E> serializer = getSerializer(key);
			if (serializer == null) {
				// An unregistered key gets a throwaway serializer only to check for a disk copy.
				serializer = createSerializer(key);

				if (!serializer.exists()) {
					return false;
				}
			}

			// Unregistered before deleting, so the registration is gone even if the delete throws.
			serializerMap.remove(key);

			return serializer.delete(true);

		} catch (IOException ioException) {

			LOGGER.log(Level.WARNING, String.format("Unable to delete file system cache record for key value of %s", key), ioException);
		}

		return false;
	}

	/**
	 * @return All the serializers managed by this cache manager
	 */
	public final Collection<? extends ISerializer<E>> getSerializers() {
		return serializerMap.get().values();
	}

	@Override
	public void release() throws APException {
		// Deletes the disk copy for every registered serializer. The first IOException stops the
		// loop, but the map is cleared either way.
		try {
			logStatistics();

			for (final ISerializer<E> serializer : getSerializers()) {
				serializer.delete(true);
			}

		} catch (IOException exception) {
			ExceptionLogger.log(exception, getClass(), "release");
		}

		serializerMap.clear();
	}

	/**
	 * Describes the cache state.
	 * 
	 * @return cache state as a string
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder(super.toString());

		stateAsString.append(" [ family=");
		stateAsString.append(family);
		stateAsString.append(", ");
		stateAsString.append("# of serializers=");

		final Collection<? extends ISerializer<E>> serializers = getSerializers();

		stateAsString.append(serializers.size());
		stateAsString.append(", serializer map=");
		stateAsString.append(AppProperties.LINE_BREAK);

		if (!serializers.isEmpty()) {
			for (final ISerializer<E> serializer : serializers) {
				stateAsString.append('\t');
				stateAsString.append(serializer);
				stateAsString.append(AppProperties.LINE_BREAK);
			}
		}
		stateAsString.append("]");
		return stateAsString.toString();

	}

	/**
	 * Logs the state of this cache manager.
	 */
	public void logStatistics() {
		LOGGER.info(toString());
	}

	/**
	 * Helper method that instantiates a {@link MultiPartKey} using key components
	 * derived from the specified item.
	 * 
	 * @param cacheableItem
	 * @return key
	 */
	public final MultiPartKey createKey(final ICacheableItem cacheableItem) {

		final String id = cacheableItem.getId();
		final VersionNumber version = cacheableItem.getVersion();

		return createKey(id, version);

	}

	/**
	 * Helper method that instantiates a {@link MultiPartKey} using key components
	 * specified in this method.
	 * 
	 * @param id        id identifying the item that is to be stored
	 * @param version   version of the item to be stored; may be null
	 * @return id and version embedded into a key for storage and retrieval
	 */
	public final MultiPartKey createKey(final String id, final VersionNumber version) {

		// Validation of input
		validateFamilyOrIdValue("id", id);

		// Generate key based on family, application id and version
		final MultiPartKey key = MultiPartKey.create(family, id);
		if (version != null) {
			key.addPart(version);
		}

		return key;

	}

	/**
	 * Normalizes a given key so that it starts with this instance's family.
	 * 
	 * @param key - key we are normalizing
	 * @return normalized key
	 */
	public final MultiPartKey normalizeKey(final MultiPartKey key) {

		// A key from createKey with a version has three parts: family, id, version. A versionless
		// key has two parts, so it is always rebuilt.
		if (key.getPartCount() == 3 && key.getPart(0).equals(family)) {
			return key;

		}
		String id = Serializer.getNormalizedId(key);
		return createKey(id, key.getVersion());
	}

	public final String getFamily() {
		return family;
	}

	/**
	 * Removes the serializer associated with the key from this instance.
	 * 
	 * @param key
	 */
	public final ISerializer<E> removeSerializer(final MultiPartKey key) {
		return serializerMap.remove(key);
	}

	protected final ObjectCache<MultiPartKey, E> getMruCache() {
		return this.mruCache;
	}

	/**
	 * All serializers created internally come from here, so a subclass can change the serializer
	 * type.
	 */
	public ISerializer<E> createSerializer(MultiPartKey key) {
		return Serializer.createSerializer(key);
	}

}
