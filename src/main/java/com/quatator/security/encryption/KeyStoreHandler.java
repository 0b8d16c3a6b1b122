package com.quatator.security.encryption;

import com.quatator.resource.FileResource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Approved interface to Java keystores.
 */
public class KeyStoreHandler 
{
   private static final String DEFAULT_KEYSTORE_TYPE = "JCEKS";	
   private char[] keystorePassword; 
   private KeyStore keyStore; 

   /**
    * Initialize the handler with a password and create the JCE keystore programaticly.
    * @param keystorePassword to the keystore
    * @throws KeyStoreException 
    */
   private void init(final char[] keystorePassword) throws KeyStoreException
   {
       if (keystorePassword != null) 
       {
           this.keystorePassword = keystorePassword.clone();
       }
       this.keyStore = KeyStore.getInstance(DEFAULT_KEYSTORE_TYPE);
   }

   /**
    * Create an empty keystore.
    * @param keystorePassword for the keystore
    * @throws SecurityException 
    */
   public KeyStoreHandler(final char[] keystorePassword) throws com.quatator.security.exception.SecurityException
   {
   	try 
   	{
           init(keystorePassword);
           this.keyStore.load(null, null);
         } 
   	catch (final Exception ex) 
   	{
           throw new com.quatator.security.exception.SecurityException(ex);
       } 
   }

   /**
    * Initialize the from an existing jceks file.
    * @param keystorePassword,  for the keystore
    * @param inputFileResource, existing jceks file
    * @throws SecurityException 
    */
   public KeyStoreHandler(final char[] keystorePassword, final FileResource inputFileResource) throws com.quatator.security.exception.SecurityException
   {
   	InputStream inputStream = null;
   	
   	try 
   	{
           init(keystorePassword);
           inputStream = inputFileResource.open();
           this.keyStore.load(inputStream, this.keystorePassword);
         } 
   	catch (final Exception ex) 
   	{
           throw new com.quatator.security.exception.SecurityException(ex);
       } 
       finally 
       {
           if (inputStream != null) 
           {
               try 
               {
                   inputStream.close();
               } 
               catch (final IOException ioException) 
               {
                   throw new com.quatator.security.exception.SecurityException(ioException);
               }
           }
       }
   }

   /**
    * Obtain an existing key from the keyStore.
    * @param alias for the key
    * @param aliasPassword for the key
    * @return the key
    * @throws SecurityException for any errors
    */
   public Key getKey(final String alias, final char[] aliasPassword) throws com.quatator.security.exception.SecurityException 
   {
   	try 
   	{
          return this.keyStore.getKey(alias, aliasPassword);
      } 
   	catch (final Exception ex) 
   	{
          throw new com.quatator.security.exception.SecurityException(ex);
      }
   }

   /**
    * Sets an existing secret key in the keyStore. No certificate chain is passed, so the
    * keyStore refuses a private key.
    * 
    * @param alias for the key
    * @param aliasPassword for the key
    * @param key to add
    * @throws SecurityException for any errors
    */
   public void setKey(final String alias, final Key key, final char[] aliasPassword) throws com.quatator.security.exception.SecurityException 
   {
   	try 
   	{
          this.keyStore.setKeyEntry(alias, key, aliasPassword, null);
      } 
   	catch (final Exception ex) 
   	{
          throw new com.quatator.security.exception.SecurityException(ex);
      }
   }

   /**
    * Reset the key to provided
    * @param alias for the key
    * @param key to add
    * @throws SecurityException for any errors
    */
   public void resetKey(final String alias, final byte[] key) throws com.quatator.security.exception.SecurityException 
   {
   	try 
   	{
          this.keyStore.setKeyEntry(alias, key, null); //enclosedCerts must be null
      } 
   	catch (final Exception ex) 
   	{
           throw new com.quatator.security.exception.SecurityException(ex);
       }
   }
   
   /**
    * Save keys to provided file name, for later retrieval.
    * @param fileName, to save
    * @throws SecurityException for any errors
    */
   public void create(final String fileName) throws com.quatator.security.exception.SecurityException 
   {
   	FileOutputStream fos = null;
      
   	try 
   	{
   		fos = new FileOutputStream(fileName);
   		this.keyStore.store(fos, this.keystorePassword);
   	} 
   	catch (final Exception ex) 
   	{
           throw new com.quatator.security.exception.SecurityException(ex);
       }
   	finally
   	{
   		if (fos != null) 
   		{
   			try 
   			{
   				fos.close();
   			} 
               catch (final IOException ioException) 
               {
                   throw new com.quatator.security.exception.SecurityException(ioException);
               }
           }	
   	}	
   }
}
