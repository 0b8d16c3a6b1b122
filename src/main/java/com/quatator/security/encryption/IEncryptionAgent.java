package com.quatator.security.encryption;

import com.quatator.resource.FileResource;

import java.security.Key;

/**
 * Common encryption support interface.
 */
public interface IEncryptionAgent 
{
	/**
	 * Type of encryption algorithms permitted.
	 */
	enum EncryptionType 
	{
		Blowfish,
		DESede,
		AES
	}

	/**
	 * Type of encoding approved.
	 */
	enum EncodingType 
	{
		BASE64,
		HEX
	}
	
	/**
	 * Allows agent to change encryption type, optional.
	 *
	 * @param encryptionType Type of encryption algorithm
	 */
	void setEncryptionType(final EncryptionType encryptionType);
	
	/**
	 * Return the current encryption type in use.
	 * 
	 * @return the encryption type
	 */
	EncryptionType getEncryptionType();
	
	/**
	 * Set the key for future operations using a _keystore_ file.
	 * 
	 * @param keyStoreResource resource that refers to a keystore
	 * 
	 * @exception com.quatator.security.exception.SecurityException for any problems handling the keystore and/or key.
	 */
	void setKey(final FileResource keyStoreResource) throws com.quatator.security.exception.SecurityException;
	
	/**
	 * Set the key for future operations using a _keystore_ file.
	 * 
	 * @param keyStoreResource resource that refers to a keystore
	 * @param passwordFile the file that contains the stored password to the keystore
	 * 
	 * @exception com.quatator.security.exception.SecurityException for any problems handling the keystore and/or key.
	 */
	void setKey(final FileResource keyStoreResource, final SecurePasswordFile passwordFile) throws com.quatator.security.exception.SecurityException;
	
	/**
	 * Overloaded, set the key for future operations.
	 *
	 * @param key Java API compliant key
	 */
	void setKey(final Key key);
	
	/**
	 * Create a key from a string, this is typically a symmetric key 
	 * 
	 * @param secretKey the string to used to create the key
	 * 
	 * @return The key.
	 * 
	 * @exception com.quatator.security.exception.SecurityException for any problems handling the key creation.
	 */
	Key createKey(final String secretKey) throws com.quatator.security.exception.SecurityException;

	/**
	 * Encrypt data and encode to HEX or BASE64.
	 * <p>
	 * The IV is used to initialize the encryption, using the same cleartext and IV, the result
	 * should be the same, however using cipher block chaining (CBC), that is using a previous block of encrypted data
	 * to encrypt a new block of data, is more secure then electronic codebook (ECB) where the encryption simply uses the key
	 * to encrypt the clear text to ciphered text.  Regardless of the mode of encryption, each block of encrypted data will
	 * be unique using the same key.
	 * </p>
	 * @param clearText The sensitive data
	 * @param initializationVector (IV) typically 64 bits in length and the value should be unique for each chunk of data cryptographically.
	 * If this argument is null or empty, then implementations should supply a default initialization vector.
	 * @param encodingType Indicates how to conform the encrypted data (string)
     *
	 * @return the encrypted string
	 * @throws SecurityException for any encryption issues.
	 */
	String encrypt(final String clearText, final String initializationVector, final EncodingType encodingType) throws com.quatator.security.exception.SecurityException;

	/**
	 * Encrypt binary data.
	 *
	 * @param clearData binary data to encrypt
	 * @return encrypted binary data
	 * @throws SecurityException for any encryption issues.
	 */
	byte[] encrypt(final byte[] clearData) throws com.quatator.security.exception.SecurityException;

	/**
	 * Decrypt string.
	 * @param encryptedString string to decrypt
	 * @param encodingType remove canonical encryption to obtain binary encrypted data
	 * @return decrypted string
	 * @throws SecurityException for any decryption issues.
	 */
	String decrypt(final String encryptedString, final EncodingType encodingType) throws com.quatator.security.exception.SecurityException;

	/**
	 * Decrypt binary data.
	 * @param encryptedData encrypted binary data
	 * @return decrypted data
	 * @throws SecurityException for any decryption issues.
	 */
	byte[] decrypt(final byte[] encryptedData) throws com.quatator.security.exception.SecurityException;
}
