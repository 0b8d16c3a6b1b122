package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import java.util.HashSet;
import java.util.Set;

import org.jdom2.Element;

/**
 * This element removal utility class contains the logic to strip 
 * encrypted data from the output data collection.
 */
public class EncryptedDataRemover {
    
    
    /**
     * This private class is used to implement a visitor that is responsible
     * for identifying the set of elements by their encrypt="true" attribute.
     */
    private static final class EncryptedElementRetriever implements IAPDataCollectionVisitor {

        /**
         * A set of unique element instances used to remove the identified encrypted elements.
         */
        private Set<Element> encryptedElements = new HashSet<>();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
            // This is the same marker test as in ElementCryptor: "encrypt" equal to "true" in any
            // case, with no namespace.
            final boolean isEncrypted = Boolean.valueOf( element.getAttributeValue( "encrypt", Boolean.FALSE.toString() ) );
            if (isEncrypted) {
                encryptedElements.add( element );
            }
            return true;
        }
        
        /**
         * @return the elements identified (if any) having encrypt="true" attributes.
         */
        public Set<Element> getEncryptedElements() {
            return encryptedElements;
        }
    }    
    
    
    /**
     * Private constructor, this is a utility class so it contains only
     * static methods.
     */
    private EncryptedDataRemover() {
    }
    
	/**
	 * This method removes the elements marked as encrypted so that
	 * the encrypted data is stripped from the data collection.
	 * @param apData the data collection which needs to be scrubbed of all encrypted data.
	 * @return the number of elements containing the encryption attribute which were removed
	 */
	public static int removeEncryptedData(APDataCollection apData) {
	    // first we need to walk the tree.
	    final EncryptedElementRetriever retriever = new EncryptedElementRetriever();
	    apData.accept( retriever );
	    // we have the elements with encryption attribute set to true
	    // now remove them all
	    final Set<Element> elemsToRemove = retriever.getEncryptedElements();
	    // Removal waits until the walk is over, so the tree is not changed while the visitor
	    // traverses it.
	    for(Element elem : elemsToRemove) {
	        // A marked element inside another marked element is removed and counted too, whichever
	        // of the two is reached first.
	        elem.getParent().removeContent( elem );
	    }
	    // set the elements removed as the count
	    final int removalCount = elemsToRemove.size();
	    // The collection is marked dirty only when something was actually removed.
	    if (removalCount > 0) {
	        apData.setDirtyFlag( true );
	    }
	    return removalCount;
	}
}
