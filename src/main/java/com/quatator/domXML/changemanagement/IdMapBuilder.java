package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * Maps each visited element's non-empty id attribute value to the element. When an id repeats, the
 * later element replaces the earlier one in the map. The earlier element's id-based path is then
 * recorded as a duplicate.
 */
public class IdMapBuilder implements IAPDataCollectionVisitor {

    private static final Logger LOGGER = LoggingManager.getLogger(IdMapBuilder.class.getPackage().getName());
    
    private final Map<String, Element> idMap;

    private final List<ElementPathExpression> elementPathsWithDuplicateIds = new ArrayList<>();

    /**
     * Construct an IdMapBuilder that fills the given map
     *
     * @param idMap - the map to register elements in
     */
    public IdMapBuilder(Map<String, Element> idMap) {
        this.idMap = idMap;
    }

    /**
     * Construct an empty IdMapBuilder
     */
    public IdMapBuilder() {
        this(new HashMap<>());
    }

    /**
     * Contruct an IdMapBuilder for a given <CODE>apData</CODE> and build its
     * corresponding id map.
     *
     * @param apData - APDataCollection
     */
    public IdMapBuilder(APDataCollection apData) {
        // The visit runs inside the constructor, so getIdMap() is already filled when construction
        // returns.
        this();
        apData.accept(this);
    }

    /**
     * see com.quatator.domXML.visitor.IAPDataCollectionVisitor for details
     */
    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
        // Elements visited with an empty path are never registered, whatever id they carry.
        if (elementPath.length() == 0) {
            return true;
        }

        String idValue = element.getAttributeValue("id");
        // An empty id value is treated the same as a missing one.
        if (idValue != null && idValue.length() > 0) {
            // Passing true makes the current element win. The map therefore ends up holding the
            // last element visited for each id, and the displaced one comes back for reporting.
            Aggregate existingElementWithSameId = register(idValue, element, true);
            if (existingElementWithSameId != null) {
                // The recorded path is that of the displaced element, not the one being visited.
                ElementPathExpression existingElementPath = IdPredicate.buildIdPredicateBasedExpression(existingElementWithSameId);
                this.elementPathsWithDuplicateIds.add(existingElementPath);
                LOGGER.warning("Existing element in document already contains id value: '" + idValue
                        + "', existing element path: " + existingElementPath.toString());
            }
        } else if (LOGGER.isLoggable(Level.FINE)) {
            // The schema is only consulted when FINE logging is on, so the metadata check is
            // skipped otherwise.
            if (elementSchemaInfo != null && elementSchemaInfo.hasIdAttribute()) {
                LOGGER.fine(elementPath
                        + " is missing an id attribute value and will result in an incomplete merge point. "
                        + "Check the autoMaintainIdAttributes property on APDataCollection");
            }
            
        }

        return true;
    }

    /**
     * Get the constructed id map .
     *
     * @return Map&lt;String, Element&gt;, where the id attribute value of
     * the element is the map's key and the value is the corresponding element.
     */
    public Map<String, Element> getIdMap() {
        return idMap;
    }

    /**
     * Registers an element with this id map. If an existing element already exists with the id attribute value and
     * <CODE>addEvenIfIdValueAlreadyUsed</CODE> is <CODE>true</CODE>, then the passed in element will be used in its place.
     *
     * @param idValue - String
     * @param element - org.jdom2.Element
     * @param addEvenIfIdValueAlreadyUsed - boolean
     * @return Aggregate - will be null if there was no previous element with idValue. Otherwise the
     * existing element with the id attribute value will be returned as an aggregate
     */
    public Aggregate register(String idValue, Element element, boolean addEvenIfIdValueAlreadyUsed) {
        Element existingElementWithSameId = null;
        // With the flag false, an existing entry is kept and returned, and the map is left
        // unchanged. A non-null result then means the element was not added.
        if (!addEvenIfIdValueAlreadyUsed) {
            existingElementWithSameId = idMap.get(idValue);
            if (existingElementWithSameId != null) {
                return new Aggregate(existingElementWithSameId);
            }
        }
        // Map.put returns the replaced element, so a non-null result here means the element was
        // added and an older entry was displaced.
        existingElementWithSameId = idMap.put(idValue,  element);
        if (existingElementWithSameId != null) {
            return new Aggregate(existingElementWithSameId);
        }
        return null;
    }

    /**
     * see java.util.Map for details
     */
    @Override
    public String toString() {
        return idMap.toString();
    }

    /**
     * @return A collection of elementPathExpressions that correspond to elements that had a duplicate id attribute
     * value.
     *
     */
    public List<ElementPathExpression> getElementPathsWithDuplicateIds() {
        // The live list is returned, so callers see later additions.
        return elementPathsWithDuplicateIds;
    }

    /**
     * Determines if one or more existing elements have the same id attribute value
     *
     * @return boolean - <CODE>true</CODE> if there are elements with the same id attribute value
     */
    public boolean hasElementPathsWithDuplicateIds() {
        return !elementPathsWithDuplicateIds.isEmpty();
    }

}
