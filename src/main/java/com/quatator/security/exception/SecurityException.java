package com.quatator.security.exception;

import com.quatator.locale.ResourceBundleManager;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * An {@code SecurityException} is an {@link APException} which quacks like 
 * a duck and walks like a duck, but has an additional feature which makes it 
 * different; namely the configuration value "security.reveal_exception_details" 
 * which when set to true (the default) will allow security internals exception text to be shown to the calling user.
 * 
 *
 */
public class SecurityException extends APException {

    private static final long serialVersionUID = -6794231514899540280L;

    /**
     * Read once when the class loads, so changing the property later has no effect on running
     * code.
     */
    private static final boolean SHOW_EXCEPTION_DETAILS = AppProperties.getAppProperties()
            .getTrueFalseBooleanProperty("security.reveal_exception_details", true);

    public SecurityException() {
        super();
    }

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(Throwable cause) {
        super(cause);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A quick utility method for creating a {@code SecurityException}. If the exception is already an instance of
     * SecurityException, instead of creating a new {@code SecurityException}, we simply return the existing instance
     * with no further changes.
     * 
     * @param cause the cause of the exception, possibly null.
     * @return a new {@code SecurityException} instance, or the existing {@code SecurityException} if cause is already
     *         an instance
     */
    public static SecurityException createSecurityException(Exception cause) {

        // don't re-wrap for the sake of re-wrapping
        if (cause instanceof SecurityException) {

            // Returned as is, so its message and cause are kept rather than nested one level
            // deeper.
            return (SecurityException) cause;

        }

        // Any other cause, including null, produces a new wrapper.
        return new SecurityException(cause);
    }

    public String getSecureMessage() {

        // With details hidden, every instance reports the same generic text from the resource
        // bundle.
        if (SHOW_EXCEPTION_DETAILS) {

            return super.getMessage();

        }
        else {

            //
            // do not show exception particulars
            //
            return ResourceBundleManager.get().getExceptionText("message.Security.GenericMsg");
        }
    }
    
    /**
     * @return the shouldShowExceptionDetails
     */
    public static boolean shouldShowExceptionDetails() {
        return SHOW_EXCEPTION_DETAILS;
    }

    public boolean isSecurityRisk() {
        // Every instance reports itself as a security risk, whatever its cause.
        return true;
    }

}
