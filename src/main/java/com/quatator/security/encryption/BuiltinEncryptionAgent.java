package com.quatator.security.encryption;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.resource.FileResource;
import com.quatator.utils.AppProperties;
import com.quatator.utils.CommandLineArgument;
import com.quatator.utils.CommandLineParser;
import com.quatator.utils.FileDirectory;
import com.quatator.utils.text.CharacterEncoding;
import com.quatator.utils.text.Encoder;
import com.quatator.utils.text.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides for encrypting and decrypting values based on a key and a key store. This is accomplished
 * through the management of a key store and encryption key.
 */
public final class BuiltinEncryptionAgent implements IEncryptionAgent {

	/**
	 * Constant defining a string used to delimit the salt value and the data to be encrypted.
     * @see IEncryptionAgent
	 */
	private static final String SALT_DELIMITER = new String("[salt].");

	/**
     * Constant defining the fixed salt uses to produce ciphertext.  This value is on top of the primary
     * salt value which acts as the 'seed'.
     */
	private static final byte[] FIXED_SALT_BYTES = { (byte)'P', (byte)'L', (byte)'A',
		(byte)'C', (byte)'E', (byte)'H', (byte)'L', (byte)'D' };

    private static final String FIXED_SALT = new String(FIXED_SALT_BYTES, CharacterEncoding.get().getCharset());

	/**
     * The name of the file of the built-in key store.
	 */
	public static final String DEFAULT_KEYSTORE_FILENAME = "(asResource)keystore/acsi.key";

    /**
     * The name of the file of the built-in password file of the key store. This password file is used to secure
     * the key store which in turn is used in the encryption/decryption process.
	 */
	private static final String DEFAULT_PASSWORD_FILENAME = "(asResource)keystore/acsi-info.bin";

    private static final SecurePasswordFile DEFAULT_PASSWORD_FILE = loadDefaultPasswordFile();

	private static final String KEY_ALIAS_NAME = "acsi_encryption_key";

    private static final String INIT_VECTOR_ALIAS_NAME = "acsi_init_vector";

    /**
     * By default encode the key to a 24-byte length for Triple-DES uses.
     */
    private static final int DEFAULT_DESEDE_KEY_SIZE = 24;

    private static final int DEFAULT_AES_KEY_SIZE = 16;

    private static SecurePasswordFile loadDefaultPasswordFile() {

        try {
            AppProperties props = AppProperties.getAppProperties();
            FileResource passwordFileResource = new FileResource(
                props.getStringProperty("security.keystore_password_filename", DEFAULT_PASSWORD_FILENAME));

            if (!passwordFileResource.isAvailable()) {
                return null;
            }

            return SecurePasswordFile.load(passwordFileResource);
        }
        catch (IOException ioException) {
            throw new SecurityException(ioException);
        }
    }

    public void setKey(FileResource keyStoreFile) throws com.quatator.security.exception.SecurityException {
        setKey(keyStoreFile, DEFAULT_PASSWORD_FILE);
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setKey(FileResource keyStoreFile, SecurePasswordFile securePasswordFile)
        throws com.quatator.security.exception.SecurityException {
        setKey(establishKey(keyStoreFile, securePasswordFile, KEY_ALIAS_NAME));
        setInitializationVector(establishKey(keyStoreFile, securePasswordFile, INIT_VECTOR_ALIAS_NAME));
    }

    public Key createKey(final String keyValue) throws com.quatator.security.exception.SecurityException {
        if (keyValue == null) {
            try {

                KeyGenerator keyGen = KeyGenerator.getInstance(getEncryptionType().name());
                return keyGen.generateKey();
            } catch (NoSuchAlgorithmException nsaEx) {
                throw new com.quatator.security.exception.SecurityException(nsaEx);
            }
        } else {

            String algorithm = encryptionType.name();
            int keySize = keyValue.length();
            if (encryptionType.equals(IEncryptionAgent.EncryptionType.DESede)) {
                keySize = DEFAULT_DESEDE_KEY_SIZE;
            } else if (encryptionType.equals(IEncryptionAgent.EncryptionType.AES)) {
                keySize = DEFAULT_AES_KEY_SIZE;
            }

            // Pad or truncate the key value to a byte array
            // of the length the algorithm requires
            byte[] compliantKey = new byte[keySize];
            for (int ix = 0; ix < keyValue.length() && ix < compliantKey.length; ix++) {
                compliantKey[ix] = (byte)keyValue.charAt(ix);
            }
            return new SecretKeySpec(compliantKey, algorithm);
        }
    }

    public IEncryptionAgent.EncryptionType getEncryptionType() {
        return this.encryptionType;
    }

    public void setEncryptionType(IEncryptionAgent.EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
        this.cipherTransformation = AppProperties.getAppProperties()
            .getStringProperty(
                getCipherTransformationPropertyLookup(this.encryptionType), getEncryptionType().name());
    }

    private static String getCipherTransformationPropertyLookup(IEncryptionAgent.EncryptionType encryptionType) {
        // Example: "security.DESede.cipher_transformation"
        return String.format("security.%s.cipher_transformation", encryptionType.name());
    }

    private Key establishKey(FileResource keyStoreFile, SecurePasswordFile securePasswordFile, String aliasName)
        throws com.quatator.security.exception.SecurityException {
        return readKey(keyStoreFile, securePasswordFile, true, aliasName);
    }

    private static Key readKey(
        FileResource keyStoreFile, SecurePasswordFile securePasswordFile,
        boolean throwExceptionIfKeyStoreFileMissing, String aliasName)
        throws com.quatator.security.exception.SecurityException {
        // Retrieve from securePasswordFile if supplied
        // Otherwise, use empty string
        return readKey(keyStoreFile, (securePasswordFile != null ? securePasswordFile.getPassword() : ""),
            throwExceptionIfKeyStoreFileMissing, aliasName);
    }

    private static Key readKey(FileResource keyStoreFile, String password,
        boolean throwExceptionIfKeyStoreFileMissing, String aliasName)
        throws com.quatator.security.exception.SecurityException {

        if (!keyStoreFile.isAvailable()) {
            if (throwExceptionIfKeyStoreFileMissing) {
                throw new com.quatator.security.exception.SecurityException(
                    "Key store file not found at: " + keyStoreFile.getResourceId());
            } else {
                return null;
            }
        }
        KeyStoreHandler ksh = new KeyStoreHandler(password.toCharArray(), keyStoreFile);
        return ksh.getKey(aliasName, password.toCharArray());
    }

    private Cipher establishCipher(int mode)
        throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        if (initializationVector != null) {
            // The stored vector is padded like a key (24 bytes for DESede); the cipher takes one block,
            // zero-filled when the stored vector is shorter.
            cipher.init(mode, key, new IvParameterSpec(Arrays.copyOf(initializationVector, cipher.getBlockSize())));
        } else {
            cipher.init(mode, key);
        }
        return cipher;
    }

    private String salt(String value, String saltSeedValue) {

        String calcSaltSeedValue = saltSeedValue;
        if (StringUtilities.isEmpty(calcSaltSeedValue)) {
            return value;
        } else if (calcSaltSeedValue.length() > 16) {
            calcSaltSeedValue = calcSaltSeedValue.substring(0, 16);
        }
        return calcSaltSeedValue + FIXED_SALT + SALT_DELIMITER + value;
    }

    private String unsalt(String value) {
        String unsaltedValue = value;
        int saltDelimiter = unsaltedValue.indexOf(SALT_DELIMITER);
        if (saltDelimiter > -1) {
            unsaltedValue = unsaltedValue.substring(saltDelimiter + SALT_DELIMITER.length());
        }
        return unsaltedValue;
    }

    public String encrypt(String value, String salt, IEncryptionAgent.EncodingType encodingType)
        throws com.quatator.security.exception.SecurityException {
        // Add salt and encrypt
        String saltedValue = salt(value, salt);
        byte[] encrypted = encrypt(saltedValue.getBytes(CharacterEncoding.get().getCharset()));
        // Produce a string representation of the encrypted data
        return Encoder.get(encodingType).encode(encrypted);
    }

    public byte[] encrypt(byte[] bytes) throws com.quatator.security.exception.SecurityException {
        try {
            Cipher cipher = establishCipher(Cipher.ENCRYPT_MODE);
            return cipher.doFinal(bytes);
        } catch (Exception exception) {
            throw new com.quatator.security.exception.SecurityException(exception);
        }
    }

    public String decrypt(String value, IEncryptionAgent.EncodingType encodingType)
        throws com.quatator.security.exception.SecurityException {
        // Convert encoded string to byte representation
        byte[] encryptedByteArray = Encoder.get(encodingType).decode(value);
        // Decrypt the byte representation
        byte[] decrypted = decrypt(encryptedByteArray);
        // Produce a string representation of the decrypted data
        String unencryptedString = new String(decrypted, CharacterEncoding.get().getCharset());

        // Strip the salt prefix
        return unsalt(unencryptedString);
    }

    public byte[] decrypt(byte[] bytes)
        throws com.quatator.security.exception.SecurityException {
        try {
            Cipher cipher = establishCipher(Cipher.DECRYPT_MODE);
            return cipher.doFinal(bytes);
        } catch (Exception exception) {
            throw new com.quatator.security.exception.SecurityException(exception);
        }
    }

    private void setInitializationVector(Key initVector) {
        if (initVector != null) {
           this.initializationVector = initVector.getEncoded();
        }
    }

    private void createKeyAndKeyStore(String keystoreFileName, String keyValue, String password, String initVector)
        throws com.quatator.security.exception.SecurityException {

        Key createdKey = this.createKey(keyValue);
        KeyStoreHandler ksh = new KeyStoreHandler(password.toCharArray());
        ksh.setKey(KEY_ALIAS_NAME, createdKey, password.toCharArray());
        if (!StringUtilities.isEmpty(initVector)) {
            Key initVectorKey = this.createKey(initVector);
            ksh.setKey(INIT_VECTOR_ALIAS_NAME, initVectorKey, password.toCharArray());
        }

        // A class-path id such as the default is written under the working directory, where a
        // class path of "." finds it.
        String fileName = new FileResource(keystoreFileName).getResourceId();
        FileDirectory.buildDirectory(new File(fileName), 1);
        ksh.create(fileName);
    }

    /**
     * The encryption key.
     */
    private Key key;

    /**
     * The type of encryption the key is to be used with.
     */
    private IEncryptionAgent.EncryptionType encryptionType;

    /**
     * The cipher transformation the agent will be using.
     */
    private String cipherTransformation;

    /**
     * The initialization vector for an initialization vector based
     * cipher.
     */
    private byte[] initializationVector;

    // Command line argument keys
    private static final int MODE_ARG_KEY = 0;
    private static final int SALT_ARG_KEY = 1;
    private static final int VALUE_ARG_KEY = 2;
    private static final int KEYSTORE_ARG_KEY = 3;
    private static final int HELP_ARG_KEY = 4;
    private static final int ENCRYTION_TYPE_ARG_KEY = 5;
    private static final int TERSE_OUTPUT_TYPE_ARG_KEY = 6;
    private static final int PASSWORD_ARG_KEY = 7;
    private static final int CIPHER_TRANSFORMATION_ARG_KEY = 8;
    private static final int INIT_VECTOR_ARG_KEY = 9;

    /**
     * A new set per run: the parser keeps the values in the arguments, so a shared set would carry
     * one run's switches into the next.
     */
    private static CommandLineArgument[] createCommandLineArgSetup() { return new CommandLineArgument[] {
        new CommandLineArgument("mode", MODE_ARG_KEY, "encrypt"),
        new CommandLineArgument("salt", SALT_ARG_KEY, null),
        new CommandLineArgument("value", VALUE_ARG_KEY, null),
        new CommandLineArgument("initvector", INIT_VECTOR_ARG_KEY, null),
        new CommandLineArgument("terse", TERSE_OUTPUT_TYPE_ARG_KEY, Boolean.FALSE.toString()),
        new CommandLineArgument("keystore", KEYSTORE_ARG_KEY, DEFAULT_KEYSTORE_FILENAME),
        new CommandLineArgument("encryption_type", ENCRYTION_TYPE_ARG_KEY, EncryptionType.Blowfish.name()),
        new CommandLineArgument("cipher_transformation", CIPHER_TRANSFORMATION_ARG_KEY, null),
        new CommandLineArgument("password", PASSWORD_ARG_KEY, null),
        new CommandLineArgument("h", HELP_ARG_KEY, null)
    }; }

    private static void printUsage(String hostingClassName){
        // ---- Print the command line argument syntax
        ConsoleAppLogger.INFO.print("Usage: java " + hostingClassName);
        ConsoleAppLogger.INFO.print("\t\t-mode [decrypt] or [encrypt] or [create] or [read], encrypt is the default if not supplied, use [create] to create key store for application instance, use [read] to extract the key value from the key store.");
        ConsoleAppLogger.INFO.print("\t\t-keystore < file name of key store file>, default is: " + BuiltinEncryptionAgent.DEFAULT_KEYSTORE_FILENAME);
        ConsoleAppLogger.INFO.print("\t\t-salt <salt value> no default, must be used for encrypt mode");
        ConsoleAppLogger.INFO.print("\t\t-value <value to encrypt or decrypt> no default, when in create mode this is the user supplied encryption key value that will be stored in the key store file");
        ConsoleAppLogger.INFO.print("\t\t-initvector <initialization vector> no default, when in create mode this is the initialization vector that will be stored in the key store file. Not applicable to modes other than create.");
        ConsoleAppLogger.INFO.print("\t\t-encryption_type <encryption algorithm>, default is " + EncryptionType.Blowfish.name());
        ConsoleAppLogger.INFO.print("\t\t-cipher_transformation <cipher transformation>, optional, defaults to the algorithm of choice with the default mode and padding arguments implemented by the cipher provider");
        ConsoleAppLogger.INFO.print("\t\t-terse <true or false>, default is false, only applies to modes of encrypt and decrypt");
        ConsoleAppLogger.INFO.print("\t\t-password <password value>, default supplied if not entered, applies to all modes");
        ConsoleAppLogger.INFO.print("\t\t-h prints this screen");
    }

    private static void printKey(String aliasName, Key secretKey) {
        ConsoleAppLogger.INFO.print(String.format("Secret key '%s' entry alias name '%s'", secretKey.toString(), aliasName));
        ConsoleAppLogger.INFO.print("Key algorithm: " + secretKey.getAlgorithm());
        ConsoleAppLogger.INFO.print("Key format: " + secretKey.getFormat());
        byte[] keyBytes = secretKey.getEncoded();
        ConsoleAppLogger.INFO.print("Key encoded bytes: ", false);
        // Print the key bytes as hex and verify the round trip
        Encoder encoder = Encoder.get(EncodingType.HEX);
        String hexEncodedBytes = encoder.encode(keyBytes);
        ConsoleAppLogger.INFO.print(hexEncodedBytes, false);

        byte[] keyBytesCopy = encoder.decode(hexEncodedBytes);
        if (keyBytesCopy.length != keyBytes.length) {
            ConsoleAppLogger.ERROR.print("Failure in hexidecimal conversion");
        } else {
            for (int ix = 0; ix < keyBytes.length; ix++) {
                if (keyBytes[ix] != keyBytesCopy[ix]) {
                    ConsoleAppLogger.ERROR.print(
                        "Failure between original encoding value and encoded/decoded value.");
                }
            }
        }

        ConsoleAppLogger.INFO.print();
        // Key as string
        String keyAsString = new String(keyBytes, CharacterEncoding.get().getCharset());
        ConsoleAppLogger.INFO.print("Key as string: " + keyAsString);
    }

    public static void processCommandLineArgs(String[] args, String hostingClassName) {
        // ---- determine the running mode and perform the requested function
        try {
            CommandLineParser cmdLineParser = new CommandLineParser(createCommandLineArgSetup());
            cmdLineParser.parse(args);
            // ---- Any use of the help argument causes the usage to be printed
            CommandLineArgument helpArg = cmdLineParser.getCommandLineArgument(HELP_ARG_KEY);
            if (helpArg.isPresent()) {
                printUsage(hostingClassName);
                return;
            }
            // Step 1: Determine output mode in advance (terse or verbose)
            String terseMode = cmdLineParser.getCommandLineArgument(TERSE_OUTPUT_TYPE_ARG_KEY).getValue();
            boolean verbose = !Boolean.parseBoolean(terseMode);
            // Step 2: Extract arguments for encryption/decryption, even though not
            // relevant in all modes, we extract here
            String valueToProcess = cmdLineParser.getCommandLineArgument(VALUE_ARG_KEY).getValue();
            String initVector = cmdLineParser.getCommandLineArgument(INIT_VECTOR_ARG_KEY).getValue();
            String salt = cmdLineParser.getCommandLineArgument(SALT_ARG_KEY).getValue();
            String processedValue = null;
            String mode = cmdLineParser.getCommandLineArgument(MODE_ARG_KEY).getValue();
            String keystoreFileName = cmdLineParser.getCommandLineArgument(KEYSTORE_ARG_KEY).getValue();
            String password=  cmdLineParser.getCommandLineArgument(PASSWORD_ARG_KEY).getValue();
            // We need a password, either entered by user or loaded from the default password file
            if (StringUtilities.isEmpty(password)) {

                if (DEFAULT_PASSWORD_FILE == null) {
                    // Cannot proceed without a password, default or otherwise
                    printUsage(hostingClassName);
                    ConsoleAppLogger.INFO.print("Cannot proceed without a password!");
                    return;
                } else {
                    password = DEFAULT_PASSWORD_FILE.getPassword();
                }
            }

            IEncryptionAgent.EncryptionType encryptionType = IEncryptionAgent.EncryptionType.valueOf(
                cmdLineParser.getCommandLineArgument(ENCRYTION_TYPE_ARG_KEY).getValue());
            String cipherTransformation =
                cmdLineParser.getCommandLineArgument(CIPHER_TRANSFORMATION_ARG_KEY).getValue();
            if (!StringUtilities.isEmpty(cipherTransformation)) {
                AppProperties.getAppProperties()
                    .setProperty(getCipherTransformationPropertyLookup(encryptionType), cipherTransformation,
                        false);
            }

            EncryptionAgentFactory factory = new EncryptionAgentFactory(encryptionType);
            BuiltinEncryptionAgent agent = (BuiltinEncryptionAgent)factory.create();

            if ("create".equals(mode)) {
                agent.createKeyAndKeyStore(keystoreFileName, valueToProcess, password, initVector);
                ConsoleAppLogger.INFO.print("ACSI key store file created: " + keystoreFileName);
                return;
            }

            if (verbose) {
                ConsoleAppLogger.INFO.print("Reading key store file: " + keystoreFileName);
            }
            FileResource keystoreFile = new FileResource(keystoreFileName);
            Key secretKey = readKey(keystoreFile, password, false, KEY_ALIAS_NAME);
            Key initVectorKey = readKey(keystoreFile, password, false, INIT_VECTOR_ALIAS_NAME);

            if (secretKey == null) {
                ConsoleAppLogger.ERROR.print(
                    "Create mode is only mode available since key store could not be read.");
                return;
            }

            agent.setKey(secretKey);
            agent.setInitializationVector(initVectorKey);

            if ("encrypt".equals(mode)) {
                if (valueToProcess == null || valueToProcess.length() == 0) {
                    ConsoleAppLogger.ERROR.print("Missing required -value argument");
                    printUsage(hostingClassName);
                } else {
                    processedValue = agent.encrypt(valueToProcess, salt, IEncryptionAgent.EncodingType.BASE64);
                    if (verbose) {
                        ConsoleAppLogger.INFO.print(
                            valueToProcess + " encrypted is: " + processedValue + "\t(salt value = " +
                                salt + ")");
                    } else {
                        // Only print encoded value to system output
                        ConsoleAppLogger.INFO.print(processedValue);
                    }
                }
            } else if ("decrypt".equals(mode)) {
                if (valueToProcess == null || valueToProcess.length() == 0) {
                    ConsoleAppLogger.ERROR.print("Missing required -value argument");
                    printUsage(hostingClassName);
                } else {
                    processedValue = agent.decrypt(valueToProcess, IEncryptionAgent.EncodingType.BASE64);
                    if (verbose) {
                        ConsoleAppLogger.INFO.print(valueToProcess + " decrypted is: " + processedValue);
                    } else {
                        // Only print decoded value to system output
                        ConsoleAppLogger.INFO.print(processedValue);
                    }
                }
            } else if ("read".equals(mode)) {
                // Print key
                printKey(KEY_ALIAS_NAME, secretKey);
                if (initVectorKey != null) {
                    printKey(INIT_VECTOR_ALIAS_NAME, initVectorKey);
                }
            } else {
                ConsoleAppLogger.ERROR.print("Unrecognized -mode argument");
                printUsage(hostingClassName);
            }
        } catch (Exception ex) {
            ConsoleAppLogger.ERROR.print(ex);
            printUsage(hostingClassName);
        }
    }

    /**
     * Command line entry point.
     * <p>
     * Create a key and key store:
     * java BuiltinEncryptionAgent -mode create -value encryptionKey -keystore filename
     * </p>
     * <p>
     * Encrypt or decrypt a value using a key store ("encrypt" is the default mode):
     * java BuiltinEncryptionAgent -mode encrypt -value valueToEncrypt -salt saltValue -keystore filename
     * java BuiltinEncryptionAgent -mode decrypt -value encryptedValue -keystore filename
     * </p>
     * Run with -h for a description of all command line arguments.
     *
     * @param args See argument descriptions above.
     */
    public static void main(String[] args) {
        processCommandLineArgs(args, BuiltinEncryptionAgent.class.getName());
    }

}
