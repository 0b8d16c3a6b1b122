package com.quatator.shared;

/**
 * The checked base exception of the library. Failures of the underlying APIs (SQL, I/O, XML,
 * reflection) are wrapped in it so that callers handle a single type.
 */
public class APException extends Exception {

    private static final long serialVersionUID = 4190379164355245512L;

    public APException() {
        super();
    }

    public APException(final String message) {
        super(message);
    }

    public APException(final Throwable cause) {
        super(cause);
    }

    public APException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps an exception, forwarding its message. An APException is returned as it is.
     *
     * @param exception the exception to wrap
     * @return the APException to throw
     */
    public static APException create(final Exception exception) {
        if (exception instanceof APException) {
            return (APException) exception;
        }
        return new APException(exception.getMessage(), exception);
    }
}
