package com.quatator.shared;

import com.quatator.logging.ExceptionLogger;

import java.sql.SQLException;

/**
 * The <code>ExceptionReport</code> provides a way to generate meaningful error
 * messages / <code>String</code> representations of {@link Exception}
 * instances.
 * 
 */
public class ExceptionReport {

    private final Exception lastException;

    private final Throwable rootCause;

    private String highLevelMessage;

    private String detailedMessage;

    private String detailedSystemInformation;

    /**
     * Creates an ExceptionReport around a given exception with an automatic
     * highLevelMessage generated from the name of exception class.
     * 
     * @param ex
     *            the {@link Exception}.
     */
    public ExceptionReport(Exception ex) {
        // ex must not be null here, because its class name is read before delegating. Only the
        // two-argument constructor accepts a null exception.
        this(ex, "An exception of type: '" + ex.getClass().getName() + "' was raised.");
    }

    /**
     * Creates an ExceptionReport around a given exception with the specified
     * high level message
     * 
     * @param ex
     *            the associated exception
     * @param highLevelMessage
     *            the highLevelMessage
     */
    public ExceptionReport(Exception ex, String highLevelMessage) {

        this.lastException = ex;

        if (ex != null) {
            this.rootCause = ExceptionLogger.getRootCause(ex);
        }
        else {
            this.rootCause = null;
        }

        this.highLevelMessage = highLevelMessage;
        // Runs after lastException and rootCause are assigned, since init reads them. Being final,
        // it cannot be overridden to see a half-built subclass.
        init();

    }

    /**
     * Constructing {@link ExceptionReport} will always lead into call to this
     * method. It gathers the first available exception message in the cause
     * chain, the details of a {@link SQLException} found somewhere in the
     * {@link Throwable} hierarchy, and the stack trace of the exception.
     * 
     */
    protected final void init() {

        Throwable reference = this.lastException;
        String exceptionMsg;
        exceptionMsg = null;

        // Walk through the cause chain and find the first exception message.
        while (reference != null && exceptionMsg == null) {
            // The first non-null message wins, even if deeper causes carry more detail. An empty
            // string counts as found.
            exceptionMsg = reference.getMessage();
            reference = reference.getCause();
        }

        // Searched separately from the message walk, so SQL details are appended even when the
        // message came from an outer exception.
        SQLException sqlEx = findSQLException();

        StringBuilder sqlInfo = new StringBuilder();
        if (sqlEx != null) {
            // Example: state "S1", code 5, text "x" gives " SQL State: 'S1' SQL Error Number: '5'
            // SQL Error Text: 'x' ".
            sqlInfo.append(" SQL State: '");
            sqlInfo.append(sqlEx.getSQLState());
            sqlInfo.append("' ");

            sqlInfo.append("SQL Error Number: '");
            sqlInfo.append(sqlEx.getErrorCode());
            sqlInfo.append("' ");

            sqlInfo.append("SQL Error Text: '");
            sqlInfo.append(sqlEx.getMessage());
            sqlInfo.append("' ");
        }

        // Applied after the SQL lookup, so the fallback text still gets any SQL details appended.
        if (exceptionMsg == null) {
            exceptionMsg = "No detailed error information was provided by the system.";
        }

        this.detailedMessage = exceptionMsg + sqlInfo.toString();

        // Computed once here. Later changes appear only through setDetailedSystemInformation.
        this.detailedSystemInformation = LoggableStackTrace.getStackTrace(this.lastException);
    }

    /**
     * Walks the {@link Throwable} hierarchy and returns an instance of a
     * {@link SQLException} (should one be there). If it is not found, a null is
     * returned.
     * 
     * @return the {@link SQLException} or null.
     */
    protected final SQLException findSQLException() {

        // walk the cause chain iteratively looking for a SQL exception

        Throwable reference = this.lastException;

        while (reference != null) {

            if (reference instanceof SQLException) {
                // The outermost SQLException in the chain is returned, and deeper ones are
                // ignored.
                return (SQLException) reference;
            }
            reference = reference.getCause();
        }

        // didn't find one
        return null;
    }

    /**
     * @return the wrapped {@link Exception}
     */
    public Exception getLastException() {
        return this.lastException;
    }

    /**
     * @return the high level message to show a user
     */
    public String getHighLevelMessage() {
        return this.highLevelMessage;
    }

    /**
     * @return the detailed message (may be longer then the highLevelMessage and
     *         includes SQL State Information if available.
     */
    public String getDetailedMessage() {
        return this.detailedMessage;
    }

    /**
     * Gets the detailed system information, currently this just includes the
     * stack trace of the <code>Exception</code>
     * 
     * @return string representation of detailed system information
     */
    public String getDetailedSystemInformation() {
        return this.detailedSystemInformation;
    }

    /**
     * a debugging toString method
     * 
     * @return string representation of the exception report
     */
    @Override
    public String toString() {

        // Null parts are appended as the text "null".
        StringBuilder sb = new StringBuilder();

        sb.append(getHighLevelMessage());
        sb.append(" ");
        sb.append(getDetailedMessage());
        sb.append(" ");
        sb.append(this.getDetailedSystemInformation());

        return sb.toString();
    }

    /**
     * Changes the high level message associated with the exception
     * 
     * @param highLevelMessage
     *            the high level message to set
     */
    public void setHighLevelMessage(String highLevelMessage) {
        // The setters overwrite values built by init, and nothing recomputes them.
        this.highLevelMessage = highLevelMessage;
    }

    /**
     * Changes the detailed system information associated with the exception
     * 
     * @param detailedSystemInformation
     *            to be set
     */
    public void setDetailedSystemInformation(String detailedSystemInformation) {
        this.detailedSystemInformation = detailedSystemInformation;
    }

    /**
     * Changes the detailed message of the ExceptionReport object
     * 
     * @param detailedMessage
     *            to be set
     */
    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }

    /**
     * Find the deepest thrown {@code Throwable} which was cause to this exception.
     * @return a {@code Throwable}
     */
    public Throwable getRootCause() {
        return this.rootCause;
    }
}
