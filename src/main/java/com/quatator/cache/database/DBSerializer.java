/*
 * Persists one cache item as a database row keyed by the key's string form, holding a
 * last-accessed timestamp and a binary LOB with the Java-serialized item. save deletes any earlier
 * row, inserts the key and current time, then writes the serialized bytes into the LOB column
 * before committing. load returns the item only while the timestamp plus the staleness window has
 * not passed, and deletes the row instead once it has. delete and exists read only the timestamp,
 * and onLoadedFromMRUCache refreshes it so an item served from memory keeps its row alive. Every
 * public method creates its own DatabaseResourceAgent and closes its resources in a finally block.
 */
package com.quatator.cache.database;

import com.quatator.cache.ICacheableItem;
import com.quatator.cache.serialization.AbstractSerializer;
import com.quatator.cache.serialization.ObjectSerializer;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A serialize can be responsible for persisting a cached item
 */
public final class DBSerializer<T extends ICacheableItem> extends AbstractSerializer<T> {
    private static final Logger LOGGER = LoggingManager.getLogger(DBSerializer.class.getPackage().getName());

    /**
     * Table and column names shared by every SQL statement below; load and delete read the
     * timestamp at result index 2 and the stream at index 3, so the column order passed to
     * buildSelectStatement must stay in step with those indexes.
     */
    private static final String TABLE_NAME = "object_cache";
    private static final String KEY_COLUMN_NAME = "object_key";
    private static final String LAST_ACCESSED_ON = "last_accessed_on";
    private static final String OBJECT_STREAM = "object_stream";

    private static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();

    /**
     * Statements are built and normalized once, when the class loads. save binds the key at index
     * 1 and the timestamp at index 2 of the insert, while updateLastAccessedOn binds the timestamp
     * first and the key second for the update.
     */
    private static final String INSERT_STATEMENT = DATABASE_AGENT
            .normalizeSQLStatement(BaseDBProvider.buildInsertStatement(TABLE_NAME, KEY_COLUMN_NAME, LAST_ACCESSED_ON));

    private static final String UPDATE_STATEMENT_LAST_ACCESSED_ON = DATABASE_AGENT
            .normalizeSQLStatement(BaseDBProvider.buildUpdateStatement(TABLE_NAME, KEY_COLUMN_NAME, LAST_ACCESSED_ON));

    private static final String DELETE_STATEMENT = DATABASE_AGENT
            .normalizeSQLStatement(BaseDBProvider.buildDeleteStatement(TABLE_NAME, KEY_COLUMN_NAME));

    private static final String SELECT_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
            BaseDBProvider.buildSelectStatement(TABLE_NAME, KEY_COLUMN_NAME, LAST_ACCESSED_ON, OBJECT_STREAM));

    private static final String SELECT_LAST_ACCESSED_ON_STATEMENT = DATABASE_AGENT.normalizeSQLStatement(
            BaseDBProvider.buildSelectStatement(TABLE_NAME, KEY_COLUMN_NAME, LAST_ACCESSED_ON));

    /**
     * Converts the minute-based staleness window into milliseconds.
     */
    private static final int MINUTES_IN_MILLISECONDS_FACTOR = (60 * 1000);

    private final int ageInMilliseconds;

    /**
     * Create the serializer that will attempt to save and load an instance of {@code T}
     *
     * @param cacheKey    the cache key uniquely identifying the cache entry
     * @param whenStale   amount of time (in minutes) that can elapse
     */
    DBSerializer(final MultiPartKey cacheKey, final int whenStale) {
        super(cacheKey);
        // With whenStale = 30, this gives 30 × 60,000 = 1,800,000 ms. The int product only holds
        // for whenStale up to 35,791 minutes.
        ageInMilliseconds = whenStale * MINUTES_IN_MILLISECONDS_FACTOR;
    }

    /**
     * @see com.quatator.cache.serialization.ISerializer#save(com.quatator.cache.ICacheableItem)
     */
    @Override
    public void save(final T item) throws IOException {
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try {
            // The item is serialized into memory before any database work. A serialization
            // IOException therefore propagates before a row is touched, and the finally block
            // still closes the agent.
            final InputStream deflatedObjectStream = ObjectSerializer.deflate(item);

            final Connection connection = dra.getConnection(false);
            // Removes any existing row for this key so the following insert is the only one.
            // deleteRecord logs SQL failures instead of throwing, so the insert still runs.
            deleteRecord(dra);
            final PreparedStatement pstmt = dra.getPreparedStatement(INSERT_STATEMENT);
            final String keyValue = getKey().asString();
            pstmt.setString(1, keyValue);
            pstmt.setTimestamp(2, APDate.now().getTimestamp());
            // The row is inserted with only key and time. The serialized bytes are written into
            // its LOB column afterwards, through a DatabaseKey built from the same key string.
            dra.executeUpdate(pstmt);

            final Id id = new Id(keyValue);
            final DatabaseKey dbKey = new DatabaseKey(id, KEY_COLUMN_NAME);
            DATABASE_AGENT.updateLOB(connection, TABLE_NAME, OBJECT_STREAM, dbKey, deflatedObjectStream,
                    DatabaseAgent.LOB_BINARY_TYPE, null);

            // The commit comes only after both the row and its LOB are written. An exception
            // before this point skips the commit and goes straight to closing resources.
            dra.commit(this);
            deflatedObjectStream.close();
        } catch (final SQLException | APException exception) {
            throw new IOException(exception);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * @see com.quatator.cache.serialization.ISerializer#load()
     */
    @Override
    @SuppressWarnings("unchecked")
    public T load() throws IOException, ClassNotFoundException {
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try {
            dra.getConnection(false);
            final PreparedStatement pstmt = dra.getPreparedStatement(SELECT_STATEMENT);
            final String keyValue = getKey().asString();
            pstmt.setString(1, keyValue);
            final ResultSet rs = dra.executeQuery(pstmt);

            // Stays null when no row matches or the row has expired, so callers get null in both
            // cases.
            T cachedItem = null;
            if (rs.next()) {
                // The stored timestamp alone decides expiry, through hasExpired.
                final Timestamp ts = rs.getTimestamp(2);
                final APDate lastAccessedOn = new APDate(ts);

                /*
                 * Has it expired? If not, get the value.
                 */
                if (hasExpired(lastAccessedOn)) {
                    // A stale row is removed here and null is returned. The commit below still
                    // runs, so the deletion is committed.
                    deleteRecord(dra);
                } else {
                    // Reads the LOB at index 3. deserialize is asked to close the stream once the
                    // object is read.
                    final InputStream stream = DATABASE_AGENT.getLOB(rs, 3, DatabaseAgent.LOB_BINARY_TYPE);
                    cachedItem = (T) ObjectSerializer.deserialize(stream, true);
                    // Refreshing the timestamp restarts the staleness window on each successful
                    // load. The load count feeds getEfficiencyPercentage in AbstractSerializer.
                    updateLastAccessedOn(dra, keyValue);
                    incrementLoadCount();
                }
            }
            dra.commit(this);
            return cachedItem;
        } catch (SQLException | APException exception) {
            throw new IOException(exception);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    /**
     * 
     * Update the last accessed on timestamp
     * 
     * @param dra      the database resource agent to expedite the process of
     *                 retrieving a database connection, prepared statements
     * @param keyValue the key value to update
     * @throws APException if cannot get a database connection
     * @throws SQLException if cannot execute the query
     */
    private static void updateLastAccessedOn(final DatabaseResourceAgent dra, final String keyValue)
            throws APException, SQLException {
        // Shared by load and onLoadedFromMRUCache. The timestamp is bound at index 1 and the key
        // at index 2, matching the update statement.
        dra.getConnection(true);
        final PreparedStatement pstmt = dra.getPreparedStatement(UPDATE_STATEMENT_LAST_ACCESSED_ON);
        pstmt.setTimestamp(1, APDate.now().getTimestamp());
        pstmt.setString(2, keyValue);
        dra.executeUpdate(pstmt);
    }

    /**
     * 
     * Delete the object/cache entry from the database
     * 
     * @param dra the database resource agent to expedite the process of retrieving a
     *            database connection, prepared statements
     */
    private void deleteRecord(final DatabaseResourceAgent dra) {
        // SQL failures are logged at WARNING and swallowed. save still inserts, load still returns
        // null and delete still returns true after a failed delete here.
        try {
            final PreparedStatement pstmt = dra
                    .getPreparedStatement(DELETE_STATEMENT);
            final String keyValue = getKey().asString();
            pstmt.setString(1, keyValue);
            dra.executeUpdate(pstmt);
        } catch (final SQLException sqlException) {
            LOGGER.log(Level.WARNING,
                    String.format("Unable to delete database cache record from %s for key value of %s", TABLE_NAME,
                            getKey()),
                    sqlException);
        }
    }

    /**
     * 
     * Has the cache entry expired?
     * 
     * @param lastTimeAccessed the date the cache entry was last accessed
     * @return true if the cache entry had expired, false otherwise
     */
    private boolean hasExpired(final APDate lastTimeAccessed) {
        // An entry counts as expired once now is at or after last access plus the window. With 30
        // minutes, an entry last touched at 10:00 is expired from 10:30 on.
        final APDate expiresOn = lastTimeAccessed.addMilliseconds(this.ageInMilliseconds);
        return APDate.compare(APDate.now(), expiresOn) >= 0;
    }

    @Override
    public boolean delete(final boolean force) throws IOException {
        // Starts as true so a forced call skips the timestamp query and always deletes.
        boolean shouldDelete = true;
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);

        try {
            /*
             * When forced, the record is always deleted. Otherwise, the cache
             * entry is deleted only when it has "expired".
             */
            if (!force) {
                // Only the unforced path, which DBCacheManager's refresher uses via delete(false),
                // checks the stored timestamp.
                dra.getConnection(true);
                final PreparedStatement pstmt = dra
                        .getPreparedStatement(SELECT_LAST_ACCESSED_ON_STATEMENT);
                final String keyValue = getKey().asString();
                pstmt.setString(1, keyValue);
                final ResultSet rs = dra.executeQuery(pstmt);

                /*
                 * If the cache object does not exist, no need to worry with deleting it.
                 */
                if (!rs.next()) {
                    // No row for this key means nothing was deleted, so false is returned without
                    // issuing a delete.
                    return false;
                }
                final Timestamp ts = rs.getTimestamp(2);
                final APDate lastAccessedOn = new APDate(ts);
                // Without force, a row still inside its staleness window is kept and false is
                // returned.
                shouldDelete = hasExpired(lastAccessedOn);
            }

            if (!shouldDelete) {
                return false;
            }
            // Reaching here means the row is forced out or stale; true is returned even when
            // deleteRecord only logged a failure.
            dra.getConnection(true);
            deleteRecord(dra);
            return true;
        } catch (SQLException | APException exception) {
            throw new IOException(exception);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    @Override
    public void onLoadedFromMRUCache() {
        // The interface method declares no exceptions, so database errors are logged rather than
        // thrown. The MRU hit proceeds either way.
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            updateLastAccessedOn(dra, getKey().asString());
        } catch (SQLException | APException exception) {
            ExceptionLogger.log(exception, getClass(), "onLoadedFromMRUCache");
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

    @Override
    public boolean exists() throws IOException {
        final DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
        try {
            dra.getConnection(true);
            final PreparedStatement pstmt = dra
                    .getPreparedStatement(SELECT_LAST_ACCESSED_ON_STATEMENT);
            final String keyValue = getKey().asString();
            pstmt.setString(1, keyValue);
            final ResultSet rs = dra.executeQuery(pstmt);
            // True whenever a row exists, even if it has already expired; expiry is checked only
            // by load and delete.
            return rs.next();
        } catch (SQLException | APException exception) {
            throw new IOException(exception);
        } finally {
            dra.closeDatabaseResources(this);
        }
    }

}
