/*
 * A test value for the cache: an id and a payload fixed at construction, a version that is always
 * 1.0, and a persisted flag that the cache sets and reads back.
 */
package com.quatator.cache;

import com.quatator.version.VersionNumber;

/**
 * A cacheable value for the cache tests.
 */
public final class CacheItem implements ICacheableItem {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String payload;

    /**
     * Starts false; the tests expect it to be true after CacheManager.addItem.
     */
    private boolean persisted;

    public CacheItem(String id, String payload) {
        this.id = id;
        this.payload = payload;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public VersionNumber getVersion() {
        // Each call builds a new 1.0, which is the version CacheManagerTest expects in the file
        // name t~policy1~1.0.bin.
        return new VersionNumber(1, 0);
    }

    @Override
    public boolean isPersisted() {
        return this.persisted;
    }

    @Override
    public void setIsPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public String getPayload() {
        return this.payload;
    }
}
