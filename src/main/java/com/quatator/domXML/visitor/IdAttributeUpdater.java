package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.RandomGUID;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.AppProperties;

import java.io.Serializable;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Stamps or updates (if appropriate) the id attributes of all of the entries to a group which
 * might be referenced in a cross linking for a contact.  (e.g. a Policy entities party link)
 */
public class IdAttributeUpdater implements IAPDataCollectionVisitor, Serializable {

    /**
     *  Required by java.io.Serializable interface
     */
    private static final long serialVersionUID = 1015828546580999651L;
    
    /**
     * The logger for this class
     */
    private static final Logger LOGGER = LoggingManager.getLogger( IdAttributeUpdater.class.getPackage().getName() );

    /**
     * Value used to denote use of Java created GUIDs for id="" values
     */
    private static final int SYSTEM_GENERATED_ID_TYPE_GUID = 0;
    
    /**
     * Value used to denote use of short form N#### based id="" values
     */
    private static final int SYSTEM_GENERATED_ID_TYPE_DOCUID = 1;
    
    /**
     * Private class which is used to detect the largest N# based id ever seen by a particular IdAttributeUpdater instance.
     */
    private static final class NextUIDResolver implements IAPDataCollectionVisitor, Serializable {

        /**
         * Required by java.io.Serializable interface
         */
        private static final long serialVersionUID = 3341581918038043750L;
        
        /**
         * The last used UID value in an N#... type id.
         * When this is "0" the UID still needs to be initialized from either the
         * original input document or from the live working document.
         */
        private long lastUsedUIDValue = 0;
        
        //  Gets the next Id for the given APDataCollection
        //
        private String getNextUID(APDataCollection apData) {
            
            //  If we have never needed to generate a uid before for this doc then
            //  before we do, possibly set it to the maximum value found in the original
            //  document or the currently loaded document.
            //
            if (lastUsedUIDValue == 0) {
                // On first use the original document is scanned too, so new ids do not reuse a
                // number that existed there.
                if (apData.hasOriginalDocument()) {
                    int save = 0;
                    try {
                        // switch to the original document view
                        save = apData.changeViewType(IXMLConstants.VIEW_ORIGINAL_DOCUMENT);
                        apData.accept(this);
                    }
                    finally {
                        // The finally block restores the previous view type even if the scan
                        // throws.
                        apData.changeViewType(save);
                    }
                }
                
                // The current document is always scanned on first use; the higher maximum of both
                // scans wins.
                apData.accept(this);
            }
            
            // Example: if the highest id seen was N42, this returns "N43". With no N ids at all,
            // the first one is "N1".
            lastUsedUIDValue++;
            return  ('N' + Long.toString(lastUsedUIDValue));
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
                        
            // If we don't have valid meta information, skip this test.
            if (elementSchemaInfo == null) {
                return true;
            }
            
            Attribute attr = element.getAttribute("id");
            String idValue = null;
            if (attr != null) {
                idValue = attr.getValue();
            }

            // Only an uppercase 'N' followed by at least one character is considered; a bare "N"
            // is ignored.
            if (idValue != null && idValue.length() > 1 && idValue.charAt(0) == 'N') {
                
                //  check to see if the rest of the characters in the id value
                //  are part of a numeric value.  If so, test them, if not, then 
                //  skip them.
                //
                try {
                    // Long.parseLong accepts a sign, so "N-5" parses to -5 and never raises the
                    // maximum.
                    long idNumericValue = Long.parseLong(idValue.substring(1));
                    // The counter only ever rises while scanning.
                    if (lastUsedUIDValue < idNumericValue)
                        lastUsedUIDValue = idNumericValue;
                }
                catch (NumberFormatException pe) {
                    LOGGER.info("The id attribute of '" + idValue + "' for element path " + 
                            elementPath + " is not recognized as an Quatator generated shortened Nnnn based uid. " +
                            "Value will have no impact on the auto generation of unique Nnnn based ids.");
                }
            }
            return true;
        }
        
        /**
         * @return the lastUsedUIDValue
         */
        public long getLastUsedUIDValue() {
            return lastUsedUIDValue;
        }

        /**
         * @param lastUsedUIDValue the lastUsedUIDValue to set
         */
        public void setLastUsedUIDValue(long lastUsedUIDValue) {
            // Setting 0 makes the next getNextUID rescan the documents before handing out an id.
            this.lastUsedUIDValue = lastUsedUIDValue;
        }        
    }
        

    
    /**
     * Static constant used to control the type of id="" values used.
     * This is set from a property in the application properties
     * file.
     */
    private static final int SYSTEM_GENERATED_ID_ATTRIBUTE_TYPE = loadSystemGeneratedIdAttributeType();
    
    /**
     * If we are generating N#### based ids then we need an instance of this 
     * class to track the next available id.
     */
    private final NextUIDResolver nextUIDResolver;
    
    
    /**
     * Loads the system generated id attribute value type from the application properties.
     * @return SYSTEM_GENERATED_ID_TYPE_DOCUID if the property setting was docuid, SYSTEM_GENERATED_ID_TYPE_GUID otherwise.
     */
    private static int loadSystemGeneratedIdAttributeType() {
        
        // This runs once, during class initialization, so a property change after the class is
        // loaded has no effect.
        AppProperties appProps = AppProperties.getAppProperties();
     
        String systemGeneratedIdAttributeTypePropValue = appProps.getStringProperty("system_generated_id_attribute_type", "guid");
        
        // Only the exact, case-sensitive value "docuid" selects short ids. Any other value,
        // including a missing property, selects GUIDs.
        if (systemGeneratedIdAttributeTypePropValue.equals("docuid"))
            return IdAttributeUpdater.SYSTEM_GENERATED_ID_TYPE_DOCUID;
        
        return IdAttributeUpdater.SYSTEM_GENERATED_ID_TYPE_GUID;
    }
    
    /**
     * IdAttributeUpdater constructor.
     */
    public IdAttributeUpdater() {
        super();
        
        // The counter exists only in docuid mode. In GUID mode it is null and the counter
        // accessors do nothing.
        if (SYSTEM_GENERATED_ID_ATTRIBUTE_TYPE == IdAttributeUpdater.SYSTEM_GENERATED_ID_TYPE_DOCUID)
            nextUIDResolver = new NextUIDResolver();
        else
            nextUIDResolver = null;
    }
    
    
    
    /**
     * Method which generates Ids used for data collection model objects
     *  - uses a GUID or a short form uid created from the last used value
     *  - for the data collection.
     * @param apData The data collection to attach the ID to.
     * @return    The ID.
     */
    public String generateUID(APDataCollection apData) {
        
        if (nextUIDResolver == null)
            return RandomGUID.generateGUID(2);
        else
            return nextUIDResolver.getNextUID(apData);
    }

    public long getLastUsedUIDValue() {
        // GUID mode keeps no counter, so 0 is reported.
        if (nextUIDResolver == null)
            return 0;
        
        return nextUIDResolver.getLastUsedUIDValue();
    }
    
    public void setLastUsedUIDValue(long lastUsedUIDValue) {
        // The value is ignored in GUID mode.
        if (nextUIDResolver != null)
            nextUIDResolver.setLastUsedUIDValue(lastUsedUIDValue);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
        
        // If we don't have valid meta information, we should skip this element.
        if (elementSchemaInfo == null) {
            // Without schema info there is no way to know whether an id belongs here, so the
            // element is left alone.
            return true;
        }
        
        //  If the element has no id value but should have an id attribute,
        //  stamp it with the UID value.
        //
        Attribute attr = element.getAttribute("id");
        // An empty id counts as missing; a non-empty id is never replaced.
        if (attr == null || attr.getValue().length() < 1) {
            if (elementSchemaInfo.hasIdAttribute()) {
                apData.setDirtyFlag(true);
                // In docuid mode the first call also walks the document to find the highest N id.
                String guid = generateUID(apData);
                element.setAttribute("id", guid);
            }
        }
        return true;
    }


}
