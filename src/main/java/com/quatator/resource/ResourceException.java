package com.quatator.resource;

import com.quatator.shared.APException;

/**
 * Thrown when a resource cannot be found, read, written or compiled.
 */
public class ResourceException extends APException {

    private static final long serialVersionUID = -6206389720163385377L;

    public ResourceException(final String message) {
        super(message);
    }

    public ResourceException(final Throwable cause) {
        super(cause);
    }

    public ResourceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
