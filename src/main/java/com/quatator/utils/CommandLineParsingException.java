package com.quatator.utils;

import com.quatator.shared.APException;

/**
 * An exception from command line parsing
 */
public class CommandLineParsingException extends APException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -1562949182810828093L;

	/**
	 * Default constructor
	 */
	public CommandLineParsingException() {
		super();
	}

	/**
	 * The constructor with a user defined message
	 * @param message The exception message
	 */
	public CommandLineParsingException(String message) {
		super( message );
	}
}
