package com.quatator.security.encryption;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.util.logging.Logger;

/**
 * User friendly wrapper of common approved encryption functions.
 */
public final class EncryptionHelper 
{
	private static final Logger LOGGER = LoggingManager.getLogger(EncryptionHelper.class.getPackage().getName());
	private static final EncryptionHelper SINGLETON = createDefaultEncryptionHelper();
	private final IEncryptionAgent encryptionAgent;

	/**
	 * Return the singleton object.
	 * 
	 * @return singleton object
	 */
	public static EncryptionHelper get()
	{
		return SINGLETON;
	}

	/**
	 * Constructor.
	 * 
	 * @param encryptionAgent the encryption agent to wrap
	 */
	private EncryptionHelper(final IEncryptionAgent encryptionAgent)
	{
		super();
		this.encryptionAgent = encryptionAgent;
	}

	/**
	 * Use properties and the default mechanism to create this singleton EncryptionHelper.
	 * 
	 * @return an initialized EncryptionHelper instance
	 */
	private static EncryptionHelper createDefaultEncryptionHelper()
	{
		final String encryptionType = AppProperties.getAppProperties().getStringProperty(String.format("%s.default_encryption_type", EncryptionHelper.class.getName()),
				IEncryptionAgent.EncryptionType.Blowfish.name());
		return createEncryptionHelper(IEncryptionAgent.EncryptionType.valueOf(encryptionType));
	}

	/**
	 * Create specialized instance of EncryptionHelper by family of algorithm
	 * 
	 * @param encryptionType An valid encryption type found in IEncryptionAgent.EncryptionType enumeration
	 * 
	 * @return Initialized specialized EncryptionHelper
	 */
	public static EncryptionHelper createEncryptionHelper(final IEncryptionAgent.EncryptionType encryptionType)
	{
		try
		{
			final EncryptionAgentFactory factory = new EncryptionAgentFactory(String.format("%s.encryption_agent_classname", EncryptionHelper.class.getName()), encryptionType);
			final IEncryptionAgent encryptionAgent = factory.create();
			final AppProperties props = AppProperties.getAppProperties();
			
			//force utilize of keystore over inferior application properties
			final String keyStoreResource = props.getStringProperty(String.format("%s.%s.keystore_filename", EncryptionHelper.class.getName(),encryptionType.name()), null);
			final String secretKey = props.getStringProperty(String.format("%s.secret_key", EncryptionHelper.class.getName()), null);
			
			if (!StringUtilities.isEmpty(keyStoreResource))
			{
				//Utilize the keystore resource to set the key
				encryptionAgent.setKey(new FileResource(keyStoreResource));
				LOGGER.info(String.format("Using approved keystore %s for initializing secret key into encryption agent", keyStoreResource));
			}
			else if (!StringUtilities.isEmpty(secretKey))
			{
				encryptionAgent.setKey(encryptionAgent.createKey(secretKey));
				LOGGER.info("Using inferior application property for initializing secret key into encryption agent");

			}
			else
			{
				//Utilize default acsi keystore resource to set key
				final String defaultACSIKeyStore = props.getStringProperty("security.keystore_filename", "(asResource)keystore/acsi.key");
				LOGGER.info(String.format("Using default ACSI keystore %s for initializing secret key into encryption agent", defaultACSIKeyStore));
				encryptionAgent.setKey(new FileResource(defaultACSIKeyStore));
			}
			
			return new EncryptionHelper(encryptionAgent);
		}
		catch (final com.quatator.security.exception.SecurityException securityException)
		{
			ExceptionLogger.log(securityException, EncryptionHelper.class, "createEncryptionHelper");
			throw new SecurityException(securityException);
		}
	}

	/**
	 * Create specialized instance of EncryptionHelper by family of algorithm
	 * 
	 * @param encryptionType An valid encryption type found in IEncryptionAgent.EncryptionType enumeration
	 * @param secretKey the string used to create the secret key
	 * 
	 * @return Initialized specialized EncryptionHelper
	 */
	public static EncryptionHelper createEncryptionHelper(final IEncryptionAgent.EncryptionType encryptionType, final String secretKey)
	{
		final EncryptionAgentFactory factory = new EncryptionAgentFactory(encryptionType);

		try
		{
			final IEncryptionAgent encryptionAgent = factory.create();
			encryptionAgent.setKey(encryptionAgent.createKey(secretKey));
			return new EncryptionHelper(encryptionAgent);
		}
		catch (final com.quatator.security.exception.SecurityException securityException)
		{
			ExceptionLogger.log(securityException, EncryptionHelper.class, "createEncryptionHelper");
			throw new SecurityException(securityException);
		}
	}

	/**
	 * Convenience decryption method using BASE64 encoding.
	 * 
	 * @param value to decrypt
	 * 
	 * @return fully decrypted value
	 */
	public String decrypt(final String value)
	{
		return decrypt(value, IEncryptionAgent.EncodingType.BASE64);
	}

	/**
	 * Convenience encryption method using BASE64 encoding.
	 * 
	 * @param value to encrypt
	 * 
	 * @return fully encrypted value
	 */
	public String encrypt(final String value)
	{
		return encrypt(value, IEncryptionAgent.EncodingType.BASE64);
	}

	/**
	 * Decryption method.
	 * 
	 * @param value to decrypt
	 * @param encodingType to use on decryption
	 * 
	 * @return fully decrypted value
	 */
	public String decrypt(final String value, final IEncryptionAgent.EncodingType encodingType)
	{
		try
		{
			return encryptionAgent.decrypt(value, encodingType);
		}
		catch (final com.quatator.security.exception.SecurityException exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Encryption method.
	 * 
	 * @param value to encrypt
	 * @param encodingType to use on encryption
	 * 
	 * @return fully encrypted value
	 */
	public String encrypt(final String value, final IEncryptionAgent.EncodingType encodingType)
	{
		try
		{
			return encryptionAgent.encrypt(value, null, encodingType);
		}
		catch (final com.quatator.security.exception.SecurityException exception)
		{
			throw new SecurityException(exception);
		}
	}
	
	public IEncryptionAgent getEncryptionAgent()
	{
		return this.encryptionAgent;
	}
}
