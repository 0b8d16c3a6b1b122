package com.quatator.utils;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>Saves command line arguments parsed in a CommandLineParser object.</p>
 */
public class CommandLineArgument {
	private String value;
	private final String defaultValue;
	private final int key;
	private final String id;
	/**
	 * valueSet means setValue was called at least once. presentOnCommandLine also becomes true
	 * when the switch appears with no value after it.
	 */
	private boolean valueSet; 
	private boolean presentOnCommandLine;

	/**
	 * Stays null until a second value arrives or getMultiValues is called.
	 */
	private List<String> multiValues;

	/**
	 * The command line parser constructor
	 * @param id string id used by the user when specifying the command line parameter
	 * @param key the (integer id) used for slight better performance than hash maps
	 * @param defaultValue the default value if not specified
	 */
	public CommandLineArgument(String id, int key, String defaultValue) {
		this.key = key;
		this.id = id;
		this.defaultValue = defaultValue;
		valueSet = false;
		value = null;
		presentOnCommandLine = false;
	}

	/**
	 * Returns the current value of the argument
	 * @return the user specified value if set overriding the default value
	 */
	public String getValue() {
		// set to a user supplied value, this is returned
		if (null != value) {
			// A value given to setValue wins over defaultValue, but a null passed to setValue
			// falls back to the default.
			return value;
		}
		return defaultValue;
	}

	/**
	 * Sets the argument value based upon information provided on the command line
	 * Special Case: Establishes MultiValue support if the user supplies multiple values for a single command line argument.
	 * The supported values can be retrieved by getMultiValues.
	 * @param value parsed value from the command line
	 */
	public void setValue(String value) {
		if (!valueSet) {
			// first parsed value for this command line argument.
			this.value = value;
			valueSet = true;
			presentOnCommandLine = true;
		}
		else { // handle the case of more than one parameter for the arg.
			// On the second value the first one is moved into the list, so the list keeps every
			// value in command line order while value holds the latest.
			if (multiValues == null) {
				multiValues = new LinkedList<>();
				multiValues.add(this.value);
			}
			multiValues.add(value);
			this.value = value;
		}
	}

	/**
	 * returns true if an explicit value was set for this argument
	 * @return true if the user sets the value on the command line
	 */
	public boolean isSet() {
		return valueSet;
	}

	/**
	 * The key used by the command line parsers hash map
	 * @return the command line parser key for this instance
	 */
	public int getKey() {
		return key;
	}

	public String getId() {
		return id;
	}

	/**
	 * returns true if the switch was found on the command line
	 */
	public boolean isPresent() {
		return presentOnCommandLine;
	}

	/**
	 * Set the present of switch flag
	 */
	public void setIsPresentFlag() {
		presentOnCommandLine = true;
	}
	/**
	 * @return the multiValues Argument Value List
	 */
	public List<String> getMultiValues() {
		// Without repeats, the list holds only the single current value, which is null if none was
		// set. The default value is never added here.
		if (multiValues == null) {
			// this case happens if the program didn't explicitly get the set'er method 
			// called with a repeated use of an arg.
			multiValues = new LinkedList<>();
			multiValues.add(value);
		}
		return multiValues;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CommandLineArgument [value=" + value + ", defaultValue="
				+ defaultValue + ", key=" + key + ", id=" + id + ", valueSet="
				+ valueSet + ", presentOnCommandLine=" + presentOnCommandLine
				+ ", multiValues=" + multiValues + "]";
	}
}
