package com.quatator.database.locking;

import com.quatator.shared.APException;

/**
 * Exception thrown when an attempt to access a record fails because someone else is working on it.
 */
public class RecordLockedException extends APException {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 3260421L;

	/**
	 * RecordLock does not implement Serializable, so this field is skipped and reads null after
	 * deserialization.
	 */
	private final transient RecordLock recordLock;

    /**
     * Instantiates a new database tracker locked exception.
     *
     * @param lock the lock
     */
    public RecordLockedException(RecordLock lock) {
    	// The lock is stored as given; null is not rejected.
    	super();
    	this.recordLock = lock;
    }

    /**
     * Instantiates a new database tracker locked exception.
     *
     * @param message The exception message
     * @param lock the lock
     */
    public RecordLockedException(String message, RecordLock lock) {
    	super(message);
    	this.recordLock = lock;
    }

    /**
     * Instantiates a new database tracker locked exception.
     *
     * @param cause The cause
     * @param lock the lock
     */
    public RecordLockedException(Throwable cause, RecordLock lock) {
    	super(cause);
    	this.recordLock = lock;
    }

    /**
     * Instantiates a new database tracker locked exception.
     *
     * @param message The message
     * @param cause The throwable
     * @param lock the lock
     */
    public RecordLockedException(String message, Throwable cause, RecordLock lock) {
    	super(message, cause);
    	this.recordLock = lock;
    }

    /**
     * Gets the record Lock.
     *
     * @return the record lock
     */
    public RecordLock getRecordLock() {
    	return this.recordLock;
    }

}
