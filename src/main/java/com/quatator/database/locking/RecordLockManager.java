package com.quatator.database.locking;

import com.quatator.database.DatabaseKey;
import com.quatator.database.provider.BaseDBProvider;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DatabaseManager that handles the locking process for an individual application.
 */
public class RecordLockManager extends BaseDBProvider implements IResourceDestroyer {

	private static final Logger LOGGER = LoggingManager.getLogger(RecordLockManager.class.getPackage().getName());

	/** The Constant TABLE_NAME. */
	private static final String TABLE_NAME = "rtracker";

	/** Id column name. */
	private static final String KEY_COLUMN_NAME = "tracker_id";

	/** Record lock key value column name. */
	private static final String KEY_VALUE_COLUMN_NAME = "key_value";

	/** Record lock key type column name. */
	private static final String KEY_TYPE_COLUMN_NAME = "key_type";

	/** The column name that holds the id that owns the lock. */
	private static final String OWNER_COLUMN_NAME = "owner_id";

	/** Column name for the user id. */
	private static final String USER_ID = "user_id";

	/** Column name for the user name. */
	private static final String USER_NAME = "user_name";

	/** Column name for the lock indicator. */
	private static final String LOCKED = "locked";

	/** Column name on the expiration date of tracker. */
	private static final String EXPIRATION_COLUMN_NAME = "expiration";

	/**
	 * Value written to the locked column when the owner actually holds the lock.
	 */
	public final static int LOCK_INDICATOR = 1;

	/**
	 * Value written when another owner's unexpired lock exists, so the row only tracks the owner.
	 */
	public final static int TRACKERINDICATOR = 0;

	/** All the column names. */
	private static final String[] COLUMN_NAME_LIST = {KEY_VALUE_COLUMN_NAME, KEY_TYPE_COLUMN_NAME, OWNER_COLUMN_NAME, USER_ID, USER_NAME, LOCKED, EXPIRATION_COLUMN_NAME};

	/** Prepared sql statement */
	private static final String INSERT_RECORD_LOCK_STATEMENT = databaseAgent.normalizeSQLStatement(buildInsertStatement(TABLE_NAME, KEY_COLUMN_NAME, COLUMN_NAME_LIST));

	/** Prepared sql statement */
	private static final String UPDATE_RECORD_LOCK_STATEMENT = databaseAgent.normalizeSQLStatement(buildUpdateStatement(TABLE_NAME, KEY_COLUMN_NAME, COLUMN_NAME_LIST));

	/** Select by application record key statement. */
	private static final String SELECT_RECORD_LOCK_BY_APPLICATION_KEY_STATEMENT = databaseAgent.normalizeSQLStatement(
			"select " + ArrayHelper.stringArrayAsString(combineColumnNames(KEY_COLUMN_NAME, COLUMN_NAME_LIST), ",") +
			" from ${db_table_prefix}" + TABLE_NAME +
			" where " + KEY_VALUE_COLUMN_NAME + "= ? and " + KEY_TYPE_COLUMN_NAME + "= ?");

	/** Delete by Ownerkey statement. */
	private static final String DELETE_ALL_RECORD_LOCKS_FOR_OWNER_STATEMENT = databaseAgent.normalizeSQLStatement("delete from ${db_table_prefix}" + TABLE_NAME + " where " + OWNER_COLUMN_NAME + "= ? or " + EXPIRATION_COLUMN_NAME + " < ?");

	/** Delete all expired locks statement. */
	private static final String DELETE_ALL_EXPIRED_LOCKS_STATEMENT = databaseAgent.normalizeSQLStatement("delete from ${db_table_prefix}" + TABLE_NAME + " where " + EXPIRATION_COLUMN_NAME + "< ?");

	/**
	 * The default number of seconds to wait before a tracker is considered expired.
	 */
	private static final int DEFAULT_LOCK_EXPIRATION = 60;

	/**
	 * The number of seconds to wait before a tracker is considered expired.
	 */
	private int lockExpiration;

	/**
	 * Constructor.
	 */
	public RecordLockManager() {
		// Locks last 60 seconds unless another expiration is given.
		this(DEFAULT_LOCK_EXPIRATION, null);
	}

	/**
	 * Constructor.
	 *
	 * @param lockExpirationInSeconds
	 *            Number of seconds after which a lock expires
	 */
	public RecordLockManager(int lockExpirationInSeconds) {
		this(lockExpirationInSeconds, null);
	}

	/**
	 * Constructor.
	 *
	 * @param lockExpirationInSeconds
	 *            Number of seconds after which a lock expires
	 * @param dra
	 *            the DatabaseResourceAgent to use for all database access
	 */
	public RecordLockManager(int lockExpirationInSeconds, DatabaseResourceAgent dra) {
		super(dra);
		lockExpiration = lockExpirationInSeconds;

	}

	/**
	 * Constructor.
	 *
	 * @param lockExpirationPropertyName
	 *            Name of the property that defines how long a lock should remain valid (in seconds)
	 */
	public RecordLockManager(String lockExpirationPropertyName) {
		this(lockExpirationPropertyName, null);
	}

	/**
	 * Constructor.
	 *
	 * @param lockExpirationPropertyName
	 *            Name of the property that defines how long a lock should remain valid (in seconds)
	 * @param dra
	 *            the DatabaseResourceAgent to use for all database access
	 */
	public RecordLockManager(String lockExpirationPropertyName, DatabaseResourceAgent dra) {
		// DEFAULT_LOCK_EXPIRATION is passed as the fallback, so the lock lasts 60 seconds when the
		// property is not set.
		this(AppProperties.getAppProperties().getIntProperty(lockExpirationPropertyName, DEFAULT_LOCK_EXPIRATION), dra);
	}


	/**
	 * Gets the trackers for the data key specified.
	 *
	 * @param queryRecordKey
	 *            The key to retrieve tracker objects for.
	 * @param closeResourcesOnExit
	 *            Close resources before exiting
	 * @param intentIsToAcquireLock
	 *            If this method was called to acquire a lock. Used to determine if the operation should be performed inside a transaction or not.
	 * @return The list of RecordLock objects, empty if none found.
	 *
	 * @throws APException
	 * @throws SQLException
	 */
	private List<RecordLock> getTrackerInternal(DatabaseKey queryRecordKey, boolean closeResourcesOnExit, boolean intentIsToAcquireLock) throws APException, SQLException {
		List<RecordLock> recordLocks = new ArrayList<RecordLock>();
		try {

			// The flag is inverted so that, per intentIsToAcquireLock, the read happens inside the
			// transaction the lock writes will use.
			dbResourceAgent.getConnection(!intentIsToAcquireLock);

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(SELECT_RECORD_LOCK_BY_APPLICATION_KEY_STATEMENT);

			// Bound in the where clause's order: key_value first, then key_type.
			pstmt.setString(1, queryRecordKey.getKeyValue().toString());
			pstmt.setString(2, queryRecordKey.getColumnName());

			ResultSet rtrackerResults = dbResourceAgent.executeQuery(pstmt);

			while (rtrackerResults.next()) {
				// Result columns follow the select list: tracker_id, then COLUMN_NAME_LIST in
				// order (key_value, key_type, owner_id, user_id, user_name, locked, expiration).
				Id recordLockId = new Id(rtrackerResults.getLong(1));

				DatabaseKey applicationRecordKey = new DatabaseKey(new Id(rtrackerResults.getString(2)), rtrackerResults.getString(3));

				RecordLock recordLock = new RecordLock(applicationRecordKey, new Id(rtrackerResults.getString(4)));
				recordLock.setInternalRowId(recordLockId);
				recordLock.setUserId(new Id(rtrackerResults.getObject(5)));
				recordLock.setUserName(rtrackerResults.getString(6));
				recordLock.setLocked(rtrackerResults.getInt(7));
				recordLock.setExpiration(new APDate(rtrackerResults.getTimestamp(8)));

				recordLocks.add(recordLock);
			}

			dbResourceAgent.commit(this);

			return recordLocks;
		}
		finally {
			// Callers passing false must close resources themselves. acquireLock relies on this to
			// keep the connection open for its insert or update.
			if (closeResourcesOnExit) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
	}

	/**
	 * Gets the lock for the data key specified.<br>
	 *
	 * Notice that this method does not check for expiration. The intention is to check who is the current
	 * owner of the lock.
	 *
	 * @param applicationRecordKey
	 *            The key to retrieve a tracker object for.
	 *
	 * @return The RecordLock object, null if none found.
	 *
	 * @throws APException
	 */
	public RecordLock getLock(DatabaseKey applicationRecordKey) throws APException {

		// Inactive locking also returns null, which callers cannot tell apart from "no lock
		// found".
		if (!lockingIsActive()){
			return null;
		}

		try {
			List<RecordLock> recordLocks = getTrackerInternal(applicationRecordKey, true, false);

			RecordLock lockedRecord = null;
			for (Iterator<RecordLock> iterator = recordLocks.iterator(); iterator.hasNext();) {
				RecordLock recordLock = iterator.next();
				// Expiration is not checked here. If several rows are marked locked, the last one
				// read is returned.
				if (recordLock.getLocked() == LOCK_INDICATOR) {
					lockedRecord = recordLock;
				}
			}

			return lockedRecord;
		}
		catch (SQLException sqlException) {
			ExceptionLogger.log(sqlException, this.getClass(), "getLock");
			throw APException.create(sqlException);
		}
	}

	/**
	 * Determines the expiration date to be used for a new lock.
	 * @return the current time plus the lock expiration in seconds
	 */
	private APDate calculateLockExpiration() {

		APDate expiration = new APDate();
		// Example: a lock created at 12:00:00 with lockExpiration 60 expires at 12:01:00.
		expiration.get().add(Calendar.SECOND, lockExpiration);

		return expiration;

	}

	/**
	 * Acquires an exclusive lock for the record/record types provided.
	 *
	 * <b>It is a responsibility of the caller to call this method inside a transaction,
	 * where the transaction is responsible for releasing all the locks
	 * acquired for an owner in case of an error</b>
	 *
	 * @param applicationRecordKey
	 *            Records to be locked during this call.
	 * @param owner
	 *            Id of the object that will own the lock on the record(s) specified.
	 * @param userId
	 * 				the owners user id
	 * @param userName
	 * 				Name of the user that will own the lock on the record(s) specified.
	 *
	 * @return the lock object of the owner, with the current expiration that the
	 * 	lock will have for the specific data key provided.
	 *
	 * @throws APException
	 */
	public RecordLock acquireLock(DatabaseKey applicationRecordKey, Id owner, Id userId, String userName) throws APException {

		if (!lockingIsActive()) {
			return null;
		}

		try {

			RecordLock ownerRecord = null;
			boolean isLockedByOtherUser = false;
			// Expired rows are purged first so they rarely show up below. hasExpired is still
			// checked because a row can expire after this purge.
			releaseExpiredLocks();

			List<RecordLock> recordLocks = getTrackerInternal(applicationRecordKey, false, true);

			RecordLock currentLock = null;
			for(RecordLock recordLock : recordLocks){

				// The owner's own row is remembered whether or not it is marked locked, so it gets
				// updated instead of duplicated.
				boolean isOwnerOfThisRecordLock = recordLock.getOwner().equals(owner);
				if (isOwnerOfThisRecordLock) {
					ownerRecord = recordLock;
				}

				// Only the first locked row is examined. The loop continues until the owner's row
				// has also been found.
				if (currentLock == null && recordLock.getLocked() == LOCK_INDICATOR) {
					currentLock = recordLock;

					boolean hasExpired = recordLock.hasExpired();
					if (hasExpired) {
						// An expired lock counts as free, so the caller takes the lock.
						isLockedByOtherUser = false;

						if (LOGGER.isLoggable(Level.FINE)){
							LOGGER.fine(String.format("Record: %s previously locked has now expired. Previous owner of lock: %s, New owner of lock: %s", applicationRecordKey, recordLock.getOwner(), owner));
						}
					}
					else if (isOwnerOfThisRecordLock) {
						isLockedByOtherUser = false;
						if (LOGGER.isLoggable(Level.FINE)){
							LOGGER.fine(String.format("Record: %s will be owned again by same owner: %s", applicationRecordKey, owner));
						}
					}
					else {
						// An unexpired lock held by someone else means the caller only gets a
						// tracker row (locked = 0).
						isLockedByOtherUser = true;
						if (LOGGER.isLoggable(Level.FINE)) {
							LOGGER.fine(String.format("Record: %s locked still in effect and owned by: %s, User in context: %s", applicationRecordKey, recordLock.getOwner(), owner));
						}
					}
				}

				// Once a record marked as locked and the owner's record have been
				// found, there is no need to check the rest of the list
				if (currentLock != null && ownerRecord != null) {
					break;
				}
			}


			if (ownerRecord != null) {
				if ((currentLock == null) && LOGGER.isLoggable(Level.FINE)){
					LOGGER.fine(String.format("Record: %s not yet locked. New owner of lock: %s", applicationRecordKey, owner));
				}

				// Reuses the owner's existing row and renews its expiration.
				updateTracker(applicationRecordKey, owner, userId, userName, ownerRecord, isLockedByOtherUser);
			}
			else {
				if (LOGGER.isLoggable(Level.FINE)){
					if (isLockedByOtherUser) {
						LOGGER.fine(String.format("Record: %s locked by %s.", applicationRecordKey, currentLock.getOwner()));
					}
					else {
						LOGGER.fine(String.format("Record: %s not yet locked. New owner of lock: %s", applicationRecordKey, owner));
					}
				}

				// No row for this owner yet, so one is inserted, marked locked or tracker-only as
				// decided above.
				ownerRecord = createNewTracker(applicationRecordKey, owner, userId, userName, isLockedByOtherUser);
			}

			dbResourceAgent.commit(this);

			// No exception is thrown when another owner holds the lock. The caller must check
			// getLocked() on the result: 1 means acquired, 0 means locked by another owner.
			return ownerRecord;

		}
		catch (SQLException sqlException) {
			ExceptionLogger.log(sqlException, this.getClass(), "getTrackerRecords");
			throw APException.create(sqlException);
		}
		finally {
			// Closes the connection left open by getTrackerInternal(…, false, …).
			dbResourceAgent.closeDatabaseResources(this);
		}
	}


	/**
	 * Gets the unexpired trackers for the data key specified.
	 *
	 * @param applicationRecordKey
	 *            The key to retrieve a tracker object for.
	 *
	 * @return List of RecordLock objects.
	 *
	 * @throws APException
	 * @throws RecordLockedException
	 */
	public List<RecordLock> getTrackerRecords(DatabaseKey applicationRecordKey) throws APException, RecordLockedException {

		// lockingIsActive() is not consulted here. Expired rows are dropped from the returned list
		// only; the database is not changed.
		try {

			List<RecordLock> recordLocks = getTrackerInternal(applicationRecordKey, false, false);

			for(Iterator<RecordLock> iterator = recordLocks.iterator(); iterator.hasNext();){

				RecordLock recordLock = iterator.next();
				if(recordLock.hasExpired()){
					iterator.remove();
				}

			}

			return recordLocks;

		}
		catch (SQLException sqlException) {
			ExceptionLogger.log(sqlException, this.getClass(), "getTrackerRecords");
			throw APException.create(sqlException);
		}
		finally {
			dbResourceAgent.closeDatabaseResources(this);
		}

	}

	/**
	 * Creates a new tracker record in the database.
	 *
	 * @param applicationRecordKey
	 *            Data key to create a lock on
	 * @param owner
	 *            Owner of the lock to be added.
	 * @param userId
	 * @param userName
	 *            Name of the user that will own the lock.
	 * @param isLockerByOtherUser
	 * 			true if the record is currently locked by a different user, or false if the lock user has changed
	 * @return The new RecordLock object.
	 *
	 * @throws APException
	 * @throws RecordLockedException
	 */
	private RecordLock createNewTracker(DatabaseKey applicationRecordKey, Id owner, Id userId, String userName, boolean isLockerByOtherUser) throws APException, RecordLockedException {

		Id recordLockId = null;
		try {
			// A failure of any kind while obtaining the new row id is wrapped in APException
			// before anything is inserted.
			recordLockId = createKeyValue("rtrack", dbResourceAgent);
		}
		catch (Exception exception) {
			ExceptionLogger.log(exception, this.getClass(), "createNewTracker");
			throw APException.create(exception);
		}

		try {

			// A row created while another owner holds the lock is stored as tracker-only.
			int lockValue = LOCK_INDICATOR;
			if(isLockerByOtherUser)
				lockValue = TRACKERINDICATOR;

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(INSERT_RECORD_LOCK_STATEMENT);

			// Parameters follow the insert column order: tracker_id, then COLUMN_NAME_LIST.
			pstmt.setLong(1, recordLockId.longValue());
			pstmt.setString(2, applicationRecordKey.getKeyValue().toString());
			pstmt.setString(3, applicationRecordKey.getColumnName());
			pstmt.setString(4, owner.toString());
			// setId dereferences userId, so a null userId throws NullPointerException.
			setId(pstmt, 5, userId);
			pstmt.setString(6, userName);
			pstmt.setInt(7, lockValue);

			APDate expiratesOn = calculateLockExpiration();
			pstmt.setTimestamp(8, expiratesOn.getTimestamp());

			pstmt.executeUpdate();

			dbResourceAgent.commit(this);

			// The returned object is built from the bound values rather than reread from the
			// table.
			RecordLock recordLock = new RecordLock(applicationRecordKey, owner);
			recordLock.setInternalRowId(recordLockId);
			recordLock.setUserId(userId);
			recordLock.setUserName(userName);
			recordLock.setLocked(lockValue);
			recordLock.setExpiration(expiratesOn);

			return recordLock;

		}
		catch (SQLException sqlException) {
			// Rollback keeps a failed insert from leaving a partial row in the caller's
			// transaction.
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(sqlException, this.getClass(), "createNewLock");
			throw APException.create(sqlException);
		}
	}

	/**
	 * Updates locking information for an existing lock on a tracker record
	 *
	 * @param applicationRecordKey
	 * 			Data key to create a lock on
	 * @param owner
	 * 			Owner of the lock to be added.
	 * @param userId
	 * @param userName
	 * 			Name of the user that will own the lock.
	 * @param recordLock
	 * 			Object containing the lock that needs to be updated
	 * @param isLockerByOtherUser
	 * 			true if the record is currently locked by a different user, or false if the lock user has changed
	 * @return The updated RecordLock object.
	 *
	 * @throws APException
	 * @throws RecordLockedException
	 */
	public RecordLock updateTracker(DatabaseKey applicationRecordKey, Id owner, Id userId, String userName, RecordLock recordLock, boolean isLockerByOtherUser)throws APException,
                                                                                                   															   RecordLockedException
	{
        // Same rule as createNewTracker: tracker-only when another owner's unexpired lock exists.
        int lockedValue = LOCK_INDICATOR;
        if(isLockerByOtherUser) {
        	lockedValue = TRACKERINDICATOR;
        }

        try {

            PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(UPDATE_RECORD_LOCK_STATEMENT);
            // Values follow COLUMN_NAME_LIST order as parameters 1–7. The row id is bound last as
            // parameter 8 to select the row.
            pstmt.setString(1, applicationRecordKey.getKeyValue().toString());
			pstmt.setString(2, applicationRecordKey.getColumnName());
			pstmt.setString(3, owner.toString());
			setId(pstmt, 4, userId);
			pstmt.setString(5, userName);
			pstmt.setInt(6, lockedValue);

			// Every update restarts the expiration, so acquiring again extends the owner's lock by
			// lockExpiration seconds.
			APDate expiration = calculateLockExpiration();
			pstmt.setTimestamp(7, expiration.getTimestamp());
			pstmt.setLong(8, recordLock.getInternalRowId().longValue());

			pstmt.executeUpdate();

			dbResourceAgent.commit(this);

			// The in-memory lock changes only after the commit succeeds, so a failed update leaves
			// it as it was.
			recordLock.setOwner(owner);
			recordLock.setUserId(userId);
			recordLock.setUserName(userName);
			recordLock.setLocked(lockedValue);
			recordLock.setExpiration(expiration);

			return recordLock;

        }
        catch (SQLException sqlException) {
            dbResourceAgent.rollback(this);
            ExceptionLogger.log(sqlException, this.getClass(), "updateTracker");
            throw APException.create(sqlException);
        }

    }

	/**
	 * Queries the database tracker table for the lock held by the specified owner on the data key.
	 * Note that there is no validation done to see if the expiration of the lock has expired.
	 *
	 * @param applicationRecordKey
	 *            Data key for which locks are looked up
	 * @param owner
	 *            Id of the owner of the lock
	 * @return The lock (valid or expired) held by the owner for the given data key - Null if none is there.
	 *
	 * @throws APException
	 */
	public RecordLock releaseLock(DatabaseKey applicationRecordKey, Id owner) throws APException {

		// Nothing is deleted here. The method only returns the owner's row marked locked, expired
		// or not. Use releaseLocks to remove rows.
		if (!lockingIsActive()) {
			return null;
		}

		try {

			List<RecordLock> recordLocks = getTrackerInternal(applicationRecordKey, false, true);

			RecordLock lockedRecord = null;
			for (Iterator<RecordLock> iterator = recordLocks.iterator(); iterator.hasNext();) {
				RecordLock recordLock = iterator.next();
				boolean isThisRecordLockIsOwnedByUserInContext = (recordLock.getOwner().equals(owner));
				if (isThisRecordLockIsOwnedByUserInContext && (recordLock.getLocked() == LOCK_INDICATOR)) {
					lockedRecord = recordLock;
				}
			}

			return lockedRecord;
		}
		catch (SQLException sqlException) {

			dbResourceAgent.rollback(this);

			ExceptionLogger.log(sqlException, this.getClass(), "releaseLock");

			throw APException.create(sqlException);

		}
		finally {
			dbResourceAgent.closeDatabaseResources(this);
		}

	}

	/**
	 * Removes all database locks owned by this owner, as well as all expired locks.
	 *
	 * <b>This can be called from a finally or other responsibility type block/calls.</b>
	 *
	 * @param owner
	 *            Id of the owner for whom locks need to be released
	 *
	 * @throws APException
	 */
	public void releaseLocks(Id owner) throws APException {

		try {
			// A single delete removes every row of this owner (locked or tracker-only) plus
			// expired rows of all owners. It runs even when locking is inactive.
			dbResourceAgent.getConnection(false);

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_ALL_RECORD_LOCKS_FOR_OWNER_STATEMENT);
			setId(pstmt, 1, owner);
			pstmt.setTimestamp(2, APDate.now().getTimestamp());

			pstmt.executeUpdate();

			dbResourceAgent.commit(this);

		}
		catch (SQLException sqlException) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(sqlException, this.getClass(), "releaseLocks");
			throw APException.create(sqlException);
		}
		finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/**
	 * Removes all expired database locks.
	 *
	 * @throws APException
	 */
	public void releaseExpiredLocks() throws APException {

		try {
			// On this early return the finally block still closes database resources.
			if (!lockingIsActive()) {
				return;
			}

			dbResourceAgent.getConnection(true);

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(DELETE_ALL_EXPIRED_LOCKS_STATEMENT);
			pstmt.setTimestamp(1, APDate.now().getTimestamp());

			pstmt.executeUpdate();
		}
		catch (SQLException sqlException) {
			dbResourceAgent.rollback(this);
			ExceptionLogger.log(sqlException, this.getClass(), "releaseLocks");
			throw APException.create(sqlException);
		}
		finally {
			dbResourceAgent.closeDatabaseResources(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.quatator.shutdown.IResourceDestroyer#release()
	 */
	@Override
	public void release() throws APException {
		// On shutdown, only expired locks are purged; unexpired locks stay in the table.
		releaseExpiredLocks();
	}

	/**
	 * Gets the lock expiration that is currently in effect.
	 *
	 * @return Number of seconds until a lock expires
	 */
	public int getLockExpiration() {
		return this.lockExpiration;
	}

	/**
	 * Allows the expiration of new locks to be set programmatically.
	 * (Existing locks are not affected since their expiration is already set.)
	 *
	 * A value of 0 (zero) seconds or less deactivates locking.
	 *
	 * @param seconds
	 *            number of seconds to add to the current time for the expiration value of a new lock
	 */
	public void setLockExpiration(int seconds) {
		// A value of 0 or less makes lockingIsActive() false, so lock methods return null. Rows
		// already stored keep their expiration.
		this.lockExpiration = seconds;
	}

	/**
	 * Determines if lock tracking is supported and if an expiration has been specified for a lock.
	 * When the expiration is 0 (zero), it means that tracker records will not be retrieved even if the
	 * supportsLocking property is specified.
	 *
	 * @return if lock tracking is supported and if an expiration has been specified for a lock
	 */
	public boolean lockingIsActive() {
		// Both conditions are required. supportsLocking is passed true as its default, so the
		// expiration alone governs when the property is absent.
		return lockExpiration > 0 && AppProperties.getAppProperties().getTrueFalseBooleanProperty("supportsLocking", true);
	}

	/**
	 * Sets a database value as a parameter to a prepared statement.
	 *
	 * @param pStmt
	 * @param parameterIndex
	 * @param value
	 * @throws SQLException
	 */
	protected void setId(PreparedStatement pStmt, int parameterIndex, Id value) throws SQLException {

		// Checks run in this order: integer, string, long. A null value throws
		// NullPointerException before any check.
		if (value.isIntegerBased()) {
			pStmt.setInt(parameterIndex, value.intValue());
		}
		else
			if (value.isStringBased()) {
				pStmt.setString(parameterIndex, value.toString());
			}
			else
				if (value.isLongIntegerBased()) {
					pStmt.setLong(parameterIndex, value.longValue());
				}
				else {
					// Only integer, string and long based ids are supported
					throw new IllegalArgumentException("Unrecognized Id class type: " + value);
				}

	}
}
