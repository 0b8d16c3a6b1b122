/*
 * Checked exception for email handling; each constructor hands its message and cause to
 * APException, so a handler catching APException also catches it.
 */
package com.quatator.email.exception;

import com.quatator.shared.APException;

/**
 * The base exception of email handling.
 */
public class EmailException extends APException {

    /**
     * A fixed value keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 7453296164370410953L;

    public EmailException() {
        super();
    }

    public EmailException(final String message) {
        super(message);
    }

    public EmailException(final Throwable cause) {
        super(cause);
    }

    public EmailException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
