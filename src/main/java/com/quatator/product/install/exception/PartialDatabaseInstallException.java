package com.quatator.product.install.exception;

/**
 * Checked exception used when an installation of the product database
 * completes only partially.
 *
 */
public class PartialDatabaseInstallException extends Exception{

	/**
	 * Constructor.
	 */
	public PartialDatabaseInstallException() {
		// Checked, unlike DatabaseInstallerException, so every caller must catch or declare a
		// partial install.
		super();
	}

	/**
	 * Constructor.
	 *
	 * @param message The error message.
	 */
	public PartialDatabaseInstallException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param cause the cause of this exception.
	 */
	public PartialDatabaseInstallException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 *
	 * @param message The error message.
	 * @param cause the cause of this exception.
	 */
	public PartialDatabaseInstallException(final String message,
			final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * @param message The error message.
	 * @param cause the cause of this exception.
	 * @param enableSuppression Indicate if exceptions should be suppressed.
	 * @param writableStackTrace Indicate if stack trace should be writable.
	 */
	public PartialDatabaseInstallException(final String message,
			final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		// A false enableSuppression drops suppressed exceptions added later; a false
		// writableStackTrace leaves the stack empty.
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
