package com.quatator.logging;

import com.quatator.threading.ApplicationContextStore;

/**
 * Holds the logging context of the current thread.
 */
public final class LoggingContextStore extends ApplicationContextStore<LoggingContext> {

    private static final LoggingContextStore CONTEXT_STORE = new LoggingContextStore();

    private LoggingContextStore() {
        super(LoggingContextStore.class.getName());
    }

    /**
     * @return the logging context of the current thread, or null when none is set
     */
    public static LoggingContext getLoggingContext() {
        return CONTEXT_STORE.exists() ? CONTEXT_STORE.getItem() : null;
    }

    /**
     * Sets the logging context of the current thread.
     *
     * @param loggingContext the context
     */
    public static void setLoggingContext(final LoggingContext loggingContext) {
        CONTEXT_STORE.setItem(loggingContext);
    }
}
