package com.quatator.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A simple utility to parse command line arguments
 * </p>
 */
public class CommandLineParser {

	private final Map<Integer, CommandLineArgument> commandLineArgs;

	/**
	 * The command line parser constructor
	 * 
	 * @param commandLineArgs
	 *            the supported command line parameters
	 */
	public CommandLineParser(CommandLineArgument[] commandLineArgs) {
		// Arguments that share a key overwrite each other, so only the last one with that key is
		// kept.
		this.commandLineArgs = new HashMap<>();
		for (CommandLineArgument arg : commandLineArgs) {
			this.commandLineArgs.put(arg.getKey(), arg);
		}
	}

	/**
	 * Finds the command line argument whose id matches the argument
	 * @param id the argument id
	 * @return the matching command line argument
	 * @throws CommandLineParsingException if no argument has this id
	 */
	private CommandLineArgument getCommandLineArgFromId(String id) throws CommandLineParsingException {
		// Lookup by id is a linear scan with an exact, case sensitive match.
		for (Map.Entry<Integer, CommandLineArgument> item : commandLineArgs.entrySet()) {
			CommandLineArgument commandLineArg = item.getValue();
			if (commandLineArg.getId().equals(id)) {
				return commandLineArg;
			}
		}
		throw new CommandLineParsingException("Encountered unknown parameter token: '" + id + "'");

	}

	/**
	 * Parse the command line request
	 * 
	 * @param args
	 *            The original command line
	 * @exception CommandLineParsingException
	 *                if the command line is parsed incorrectly
	 */
	public void parse(String[] args) throws CommandLineParsingException {
		String strToken = null;
		CommandLineArgument currentArg = null;
		for (int ix = 0; ix < args.length; ix++) {

			// An empty string in args throws StringIndexOutOfBoundsException from charAt. Only a
			// leading '-' marks a switch.
			char achFirst = args[ix].charAt(0);
			if ('-' == achFirst) { // token is required
				// Every following non-switch token goes to this argument until the next switch, so
				// "-f a b" gives f two values and fills its multi-value list.
				strToken = args[ix].substring(1); // remove the
				// option switch
				currentArg = getCommandLineArgFromId(strToken);
				currentArg.setIsPresentFlag();
				continue;
			}
			else if (null == currentArg) {
				throw new CommandLineParsingException("The command line contained an argument: '"
						+ args[ix] + "'; This had no previous - or / required token.");
			}
			
			currentArg.setValue(args[ix]);
			strToken = null;
		}
	}

	/**
	 * Search for a command line argument
	 * 
	 * @param strToken
	 *            the argument id to look for
	 */
	public CommandLineArgument getCommandLineArgument(String strToken) throws CommandLineParsingException {
		return getCommandLineArgFromId(strToken);
	}

	/**
	 * Search for a command line argument
	 * 
	 * @param id
	 *            the key for the hash lookup
	 */
	public CommandLineArgument getCommandLineArgument(int id) throws CommandLineParsingException {
		// Returns null rather than throwing when no argument has this key.
		return commandLineArgs.get(id);
	}

	/**
	 * Returns the value for the command line parameter
	 * 
	 * @param strToken
	 *            the argument id to look for
	 * @return The argument value, or the default value if none
	 * @throws CommandLineParsingException
	 *             if the command line argument is not found
	 */
	public String getValue(String strToken) throws CommandLineParsingException {
		return getCommandLineArgument(strToken).getValue();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CommandLineParser [commandLineArgs=" + commandLineArgs + "]";
	}

}
