package com.quatator.database.locking;

/**
 * Denotes the various locking scenarios encountered when accessing an application
 */
public enum RecordLockStatus {

	LOCKED_BY_THIS_USER,
	LOCKED_BY_OTHER_USER,
	/**
	 * Case where locking is turned off entirely.
	 */
	LOCKING_NOT_ACTIVE,
	/**
	 * Case for when none of the other outcomes can be established.
	 */
	UNKNOWN
}
