package com.quatator.logging;

import com.quatator.audit.AuditLink;
import com.quatator.audit.AuditRecord;
import com.quatator.id.Id;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *	Convenient functionality to get the fundamental information that all Formatter should contain in order to write
  *	good log messages. Namely:
  *		- Get the host name of the Server
  *		- Return the Application Name
  *		- Get the timestamp from a log record
  *		- Retrieve the sequence number of a logging request
 *
 */
public abstract class AbstractFormatter extends Formatter{

	/**
	 * DateFormat is not thread-safe; code sharing this instance across threads must synchronize on
	 * it, as DefaultLogFormatter does.
	 */
	private final DateFormat timestampFormat;

	private final String hostName;

	private final String defaultApplicationName;

	private final String logAttributeDelimiter;

	protected static final String CRLF = "\r\n";

	/**
	 * Default Constructor
	 */
	public AbstractFormatter(){
		// These calls run overridable methods before any subclass field initializer has run, so
		// overrides must not depend on subclass state.
		timestampFormat = initializeTimestampFormat();
		hostName = initializeHostName();
		defaultApplicationName = initializeDefaultApplicationName();
		logAttributeDelimiter = initializeAttributeDelimiter();
	}

	/**
	 * Non-default constructor
	 * @param timestampFormat The Format to use for the timestamp
	 * @param applicationName The Name of the Application using this Formatter
	 * @param logAttributeDelimiter Delimiter to use for logging attributes
	 */
	public AbstractFormatter(DateFormat timestampFormat, String applicationName, String logAttributeDelimiter){
		// Only the timestamp format falls back to configuration when null; the application name
		// and delimiter are stored as given, null included.
		if(timestampFormat==null){
			this.timestampFormat = initializeTimestampFormat();
		}else{
			this.timestampFormat = timestampFormat;
		}
		this.hostName = initializeHostName();
		this.defaultApplicationName = applicationName;
		this.logAttributeDelimiter = logAttributeDelimiter;
	}

	/**
	 * One-time retrieval of the host name.
	 * @return the host name, its address, or an "unknown host" description
	 */
	protected String initializeHostName(){

		String returnHostName = null;
		try {
			// Resolved once per formatter rather than per record, so no name lookup happens while
			// logging.
			InetAddress host = InetAddress.getLocalHost();
			returnHostName = host.getHostName();
			// Falls back from host name to address to a fixed label, so the host field is never
			// empty.
			if(StringUtilities.isEmpty(returnHostName)){
				returnHostName = host.getHostAddress();
			}
			if(StringUtilities.isEmpty(returnHostName)){
				returnHostName = "unknown host";
			}
		} catch (UnknownHostException uhEx) {
			returnHostName = "unknown host (\'" + uhEx.getMessage() + "\')";
		}

		return returnHostName;
	}

	/**
	 * Retrieve the name of the application associated with this handler.
	 * @return the application name
	 */
	protected String initializeDefaultApplicationName(){
		// LOGGING_APPLICATION_NAME wins over APPLICATION_NAME, which in turn defaults to
		// UNKNOWN_APPLICATION.
		String appName = AppProperties.getAppProperties().getStringProperty(
	   			 "APPLICATION_NAME",
	   			 "UNKNOWN_APPLICATION"
	   	);
	   	return AppProperties.getAppProperties().getStringProperty(
				"LOGGING_APPLICATION_NAME",
	   			 appName
	   	);
	}

	/**
	 * Construct the Timestamp format to use in log messages.
	 * @return the timestamp format
	 */
	protected DateFormat initializeTimestampFormat(){
		// With the default pattern, SSSSS pads milliseconds to five digits, so 7 ms prints as
		// 00007.
		String timeStampFormat = getClassBasedProperty(
			".timestamp.format",
			"yyyy.MM.dd HH:mm:ss:SSSSS"
		);						
		return new SimpleDateFormat(timeStampFormat);
	}

	protected final String getClassBasedProperty(String propertySuffix, String defaultValue){
		// Passes the runtime class, so the property lookup depends on the concrete subclass rather
		// than on this class.
		return LoggingManager.get().getPropertyValue(getClass(), propertySuffix, defaultValue);
	}

	protected String initializeAttributeDelimiter(){
		// Defaults to a single space between attributes.
		return getClassBasedProperty(".attribute.delimiter", " ");
	}

	/**
	 * Retrieve the timestamp format for the logrecord.
	 * @return the timestamp format
	 */
	protected DateFormat getTimestampFormat(){
		return this.timestampFormat;
	}

	/**
	 * Retrieve the name of the host for the logrecord.
	 * @return the host name
	 */
	protected String getHostName(){
		return this.hostName;
	}

	/**
	 * Retrieve the name of the application for the logrecord.
	 * @return the application name
	 */
	protected String getApplicationName(){
		return this.defaultApplicationName;
	}

	/**
	 * Retrieve the delimiter placed between log attributes.
	 * @return the log attribute delimiter
	 */
	protected String getLogAttributeDelimiter(){
		return this.logAttributeDelimiter;
	}

	/**
	 * Retrieve the appropriate transaction id for this log message.
	 * @param logRecord The log record from which the sequence number is to be retrieved
	 * @return The appropriate transaction id, and sequence number formatted.
	 */
	protected String getFormattedTransactionId(LogRecord logRecord){
		// Yields "T", the transaction id, ":" and the sequence number when the context has a
		// transaction id, else the bare sequence number such as "17".
		StringBuilder formattedTransactionId = new StringBuilder();
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if(loggingContext!=null){
			Id tranId = loggingContext.getTransactionId();
			if(tranId!=null){
				formattedTransactionId.append('T');
				formattedTransactionId.append(tranId);
				formattedTransactionId.append(':');
			}
		}
		formattedTransactionId.append(logRecord.getSequenceNumber());
		return formattedTransactionId.toString();
	}

	protected String getSessionId(HttpServletRequest request){
		// false keeps logging from creating a session as a side effect.
		HttpSession session = request.getSession(false);
		if(session!=null){
			return session.getId();				
		}
		return null;	
	}

	/**
	 * The record's parameters are checked before the logging context, and the first instance found
	 * wins. Returns null when neither holds one.
	 */
	public static Object searchForObject(LogRecord logRecord, Class<?> searchClass){
		// The searched object might actually be passed in as part of the extra parameters
		// portion.
		Object[] extraLoggingParams = logRecord.getParameters();
		if(extraLoggingParams!=null){
			for(Object candidate: extraLoggingParams){
				if (searchClass.isInstance(candidate)){
					return candidate;
				}
			}
		}
		
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();			
		if (loggingContext != null){		
			return loggingContext.searchForObject(searchClass);
		}		
		return null;
	}
	
	/**
	 * Get the AuditRecord from the <code>LoggingContext</code>, if available, or
	 * a Parameter in the <code>LogRecord</code>.
	 * @param logRecord The <code>LogRecord</code> in question
	 * @return The associated AuditRecord
	 */
	protected AuditRecord getAuditRecord(LogRecord logRecord){
		return (AuditRecord)searchForObject(logRecord, AuditRecord.class);
	}

	/**
	 * Retrieve the HttpServletRequest parameter passed in to the logging framework.
	 * @param logRecord The logRecord from which to extract the HttpServletRequest
	 * @return The object, if passed in
	 */
	protected HttpServletRequest getRequest(LogRecord logRecord){
		return (HttpServletRequest)searchForObject(logRecord, HttpServletRequest.class);
	}

	/**
	 * Retrieve the Client IP Address which will be included in the log message
	 * @param request the HttpServletRequest from which to retrieve the Client IP Address
	 * @return the IP address for logging in the log message
	 */
	protected String getClientIPAddress(HttpServletRequest request){
		return request.getRemoteAddr();
	}

	/**
	 * Retrieve the port number of the http server which will be included in the
	 * log message
	 * @param request the HttpServletRequest from which to retrieve the Server Port
	 * @return the port for logging in the log message
	 */
	protected int getServerPort(HttpServletRequest request){
		return request.getServerPort();	
	}

		/**
	 * This is the ID/User Name of the user as detailed in the log message
	 * @param defaultValue The value to return when no user id is available
	 * @return The User ID, or the supplied String
	 */
	protected String getUserId(String defaultValue){
		LoggingContext loggingContext = LoggingContextStore.getLoggingContext();
		if(loggingContext!=null){
			String userId = loggingContext.getUserId();
			if (userId != null) {
				return userId;						
			}
		}
		return defaultValue;				
	}
	
	/**
	 * This is the ID/User Name of the user as detailed in the log message
	 * @param logRecord The <code>LogRecord</code> in question
	 * @return The User Name and the User ID, or the User ID alone, or an empty String
	 */
	protected String getUserCredentials(LogRecord logRecord){
		AuditRecord auditRecord = getAuditRecord(logRecord);
		if(auditRecord!=null){
			AuditLink actor = auditRecord.getActor();
			if(actor!=null){
				StringBuilder userInfo = new StringBuilder();
				userInfo.append(actor.getShortName());
				
				Id actorId = actor.getKey();
				userInfo.append('[');
				// The context user id takes precedence; the actor key is only the fallback and
				// must be non-null. Output looks like shortName[userId].
				userInfo.append(getUserId(actorId.toString()));
				userInfo.append(']');
				return userInfo.toString();
			}
		}
		// Without an audit actor the result is the context user id or an empty string.
		return getUserId("");
	}
}
