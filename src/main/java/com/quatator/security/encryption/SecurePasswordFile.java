package com.quatator.security.encryption;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.logging.ExceptionLogger;
import com.quatator.resource.FileResource;
import com.quatator.shared.APException;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.text.StringUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Provide a file based secure storage for an XOR masked password.
 * <p>
 * The lowest level of security utilized to store a password in a file.
 * Masking the password using an XOR mask derived from a mask adjustment value.
 * </p>
 * 
 */
public final class SecurePasswordFile {
	/** Buffer size to hold file contents. */
	private static final int BUFFER_SIZE = 512;
	
	/** Size of file's CRC. */
	private static final int CRC_SIZE = 8;

	/** XOR mask start value. */
	private static final byte MASK_BASIS = -1;

	/** Padding length between parts of file. */
	private static final int PADDING_LENGTH = 27;

	/** Fixed number of bytes before storing mask adjustment value. */
	private static final int MASK_ADJUSTMENT_OFFSET = 35;

	/** Number of bytes preceding password length never changes. */
	private static final int PASSWORD_LENGTH_OFFSET = 36;

	/** Actual password data starts after this many bytes. */
	private static final int PASSWORD_OFFSET = 64;

	/**
	 * The password required to read the password file and decrypt the password
	 * inside it.
	 */
	private static final byte[] PASSWORD_REQUIRED_TO_READ_PASSWORD_FILE = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

	/** XOR offset for mask. */
	private final byte maskAdjustment;

	/**
	 * The masked password bytes.
	 */
	private final byte[] password;

	/** Last file used to read or write password. */
	private FileResource fileName;

	/**
	 * Private constructor, called internally after a file of some sort has been
	 * read or the password has been set at runtime.
	 * 
	 * @param maskOffset
	 *            the number used to calculate the xor mask for a simple basic
	 *            encoding.
	 * @param password
	 *            the encoded password.
	 * 
	 */
	private SecurePasswordFile(final byte maskOffset, final byte[] password) 
	{
		this.maskAdjustment = maskOffset;
		this.password = Arrays.copyOf(password, password.length);
	}

	/**
	 * Encode the in-memory password with basic encoding.
	 * 
	 * @param maskAdjustment
	 *            XOR offset
	 * @param password
	 *            plain text
	 * @return encode password
	 * @throws UnsupportedEncodingException
	 *             if UTF-8 encoding is not supported.
	 */
	private static byte[] mask(final byte maskAdjustment, final String password) throws UnsupportedEncodingException 
	{
		final byte[] bytes = password.getBytes("UTF-8").clone();
		byte mask = MASK_BASIS;
		for (int ix = 0; ix < bytes.length; ix++) 
		{
			bytes[ix] = (byte) (bytes[ix] ^ mask);
			mask = (byte) (mask - maskAdjustment);
		}
		return bytes;
	}

	/**
	 * Create a new secure password that is encoded.
	 *
	 * @param maskAdjustment a value between 1 and 9 used to mask the password.
	 * @param password the password to be encoded
	 * @return new SecurePasswordFile instance
	 * @throws UnsupportedEncodingException if the password is un-encodable
	 * @throws APException
	 *             if the mask adjustment value is out of range.
	 */
	public static SecurePasswordFile create(final byte maskAdjustment, final String password) throws UnsupportedEncodingException, APException 
	{
		if (maskAdjustment < 1 || maskAdjustment > 9) 
		{
			throw new APException(
					String.format("Mask adjustment value of %d is out of range. " + "Expecting a digit between 1 and 9.",
							maskAdjustment));
		}

		final byte[] bytes = mask(maskAdjustment, password);
		return new SecurePasswordFile(maskAdjustment, bytes);
	}

	/**
	 * Reverse the order of the elements into a new array.
	 * 
	 * @param sourceArray to reverse
	 * @return new reversed byte array.
	 */
	private static byte[] reverse(final byte[] sourceArray)
	{
		final byte[] reversedArray = new byte[sourceArray.length];
		
		int targetIndex = 0;
		for (int sourceIndex = sourceArray.length - 1; sourceIndex >= 0; --sourceIndex) 
		{
			reversedArray[targetIndex] = sourceArray[sourceIndex];
			++targetIndex;
		}
		return reversedArray;
	}

	/**
	 * Given the secure password, save it to disk.
	 *
	 * @param securePasswordFile
	 *            the password to save
	 * @param passwordFileName
	 *            the file to save to.
	 * 
	 * @throws IOException
	 *             for any problems.
	 */
	public static void save(final SecurePasswordFile securePasswordFile, final File passwordFileName) throws IOException {
		if (securePasswordFile.password.length > 0xFF) {
			throw new IOException("The password is too long to be stored; at most 255 UTF-8 bytes are supported.");
		}
		final Random randomGenerator = new Random(System.currentTimeMillis());
		final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		final byte[] padding = new byte[PADDING_LENGTH];

		//Leave space for CRC later
		buffer.position(CRC_SIZE);

		// First section --------------------------------------------------------
		//  Generate arbitrary text to obscure the password during the encoding phase.
		//----------------------------------------------------------
		
		// Generate a padded field to move the mask adjustment value away from a known offset.
		randomGenerator.nextBytes(padding);
		buffer.put(padding);

		// Store the mask adjustment value, inverted to mask value from static code.
		buffer.put((byte) ~securePasswordFile.maskAdjustment);

		// Store the length of the password, inverted to mask value from static code.
		buffer.put((byte) ~securePasswordFile.password.length);

		// Second section -------------------------------------------------------
		//  Generate arbitrary text to obscure the password during the
		// encoding phase.
		//----------------------------------------------------------
		
		// Generate a padded field to move the password away from the
		// masked length.
		randomGenerator.nextBytes(padding);
		buffer.put(padding);

		// Store the masked password in byte array order reversed via a dup method to prevent any unwanted mutation of instance data.
		buffer.put(reverse(securePasswordFile.password));
		
		//Generate the last padding prior to calculating the CRC value.
		randomGenerator.nextBytes(padding);
		buffer.put(padding);
		
		// Calculate the CRC value to ensure the file hasn't been tampered with.
		final CRC32 crc = new CRC32();
		final int fileLength = buffer.position();
		crc.update(buffer.array(), CRC_SIZE, fileLength - CRC_SIZE);
		
		//backin-up in the ByteBuffer to add the CRC base value.
		buffer.putLong(0, crc.getValue());

		final OutputStream os = new FileOutputStream(passwordFileName);
		try {
			os.write(buffer.array(), 0, fileLength);
			securePasswordFile.fileName = new FileResource(passwordFileName.getAbsolutePath());
		} finally {
			os.close();
		}
	}

	/**
	 * From the password file read the password from the file and reset in memory data, as application data.
	 * 
	 * @param passwordFileName
	 *            the file to load the password from.
	 * 
	 * @return a new secure password from the file.
	 * 
	 * @throws IOException
	 *             for any problems.
	 */
	public static SecurePasswordFile load(final FileResource passwordFileName) throws IOException 
	{
		final byte[] inBuffer = new byte[BUFFER_SIZE];
		final InputStream is = new BufferedInputStream(passwordFileName.open());
		int fileSize = 0;
		try {
			// Read in the file, handling bytes read.
			int bytesRead = 0;
			int bufferLength = inBuffer.length;
			
			while (bufferLength > 0 && (bytesRead = is.read(inBuffer, fileSize, bufferLength)) > 0) {
				fileSize += bytesRead;
				bufferLength -= bytesRead;
			}
		} finally {
			is.close();
		}

		// Extract the values
		final ByteBuffer buffer = ByteBuffer.wrap(inBuffer);

		//read and compare the CRC
		final long storedCRC = buffer.getLong();
		final CRC32 crc = new CRC32();
		crc.update(inBuffer, CRC_SIZE, fileSize - CRC_SIZE);
		final long calculatedCRC = crc.getValue();
		if (calculatedCRC != storedCRC)
		{
			throw new IOException(String.format("The password file '%s' has been tampered with.", passwordFileName.getResourceId()) );
		}
			
		final byte maskOffset = (byte) ~buffer.get(MASK_ADJUSTMENT_OFFSET);
		final int numBytes = ~buffer.get(PASSWORD_LENGTH_OFFSET) & 0xFF;
		final byte[] password = new byte[numBytes];
		
		buffer.position(PASSWORD_OFFSET);//backup in the ByteBuffer
		buffer.get(password, 0, numBytes);
		final SecurePasswordFile securePasswordFile = new SecurePasswordFile(maskOffset, reverse(password));
		securePasswordFile.fileName = passwordFileName;
		return securePasswordFile;
	}

	/**
	 * Calculates the text version of the password, decoding and reversing the original creation process.
	 * 
	 * @return Plain text version of the password, encoded using UTF-8
	 */
	public String getPassword() 
	{
		final byte[] passwordBytes = new byte[password.length];
		byte mask = MASK_BASIS;
		
		for (int ix = 0; ix < password.length; ix++) {
			passwordBytes[ix] = (byte) (password[ix] ^ mask);
			mask = (byte) (mask - maskAdjustment);
		}
		try 
		{
			return new String(passwordBytes, "UTF-8");
		} 
		catch (final UnsupportedEncodingException e) 
		{
			ExceptionLogger.log(e, getClass(), "getPassword");
			throw new IllegalArgumentException(e);
		}
	}

	// BEYOND THIS POINT -- A LOT OF GENERIC UTILITY DONE TO SUPPORT RUNTIME
	// USAGE TO CREATE AND READ PASSWORD FILES
	// -------------------------------------------------------------------------
	/**
	 * Overridden.
	 * @return hash code.
	 */
	@Override
	public int hashCode() 
	{
		return this.maskAdjustment + Arrays.hashCode(this.password);
	}

	/**
	 * Overridden.
	 * @return <code>true</code> if objects are equal.
	 */
	@Override
	public boolean equals(final Object other) 
	{
		if (other instanceof SecurePasswordFile) 
		{
			if (other == this) 
			{
				return true;
			}
			
			final SecurePasswordFile otherPwFile = (SecurePasswordFile) other;
			return this.maskAdjustment == otherPwFile.maskAdjustment && Arrays.equals(this.password, otherPwFile.password);
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * @return location of the file that was used to set and/or load information into this instance.
	 */
	public FileResource getFileName() 
	{
		return this.fileName;
	}

	/**
	 * @return class information only.
	 */
	@Override
	public String toString() 
	{
		return "PasswordFile [fileName=" + this.fileName + "]";
	}

	// Command line program to create password files and/or read back text
	// version of password.
	private final static int MODE_ARG_KEY = 0;
	private final static int MASK_ARG_KEY = 1;
	private final static int PASSWORD_ARG_KEY = 2;
	private final static int PASSWORD_FILENAME_ARG_KEY = 3;
	private final static int HELP_ARG_KEY = 4;

	/**
	 * Setup for printouts, main program; a new set per run, as the parser keeps the values in the arguments.
	 */
	private static CommandLineArgument[] createCommandLineArgSetup() { return new CommandLineArgument[]
	{ 	new CommandLineArgument("mode", MODE_ARG_KEY, "create"), 
		new CommandLineArgument("mask",MASK_ARG_KEY, "3"), 
		new CommandLineArgument("pw", PASSWORD_ARG_KEY, null), 
		new CommandLineArgument("fn", PASSWORD_FILENAME_ARG_KEY, null),
		new CommandLineArgument("h", HELP_ARG_KEY, null) 
	}; }

	private static final String MASK_ADJUSTMENT_ERROR_MSG_TEMPLATE = "The mask adjustment number '%s' must be a single numeric digit between 1 and 9 inclusive";

	/**
	 * Usage function.
	 */
	private static void printUsage(final String hostingClassName) 
	{
		ConsoleAppLogger.INFO.print("Usage: java " + hostingClassName);
		ConsoleAppLogger.INFO.print("\t\t-mode <create or read>, optional, defaults to create.");
		ConsoleAppLogger.INFO.print("\t\t-mask <n>, optional, defaults to 3, is the single digit numeric mask adjustment value.");
		ConsoleAppLogger.INFO.print("\t\t-pw <password>, No default value, required.");
		ConsoleAppLogger.INFO.print("\t\t-fn <password file name> no default, required.");
		ConsoleAppLogger.INFO.print("\t\t-h prints this screen");
	}

	/**
	 * Helper function to retrieve and check mask adjustment value.
	 *
	 * @param cmdLineParser passed from the main operation for retrieving parameters passed thru the command line.
	 * @return the mask adjustment value required
	 * @throws APException if the mask adjustment value is out of range.
	 */
	private static byte getAndVerifyMaskAdjustmentValue(final CommandLineParser cmdLineParser) throws APException 
	{

		final String maskValue = cmdLineParser.getCommandLineArgument(MASK_ARG_KEY).getValue();
		if (maskValue.length() > 1) 
		{
			throw new APException(String.format(MASK_ADJUSTMENT_ERROR_MSG_TEMPLATE, maskValue));
		}
		
		if (!Pattern.matches("[1-9]", maskValue)) 
		{
			throw new APException(String.format(MASK_ADJUSTMENT_ERROR_MSG_TEMPLATE, maskValue));
		}
		return Byte.valueOf(maskValue).byteValue();
	}

	/**
	 * Create a new password file.
	 * 
	 * @param cmdLineParser passed from the main operation for retrieving parameters passed thru the command line.
	 * @throws IOException if the file cannot be written
	 * @throws APException if the mask adjustment value is out of range.
	 */
	private static void createPasswordFile(final CommandLineParser cmdLineParser) throws IOException, APException 
	{
		final CommandLineArgument passwordFileNameArg = cmdLineParser.getCommandLineArgument(PASSWORD_FILENAME_ARG_KEY);
		final byte maskAdjustment = getAndVerifyMaskAdjustmentValue(cmdLineParser);
		final CommandLineArgument passwordArg = cmdLineParser.getCommandLineArgument(PASSWORD_ARG_KEY);

		final SecurePasswordFile securePasswordFile = create(maskAdjustment, passwordArg.getValue());
		
		final File passwordFileName = new File(passwordFileNameArg.getValue());
		if (!StringUtilities.isEmpty(passwordFileName.getParent())) 
		{
			FileDirectory.buildDirectory(new File(passwordFileName.getParent()), 2);
		}
		
		SecurePasswordFile.save(securePasswordFile, passwordFileName);
		ConsoleAppLogger.INFO.print(String.format("Saved password to %s", securePasswordFile.fileName));
	}

	/**
	 * Read password from password file and print to screen.
	 * 
	 * @param cmdLineParser passed from the main operation for retrieving parameters passed thru the command line.
	 * @throws IOException if the file cannot be read.
	 * @throws APException if the mask adjustment value is out of range.
	 */
	private static void readPasswordFile(final CommandLineParser cmdLineParser) throws IOException, APException 
	{
		final CommandLineArgument passwordFileNameArg = cmdLineParser.getCommandLineArgument(PASSWORD_FILENAME_ARG_KEY);
		final FileResource passwordFileName = new FileResource(passwordFileNameArg.getValue());
		final SecurePasswordFile pwFile = load(passwordFileName);
		
		ConsoleAppLogger.INFO.print(String.format("Password stored in '%s' reads: '%s'", pwFile.fileName, pwFile.getPassword()));
	}

	/**
	 * Main program, used to create/read passwords for near-simple security if the OS cannot provide anything better.
	 * <p>
	 * Any errors and/or calls to print out help screen force exit of the program before creating or reading password file.
	 * </p>
	 * 
	 * @param args
	 *            command line arguments.
	 */
	public static void main(final String[] args) 
	{
		try 
		{
			final CommandLineParser cmdLineParser = new CommandLineParser(createCommandLineArgSetup());
			cmdLineParser.parse(args);

			final CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument(HELP_ARG_KEY);
			if (helpArg.isPresent()) 
			{
				printUsage(SecurePasswordFile.class.getName());
				return;
			}

			final CommandLineArgument passwordFileNameArg = cmdLineParser.getCommandLineArgument(PASSWORD_FILENAME_ARG_KEY);
			if (passwordFileNameArg.getValue() == null) 
			{
				throw new APException("Required password file name argument not present.");
			}

			final CommandLineArgument passwordArg = cmdLineParser.getCommandLineArgument(PASSWORD_ARG_KEY);
			if (passwordArg.getValue() == null) 
			{
				throw new APException("Required password argument not present.");
			}

			// Create a new password file, using supplied command line
			// arguments.
			final String mode = cmdLineParser.getCommandLineArgument(MODE_ARG_KEY).getValue();

			if ("create".equals(mode)) 
			{
				createPasswordFile(cmdLineParser);
			} 
			else if ("read".equals(mode)) 
			{
				final String suppliedPassword = passwordArg.getValue();
				
				final byte[] suppliedPasswordBuffer = suppliedPassword.getBytes("UTF-8");
				if (Arrays.equals(PASSWORD_REQUIRED_TO_READ_PASSWORD_FILE, suppliedPasswordBuffer)) 
				{
					readPasswordFile(cmdLineParser);
				} 
				else 
				{
					ConsoleAppLogger.INFO.print("Password supplied to read password file was incorrect.");
				}
			}
		} 
		catch (final Exception exception) 
		{
			ConsoleAppLogger.ERROR.print(exception);
			printUsage(SecurePasswordFile.class.getName());
		}
	}

}
