package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;

import org.jdom2.Element;

/**
* Defines an interface for visiting an instance of APDataCollection.
*/
public interface IAPDataCollectionVisitor {

    /**
     * Parameterized visitor method which tells the visitor the element to be visited
     * and provides access to the Data collection containing this element.
     * @param apData the container data from which getElement () was obtained.
     * @param element the element in question
     * @param elementPathExpression the valid XPath expression which describes where to find this
     * @param elementSchemaInfo meta information about this element
     * @return true if the visitor should continue, false otherwise
     */
    public boolean visit(APDataCollection apData, Element element, String elementPathExpression, APDOMMetaInfo elementSchemaInfo);
}
