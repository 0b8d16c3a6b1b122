package com.quatator.logging;

import com.quatator.logging.syslog.SyslogPRI;
import com.quatator.shared.LoggableStackTrace;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * Convenient static class to log Exceptions and the Exception stack trace, and
  * SQL Exception details if necessary
 *
 */
public final class ExceptionLogger {
	
	private static final SyslogPRI DEFAULT_PRI;
	
	static{
		// Attached as the parameter of every entry written here, so formatters can find it among
		// the record's parameters.
		DEFAULT_PRI = new SyslogPRI(1, 2);
	}


	/**
	 * Private constructor to prevent instantiation.
	 */
	private ExceptionLogger(){
	}

   /**
	 * Log the exception detail sent in, plus the exception stack trace, and SQLException detail
	 * @param ex The Exception to report
	 * @param invokingClass The class generating the exception
	 * @param invokingMethod The method in the class generating the exception
	 */
	public static void log(Throwable ex, Class<?> invokingClass, String invokingMethod){
		internalLog(ex, 0, invokingClass, invokingMethod, "Standard");
	}

	/**
	 * Log the exception detail sent in, plus the exception stack trace, and SQLException detail
	 * @param ex The Exception to report
	 * @param level The Cause chain level
	 * @param invokingClass The class generating the exception
	 * @param invokingMethod The method in the class generating the exception
	 * @param reportType The label prefixed to the report
	 */
	private static void internalLog(Throwable ex, int level, Class<?> invokingClass, String invokingMethod, String reportType){

		String className = invokingClass.getName();
		// The logger is per package of the invoking class, while entries carry the class name as
		// their source.
		Logger logger = LoggingManager.getLogger(invokingClass.getPackage().getName());
		if(ex instanceof SQLException){
			SQLException sqlEx = (SQLException)ex;

			// Write out specific data with respect to the exception
			StringBuffer detailInfo = new StringBuffer();
			detailInfo.append(reportType);
			detailInfo.append(" SQL Exception Info for exception at level ");
			detailInfo.append(level);
			detailInfo.append(" - SQL State: \'");
			detailInfo.append(sqlEx.getSQLState());
			detailInfo.append("\'; ");
			detailInfo.append("SQL Error Number: \'");
			detailInfo.append(sqlEx.getErrorCode());
			detailInfo.append("\'; ");
			detailInfo.append("SQL Error Text: \'");
			detailInfo.append(sqlEx.getMessage());
			detailInfo.append("\'; ");

			logger.logp(Level.SEVERE, className, invokingMethod, detailInfo.toString(), DEFAULT_PRI);

			logger.logp(Level.SEVERE, className, invokingMethod, LoggableStackTrace.getStackTrace(ex), DEFAULT_PRI);

			// The SQL next-exception chain raises the level by one per link: a SQLException with
			// one next exception logs levels 0 and 1.
			SQLException next = sqlEx.getNextException();
			if(next!=null){
				internalLog(next, level+1, invokingClass, invokingMethod, reportType);
			}
		}else{
			// Write out specific data with respect to the exception
			logger.logp(Level.SEVERE, className, invokingMethod, reportType + " exception info for exception of type: \'" +
					ex.getClass().getName() +
					"\' at level: " +
					level +
					" - Error Text: \'" +
					ex.getMessage() +
					"\'", DEFAULT_PRI);
			logger.logp(Level.SEVERE, className, invokingMethod, LoggableStackTrace.getStackTrace(ex), DEFAULT_PRI);				}
		
		// Causes keep the current level and are labelled Cause; every exception reached, each
		// chained SQL exception included, has its cause chain logged.
		Throwable cause = ex.getCause();
		if(cause!=null){
			internalLog(cause, level, invokingClass, invokingMethod, "Cause");
		}
	}

	/**
	 * Retrieve the root cause for the passed in exception
	 * @param ex Exception from which the ultimate cause is to be retrieved
	 * @return The ultimate cause chained to this exception
	 */
	public static Throwable getRootCause(Throwable ex){
		// An exception without a cause is its own root; otherwise the last non-null cause is
		// returned.
		Throwable rootcause = ex.getCause();
		if(rootcause==null){
			return ex;
		}
		return getRootCause(rootcause);
	}
}
