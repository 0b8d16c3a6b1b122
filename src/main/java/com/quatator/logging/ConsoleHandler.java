package com.quatator.logging;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Generic Handler class to print information messages and/or error messages to the screen
 * 
 * This class implements a handler class for the logging strategy that can be used to print
 * out any sort of message that needs to be sent to the console
 * 
 *
 */
public class ConsoleHandler extends Handler {
	
	private boolean doneHeader;

	/**
	 * CONSTRUCTOR - Default framework will construct with a SimpleFormatter
	 * @throws APException 
	 */
	public ConsoleHandler() throws APException {
		super();
		// Settings come from properties named after this class, e.g.
		// com.quatator.logging.ConsoleHandler.level.
		setLevel(determineLevel(Level.INFO));
		setFilter(determineFilter(null));
		setFormatter(determineFormatter(new SimpleFormatter()));
	}

	private Level determineLevel(Level defaultLevel) {
		String property = getLoggingManagerProperty("level", defaultLevel.getName());
		// Level.parse rejects an unknown name with IllegalArgumentException, which fails
		// construction.
		return Level.parse(property);
	}
	
	private Filter determineFilter(Filter defaultFilter) throws APException {
		String property = getLoggingManagerProperty("filter", "");
		if (property.isEmpty()) {
			return defaultFilter;
		}
		// The property holds a class name built by GenericFactory; the instance must implement
		// Filter.
		return (Filter) GenericFactory.create(property);
	}
	
	private Formatter determineFormatter(Formatter defaultFormatter) throws APException {
		String property = getLoggingManagerProperty("formatter", "");
		if (property.isEmpty()) {
			return defaultFormatter;
		}
		return (Formatter) GenericFactory.create(property);
	}
	
	/**
	 * Format the given message and print it to the console.
	 * <p>
	 * The formatting can be influenced by the specified "formatter" property. The
	 * value of the property can be a fully qualified Java class name of a class
	 * implementing <code>Formatter</code>. If the property is not set, a SimpleFormatter
	 * is assumed by default.
	 * <p>
	 * If the {@linkplain #getFormatter() formatter} of this object fails to format
	 * the record, the error is reported using
	 * {@link #reportError(String, Exception, int)}.
	 * 
	 * @param record
	 *            the log record to be published.
	 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		final String msg;
		try {
			// A formatting failure drops the record and goes to the error manager without writing
			// the header.
			msg = getFormatter().format(record);
		} catch (RuntimeException ex) {
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		try {
			// The header is printed lazily, once, at the level of the first printed record, so a
			// SEVERE first record sends it to standard error.
			if (! doneHeader) {
				printMessage(record.getLevel(), getFormatter().getHead(this));
				doneHeader = true;
			}
			printMessage(record.getLevel(), msg);
		} catch (RuntimeException ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	/**
	 * Prints a String message to the screen
	 * @param level Level of the message; SEVERE messages go to the error stream
	 * @param message Message to print
	 */
	public void printMessage(Level level, String message) {
		// Only Level.SEVERE itself goes to standard error; every other level, custom ones
		// included, goes to standard output.
		if (level == Level.SEVERE) {
			ConsoleAppLogger.ERROR.print(message, false);			
		} else {
			ConsoleAppLogger.INFO.print(message, false);			
		}
	}
	
	/**
	 * Flush the print stream
	 * @see java.util.logging.Handler#flush()
	 */
	@Override
	public void flush() {
		// Both streams are flushed because records may have gone to either.
		ConsoleAppLogger.ERROR.flush();
		ConsoleAppLogger.INFO.flush();
	}

	/**
	 * Nothing is closed; the shared console streams stay open.
	 */
	@Override
	public void close() {
	}
	
	private static String getLoggingManagerProperty(String property, String defaultIfNotPresent) {
		String propertyPrefix = ConsoleHandler.class.getName();
		String propertyName = propertyPrefix + "." + property;
		return LoggingManager.get().getPropertyValue(propertyName, defaultIfNotPresent);
	}
	
}
