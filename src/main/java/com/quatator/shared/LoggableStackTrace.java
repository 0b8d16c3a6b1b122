package com.quatator.shared;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders a stack trace as text for log entries.
 */
public final class LoggableStackTrace {

    private LoggableStackTrace() {
    }

    /**
     * Returns the full stack trace of a throwable, causes included.
     *
     * @param throwable the throwable, may be null
     * @return the stack trace, or an empty string for null
     */
    public static String getStackTrace(final Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
