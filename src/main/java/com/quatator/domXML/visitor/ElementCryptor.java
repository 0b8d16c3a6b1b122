package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.security.encryption.EncryptionHelper;
import com.quatator.utils.text.StringUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 *
 * ElementCryptor provides functionality for encrypting or decrypting fields 
 * in an instance of {@link APDataCollection}.
 * 
 */
public final class ElementCryptor {
    
    /**
     * Results return the count of fields encrypted or decrypted, as well
     * as any corresponding failures.
     */
    public static final class Results {
        
        /**
         * The number of actions, the number of fields were encrypted or
         * decrypted.
         */
        private int actions;
        
        /**
         * The collection of failures corresponding to fields which could not be
         * decrypted and whose value was emptied as a result.
         */
        private List<Element> failures = new ArrayList<>();
        
        /**
         * Increments the number of actions
         */
        private void incrementActions() {
            ++actions;
        }
        
        /**
         * Adds a failure to the instance of Results
         * @param element a cloned element describing the element
         * which failed to be decrypted fully.
         */
        private void addFailure(Element element) {
            failures.add( element );
        }
        
        /**
         * @return the number of actions
         */
        public int getActions() {
            return actions;
        }
        
        /**
         * @return the list of failures created.
         */
        public List<Element> getFailures() {
            // The live list is returned, so callers see and can alter the same instance.
            return failures;
        }
        
        /**
         *{@inheritDoc}
         */
        @Override
        public String toString() {
            return "Results [actions=" + actions + ", failures=" + failures.size() + "]";
        }
    }
    

    /**
     * The logger for the class.
     */
    private static final Logger LOGGER = LoggingManager.getLogger(ElementCryptor.class.getPackage().getName());
    
    /**
     * Instance of {@link EncryptionHelper} used to encrypt and decrypt field values.
     */
    private static final EncryptionHelper ENCRYPTION_HELPER = EncryptionHelper.get();
    
    /**
     * Decryptor decrypts field values for fields, its decrypt
     * everything, on the assumption that the fields being visited
     * by this instance are currently encrypted.
     */
    private static class Decryptor implements IAPDataCollectionVisitor {

        /**
         * Provides the running tally of information about the decryption.
         */
        private final Results results = new Results();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {

            // The marker has no namespace, as APDataCollection writes it. With no attribute the default
            // "false" applies, and Boolean.valueOf treats anything other than "true" (any case) as
            // false.
            final boolean isEncrypted = Boolean.valueOf( element.getAttributeValue( "encrypt", Boolean.FALSE.toString() ) );
            if (isEncrypted) {
                String value = element.getTextTrim();
                // Blank text is left as is, but the marker is still removed and the element still
                // counts as an action.
                if (!StringUtilities.isEmpty( value )) {
                    //  attempt decryption
                    try {
                        value = ENCRYPTION_HELPER.decrypt( value );
                    } catch(RuntimeException decryptException) {
                        LOGGER.log( Level.WARNING, String.format( "Unable to decrypt value '%s' on element path '%s' for APDataCollection named '%s'. Emptying field value.", value, elementPath, apData.getName() ), decryptException );
                        // DO NOT BOMB OUT.
                        value = "";
                        // The clone is taken before setText below, so the recorded failure keeps
                        // the undecryptable text as a detached copy.
                        results.addFailure( element.clone() );
                    }
                    // The trimmed value is written back, so surrounding whitespace in the element
                    // text is dropped.
                    element.setText( value );
                }
                // remove the attribute marking it as encrypted.
                element.removeAttribute( "encrypt" );
                // mark the data collection as dirty.
                apData.setDirtyFlag( true );
                // increment the actions performed so it can be communicated to caller.                
                results.incrementActions();
            }
            // Always true, so one failed element never stops the walk over the rest.
            return true;
        }

        /**
         * @return the results
         */
        private Results getResults() {
            return results;
        }
    }
        
    
    /**
     * Encryptor is responsible for encrypting all the values of fields
     * which should be encrypted.
     */
    private static final class Encryptor implements IAPDataCollectionVisitor {
        
        /**
         * Provides the running tally of information about the encryption.
         */
        private final Results results = new Results();
                        
        /**
         * Encrypts the value of the visited element if it is not yet encrypted
         * and its path is configured to be encrypted.
         * @param apData the container data from which getElement () was obtained.
         * @param element the element in question
         * @param elementPathExpression the valid XPath expression which describes where to find this
         * @param elementSchemaInfo meta information about this element
         * @return true if the visitor should continue, false otherwise
         */
        @Override
        public boolean visit(APDataCollection apData, Element element, String elementPathExpression, APDOMMetaInfo elementSchemaInfo) {
                        
            // Elements already marked are skipped, so running encrypt twice does not encrypt a
            // value twice.
            final boolean isEncrypted = Boolean.valueOf( element.getAttributeValue( "encrypt", Boolean.FALSE.toString() ) );
            // Only elements whose path is configured for encryption are touched; all others keep
            // their plain text.
            if ( !isEncrypted && APDataCollection.shouldFieldEncrypted( new ElementPathExpression( elementPathExpression ) ) ) {
                String value = element.getTextTrim();
                if ( !StringUtilities.isEmpty( value ) ) {
                    // delegate out to have the value encrypted.
                    value = ENCRYPTION_HELPER.encrypt( value );
                    // set the value
                    element.setText( value );
                }
                // set the encryption attribute, so we can track what has been encrypted and what has been decrypted.
                element.setAttribute( "encrypt", Boolean.TRUE.toString() );
                // ensure the apData is marked as dirty because it has changed due to encryption.
                apData.setDirtyFlag( true );                
                // increment the actions performed so it can be communicated to caller.
                results.incrementActions();
            }
            // Always true, so the walk covers every element.
            return true;
        }

        /**
         * @return the results
         */
        private Results getResults() {
            return results;
        }
    }    
    
    /**
     * Private constructor, this class has no state
     * so it is unnecessary to allow clients to create an instance.
     */
    private ElementCryptor() {
    }    
    
    /**
     * Used to decrypt the supplied dataCollection.
     * @param dataCollection the instance of data collection to decrypt
     * @return the results of the decryption
     */
    public static Results decrypt(APDataCollection dataCollection) {
        // A fresh visitor per call keeps counts and failures from different calls apart.
        final Decryptor decryptor = new Decryptor();
        dataCollection.accept( decryptor );
        return decryptor.getResults();
    }

    /**
     * Used to encrypt the supplied dataCollection.
     * @param dataCollection the instance of data collection to encrypt
     * @return the results of the encryption
     */    
    public static Results encrypt(APDataCollection dataCollection) {
        // A fresh visitor per call. Encryption never records failures, so getFailures() on this
        // result is always empty.
        final Encryptor encryptor = new Encryptor();
        dataCollection.accept( encryptor );
        return encryptor.getResults();
    }
}
