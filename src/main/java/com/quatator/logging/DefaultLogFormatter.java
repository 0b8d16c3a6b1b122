/*
 * Turns each LogRecord into one line of fields joined by the configured delimiter and ending in
 * CRLF: host, server port, application name, level, timestamp, session id, transaction id, client
 * IP, user credentials, thread name, source class, source method, message, stack trace, then each
 * parameter. Request-based fields come from the HttpServletRequest that getRequest finds in the
 * record's parameters or the logging context. When a value is absent its field is left empty, but
 * its delimiter is still written, so every field keeps its position.
 */
package com.quatator.logging;

import com.quatator.shared.LoggableStackTrace;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;

/**
 * Formatter specifying as many of the logging elements as possible.
 *
 */
public class DefaultLogFormatter extends AbstractFormatter {

	/**
	 * Each parameter's string form is cut to this many characters, so a 600-character value logs
	 * only its first 512.
	 */
	private static final int MAX_PARAMETER_OBJECT_LOGGING_WIDTH = 512;

	public DefaultLogFormatter(){
		super();
	}

	/**
	 * A null timestampFormat falls back to the class-based default pattern; the application name
	 * and delimiter are used as given.
	 */
	public DefaultLogFormatter(DateFormat timestampFormat, String applicationName, String logAttributeDelimiter){
		super(timestampFormat, applicationName, logAttributeDelimiter);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public String format(LogRecord logRecord) {
		String logAttributeDelimiter = getLogAttributeDelimiter();
		StringBuilder logMessage = new StringBuilder(200);

		logMessage.append(getHostName());
		logMessage.append(logAttributeDelimiter);

		// With no request found, the port, session id and client IP fields stay empty.
		HttpServletRequest request = getRequest(logRecord);
		if(request!=null){
			logMessage.append(getServerPort(request));
		}
		logMessage.append(logAttributeDelimiter);

		logMessage.append(getApplicationName());
		logMessage.append(logAttributeDelimiter);

		logMessage.append(logRecord.getLevel());
		logMessage.append(logAttributeDelimiter);

		DateFormat timeStampFormat = getTimestampFormat();
		String currentTime = null;
		// A formatter instance can serve many threads and SimpleDateFormat keeps mutable state, so
		// formatting is locked on the shared format object.
		synchronized(timeStampFormat){
			currentTime = timeStampFormat.format(new Date(logRecord.getMillis()));
		}

		logMessage.append(currentTime);
		logMessage.append(logAttributeDelimiter);

		// Log the session ID
		if(request!=null){
			String sessionId = getSessionId(request);
			if(sessionId!=null){
				logMessage.append(getSessionId(request));				
			}
		}
		logMessage.append(logAttributeDelimiter);

		logMessage.append(getFormattedTransactionId(logRecord));
		logMessage.append(logAttributeDelimiter);

		if(request!=null){
			logMessage.append(getClientIPAddress(request));
		}
		logMessage.append(logAttributeDelimiter);

		logMessage.append(getUserCredentials(logRecord));
		logMessage.append(logAttributeDelimiter);

		logMessage.append(Thread.currentThread().getName()); // This is the thread 'name'
		logMessage.append(logAttributeDelimiter);

		String classNameLogging = logRecord.getSourceClassName();
		if(classNameLogging!=null){
			logMessage.append(classNameLogging);
		}
		logMessage.append(logAttributeDelimiter);

		String methodLogging = logRecord.getSourceMethodName();
		if(methodLogging!=null){
			logMessage.append(methodLogging);
		}
		logMessage.append(logAttributeDelimiter);

		// This is the raw message; parameters are not substituted into it but are appended as
		// separate fields below.
		logMessage.append(logRecord.getMessage());
		logMessage.append(logAttributeDelimiter);

		// Append any information which was passed into this logging framework
		// which does not have a more elegant way of reporting it such as thrown
		Throwable thrown = logRecord.getThrown();
		if (thrown != null) {
			logMessage.append(LoggableStackTrace.getStackTrace(thrown));
		}

		// Written even when nothing was thrown, so the parameter fields always start at the same
		// position.
		logMessage.append(logAttributeDelimiter);

		// Append any extra parameters which were passed into this logging framework
		Object[] params = logRecord.getParameters();
		if (null != params && params.length > 0) {
			for (int ix = 0; ix < params.length; ix++) {
				// String.valueOf turns a null parameter into the text "null" instead of failing.
				String paramString = String.valueOf(params[ix]);
				if(paramString.length()>MAX_PARAMETER_OBJECT_LOGGING_WIDTH){
					paramString = paramString.substring(0, MAX_PARAMETER_OBJECT_LOGGING_WIDTH);
				}
				logMessage.append(paramString);
				logMessage.append(logAttributeDelimiter);
			}
		}

		// CRLF ends every record, whatever the platform's line separator is.
		logMessage.append(CRLF);

		return logMessage.toString();
	}
}
