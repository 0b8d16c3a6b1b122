package com.quatator.database.locking;

import com.quatator.database.DatabaseKey;
import com.quatator.id.Id;
import com.quatator.utils.APDate;

/**
 * Database record representing an application (lock) for the exclusive access to a record.
 *  Note that the class does not contain any database or other logic to access the data maintained in the rtracker table.
 *  The persistence of these values is the responsibility of other classes (such as RecordLockManager.java)
 */
public class RecordLock {

	/** The id. */
	private Id rowId;

	/** The data key. */
	private DatabaseKey applicationRecordKey;

	/** The owner id. */
	private Id owner;

	/**
	 * Set only from the user_id column or by the caller. Never part of the lock key or the owner
	 * match.
	 */
	private Id userId;

	private String userName;

	/**
	 * LOCK_INDICATOR (1) marks the row holding the lock. TRACKERINDICATOR (0) marks a row that
	 * only records an owner's interest while another owner holds it.
	 */
	private int locked;


	/** Tracker expiration. */
	private APDate expiration;

	/**
	 * Disallow direct construction.
	 */
	private RecordLock() {
	}

	/**
	 * Constructor.
	 *
	 * @param applicationRecordKey
	 * @param owner
	 */
	RecordLock(DatabaseKey applicationRecordKey, Id owner) {
		// The constructors are private or package-private, so only classes in this package, such
		// as RecordLockManager, can create instances. rowId, user fields and expiration stay unset
		// until the setters are called.
		this.applicationRecordKey = applicationRecordKey;
		this.owner = owner;
	}

	/**
	 * @return the dataKey
	 */
	public DatabaseKey getApplicationRecordKey() {
		return applicationRecordKey;
	}

	/**
	 * @param dataKey the dataKey to set
	 */
	void setApplicationRecordKey(DatabaseKey dataKey) {
		this.applicationRecordKey = dataKey;
	}

	/**
	 * @return the owner
	 */
	public Id getOwner() {
		return owner;
	}

	/**
	 * @param owner the owner to set
	 */
	void setOwner(Id owner) {
		this.owner = owner;
	}

	/**
	 * @return the expiration
	 */
	public APDate getExpiration() {
		return expiration;
	}

	/**
	 * @param expiration the expiration to set
	 */
	void setExpiration(APDate expiration) {
		this.expiration = expiration;
	}

	/**
	 * @return the id
	 */
	public Id getInternalRowId() {
		return rowId;
	}

	/**
	 * @param id the id to set
	 */
	void setInternalRowId(Id id) {
		this.rowId = id;
	}

	/**
	 * @return the userId
	 */
	public Id getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Id userId) {
		this.userId = userId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the locked
	 */
	public int getLocked() {
		return locked;
	}

	/**
	 * @param locked the locked to set
	 */
	public void setLocked(int locked) {
		this.locked = locked;
	}

	/**
	 * Determines whether or not a tracker has expired.
	 *
	 * @return The result of the query.
	 */
	public boolean hasExpired() {
		// The current date time
		APDate currentDate = new APDate();

		// Compare the date
		long compareDate = APDate.compare(currentDate, this.expiration);

		// The tracker has expired if compare date is >= 0
		//  it has not expired otherwise.
		return compareDate >= 0;

	}

	@Override
	public String toString() {
		// Every field is included, so the output shows whether this row holds the lock.
		return "RecordLock [rowId=" + rowId + ", applicationRecordKey=" + applicationRecordKey + ", owner=" + owner +
				", userId=" + userId + ", userName=" + userName + ", locked=" + locked +", expiration=" + expiration +
				"]";
	}
}
