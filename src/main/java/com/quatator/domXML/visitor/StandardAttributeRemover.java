package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import java.util.Iterator;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * StandardAttributeRemover removes a set of disallowed attributes from the data collection.
 */
public class StandardAttributeRemover implements IAPDataCollectionVisitor {

    /**
     * Prefixes of the attribute names which are to be removed.
     */
    private final String[] attributePrefixes;
    
    /**
     * Matching is by prefix, so "saved" also removes attributes such as "savedValue".
     */
    private static final String[] DEFAULT_ATTRIBUTE_PREFIXES = new String[] {
        "saved",
        "action_code",
        "SystemValue",
    };
    
    public StandardAttributeRemover() {
        this(DEFAULT_ATTRIBUTE_PREFIXES);
    }
    
    public StandardAttributeRemover(String[] attributePrefixes) {
        // The array is copied so later changes by the caller do not alter the prefixes; null is
        // rejected.
        if (attributePrefixes != null)
            this.attributePrefixes = attributePrefixes.clone();
        else
            throw new IllegalArgumentException("attributePrefixes parameter is null");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {            
        // Removal goes through the iterator because the attribute list is live; removing from the
        // element directly during the loop would fail.
        Iterator<Attribute> attribs = element.getAttributes().iterator();
        while (attribs.hasNext()) {
            Attribute attrib = attribs.next();
            
            if (removeAttribute(attrib)) {
                apData.setDirtyFlag(true);
                attribs.remove();
            }
        }
        return true;
    }
    
    /**
     * Check to see if the supplied attribute should be removed from the data collection.
     * @param attrib  The Attribute to check to see if it should be removed.
     * @return  boolean true if the attribute should be removed, false if not.
     */
    protected boolean removeAttribute(Attribute attrib) {
        
        String attributeName = attrib.getName();
        
        for (String prefix : attributePrefixes) {
            // getName returns the local name, so any namespace prefix is ignored. The match is
            // case-sensitive.
            if (attributeName.startsWith(prefix))
                return true;
        }

        return false;
    }

}
