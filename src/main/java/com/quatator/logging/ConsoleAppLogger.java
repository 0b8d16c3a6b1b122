package com.quatator.logging;

import com.quatator.shared.LoggableStackTrace;
import com.quatator.utils.AppProperties;

import java.io.PrintStream;

/**
 * Generic class to print information messages and/or error messages to the screen
 * 
 * This class implements a console singleton that can be used to print out any sort of message
 * that needs to be sent to the console
 * 
 *
 */
public final class ConsoleAppLogger {
	
	/**
	 * The Singleton instance utilized for all INFO messages
	 */
	public static final ConsoleAppLogger INFO = new ConsoleAppLogger(System.out);

	/**
	 * The Singleton instance utilized for all ERROR messages.
	 */
	public static final ConsoleAppLogger ERROR = new ConsoleAppLogger(System.err);
	
	private final PrintStream printStream;
	
	/**
	 * Only the INFO and ERROR instances exist, one per standard stream.
	 */
	private ConsoleAppLogger(PrintStream printStream) {
		super();
		this.printStream = printStream;
	}
	
	/**
	 * Method to print a blank message to the screen
	 */
	public void print() {
		// The cast selects the String overload over the Throwable one; a null message prints only
		// a line break.
		print((String)null);
	}

	/**
	 * Method to print a String message to the screen
	 * @param message Message to print
	 */
	public void print(String message) {
		print(message, true);
	}
	
	/**
	 * Method to print a String message to the screen
	 * @param message Message to print
	 * @param addCarriageReturn Add a carriage return to the message sent to screen
	 */
	public void print(String message, boolean addCarriageReturn) {
		if(message!=null){
			printStream.print(message);
		}
		if(addCarriageReturn){
			printStream.print(AppProperties.LINE_BREAK);
		}
	}
	
	/**
	 * Method to print a detailed error message to the screen
	 * @param throwable Error that was thrown
	 */
	public void print(Throwable throwable) {
		// Prints the stack trace, then the message on its own line; a null message leaves just a
		// line break.
		print(LoggableStackTrace.getStackTrace(throwable));
		print(throwable.getMessage());
	}	
	
	/**
	 * Flush the print stream
	 */
	public void flush() {
		printStream.flush();
	}
		
}
