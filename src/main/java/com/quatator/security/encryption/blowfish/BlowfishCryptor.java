package com.quatator.security.encryption.blowfish;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.resource.FileResource;
import com.quatator.security.encryption.EncryptionAgentFactory;
import com.quatator.security.encryption.IEncryptionAgent;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

/**
 * The BlowfishCryptor provides basic encryption using Blowfish.
 * 
 * @deprecated
 * 
 * This class is deprecated.
 * 
 */
@Deprecated
public final class BlowfishCryptor {

    /**
     * Built once when the class loads. A failure here surfaces as an ExceptionInInitializerError
     * and leaves the class unusable for the life of its class loader.
     */
    private final static IEncryptionAgent DEFAULT_ENCRYPTION_AGENT = createEncryptionAgent(

         /*Check the application.properties for the file to load;*/
        AppProperties.getAppProperties().getStringProperty("security.blowfish_keystore_filename", null),
        AppProperties.getAppProperties().getStringProperty("blowfish_key", "BLOWFISH_KEY_PLACEHOLDER"));

    private BlowfishCryptor() {

    }

    /**
     * A keystore file takes precedence over a key value. When both are null, the agent is returned
     * with no key set.
     */
    private static IEncryptionAgent createEncryptionAgent(String keyStoreFile, String keyValue) {
        try {
            EncryptionAgentFactory factory = new EncryptionAgentFactory(IEncryptionAgent.EncryptionType.Blowfish);
            IEncryptionAgent agent = factory.create();
            if (keyStoreFile != null) {
                agent.setKey(new FileResource(keyStoreFile));
            }
            else if (keyValue != null) {
                agent.setKey(agent.createKey(keyValue));
            }
            return agent;
        }
        catch (APException apEx) {
            // Callers of the static methods get an unchecked exception instead of APException.
            throw new IllegalStateException(apEx);
        }
    }

    /**
     * Decrypt a string using the default password.
     * 
     * @param inStr
     * @return decrypted string
     */
    public static String decrypt(String inStr) {
        try {
            // The input is expected as Base64 text, the same encoding that encrypt produces.
            return DEFAULT_ENCRYPTION_AGENT.decrypt(inStr, IEncryptionAgent.EncodingType.BASE64);
        }
        catch (com.quatator.security.exception.SecurityException exception) {
            
            throw  new IllegalStateException(exception);
        }
    }

    /**
     * Encrypt string using the default password.
     * 
     * @param inStr
     * @return encrypted inStr
     */
    public static String encrypt(String inStr){
        try {
            return DEFAULT_ENCRYPTION_AGENT.encrypt(inStr, null, IEncryptionAgent.EncodingType.BASE64);
        }
        catch (com.quatator.security.exception.SecurityException exception) {
            
            throw  new IllegalStateException(exception);
        }
    }

    /**
     * Decrypt a string using a custom password.
     * 
     * @param inStr The string to decrypt
     * @param key the password to use when decrypting inStr
     * @return A String which represents the decrypted string
     */
    public static String decrypt(String inStr, String key){

        // Builds a new agent on every call, so a custom key never touches the shared default
        // agent.
        IEncryptionAgent agent = createEncryptionAgent(null, key);
        try {

            return agent.decrypt(inStr, IEncryptionAgent.EncodingType.BASE64);

        }
        catch (com.quatator.security.exception.SecurityException exception) {
            
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Encrypt string using a custom password.
     * 
     * @param inStr The cleartext password
     * @param key Key to use to encrypt inStr
     * @return a Blowfish encrypted version of inStr
     */
    public static String encrypt(String inStr, String key) {

        // Encrypting and decrypting with a custom key each build their own agent from the same key
        // text, so both sides must pass identical keys.
        IEncryptionAgent agent = createEncryptionAgent(null, key);
        try {

            return agent.encrypt(inStr, null, IEncryptionAgent.EncodingType.BASE64);

        }
        catch (com.quatator.security.exception.SecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Test for encrypting and decrypting string in console.
     * 
     * @param args
     */
    @SuppressWarnings("boxing")
    public static void main(String[] args) {
        try {
            /*accepts one or two args. First arg must be a String to encrypt. If second arg is supplied
             *as a string, it will be used as a key, otherwise, the default encryption key from
             *application.properties will be used.*/
            String encryptedVersion = null;
            String decryptedVersion = null;

            // The first argument is required. With no arguments, args[0] throws, and the catch
            // below logs it.
            if (args.length > 1) {
                encryptedVersion = encrypt(args[0], args[1]);
                decryptedVersion = decrypt(encryptedVersion, args[1]);
            }
            else {
                encryptedVersion = encrypt(args[0]);
                decryptedVersion = decrypt(encryptedVersion);
            }
            ConsoleAppLogger.INFO.print("Encrypted version: '" + encryptedVersion + "'");

            ConsoleAppLogger.INFO.print("Decrypted version: '" + decryptedVersion + "'");
        }
        catch (Exception exception) {
            ConsoleAppLogger.ERROR.print(exception);
        }
    }
}
