package com.quatator.logging;

import com.quatator.id.Id;

/**
 * What the log formatters may learn of the work that the current thread does: its transaction id,
 * its user and further context objects, such as the audit record or the servlet request.
 */
public class LoggingContext {

    private final Id transactionId;

    private final String userId;

    private final Object[] contextObjects;

    /**
     * @param transactionId the transaction id, may be null
     * @param userId the user id, may be null
     * @param contextObjects further objects that formatters may search for
     */
    public LoggingContext(final Id transactionId, final String userId, final Object... contextObjects) {
        this.transactionId = transactionId;
        this.userId = userId;
        this.contextObjects = contextObjects;
    }

    public Id getTransactionId() {
        return this.transactionId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * @param searchClass the class searched for
     * @return the first context object that is an instance of the class, or null
     */
    public Object searchForObject(final Class<?> searchClass) {
        for (final Object contextObject : this.contextObjects) {
            if (searchClass.isInstance(contextObject)) {
                return contextObject;
            }
        }
        return null;
    }
}
