package com.quatator.domXML.schema;

import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Represents values parsed from an XSD File entry such as 'Root Element: <root item>, [Collection name: <name>, [Include List: <element path
 * 1>,<element path 2>, ...]]'
 */
public final class XSDQualifier {

    /**
     * Collection name given this file.
     */
    private final String collectionName;

    /**
     * Element name to be parsed out of this file.
     */
    private final String rootElementName;

    /**
     * Allows adding a limited list of hieararchy into the cache (instead of a
     * full model).
     */
    private final List<ElementPathExpression> includeList = new ArrayList<>();

    /**
     * Delegate used as a gateway between the cache and the xsd file mapped into
     * the cache.
     */
    private SchemaInfoManager manager;

    /**
     * Constructor
     * 
     * @param rootElementName
     *            Element name or model group name to be parsed.
     * @param collectionName
     *            Name of the data model collection.
     */
    public XSDQualifier(String rootElementName, String collectionName) {
        this.rootElementName = rootElementName;
        this.collectionName = collectionName;
    }

    public String getCollectionName() {
        return this.collectionName;
    }

    public String getRootElementName() {
        return this.rootElementName;
    }

    /**
     * Paths are kept in the order added, and duplicates are allowed.
     */
    public void addElementPathExpression(String elementPathExpression) {
        this.includeList.add(new ElementPathExpression(elementPathExpression));
    }

    public boolean hasIncludeEntries() {
        return !this.includeList.isEmpty();
    }

    /**
     * Returns whether or not this element path expression is included in this
     * generation.
     * 
     * @param elementPathExpressionIn
     *            The element path to compile.
     * @return True if the schema processing should include the element with
     *         this path expression.
     */
    public boolean qualifies(String elementPathExpressionIn) {
        // An empty include list means every path qualifies.
        if (this.includeList.isEmpty()) {
            return true;
        }

        ElementPathExpression currentPathExpression = new ElementPathExpression(elementPathExpressionIn);
        int currentElementCount = currentPathExpression.elementCountInHierarchy();
        for (int ix = 0; ix < this.includeList.size(); ix++) {
            ElementPathExpression includeElementPathExpression = this.includeList.get(ix);
            int matchCount = 0;
            // Names are compared position by position as strings, over the shorter of the two
            // hierarchies.
            ListIterator<String> it1 = includeElementPathExpression.getElementHierarchyWithSpecialExpressionsIterator(0);
            ListIterator<String> it2 = currentPathExpression.getElementHierarchyWithSpecialExpressionsIterator(0);

            while (it1.hasNext() && it2.hasNext()) {
                String includeElementName = it1.next();
                String currentElementName = it2.next();

                boolean matches = includeElementName.equals(currentElementName);
                if (matches) {
                    matchCount++;
                }
            }

            int includeElementCount = includeElementPathExpression.elementCountInHierarchy();
            // A path qualifies when it is a single element equal to some include path's first
            // element, or when it begins with every element of an include path. With the include
            // path A,B, the paths A, A,B and A,B,C qualify, but X does not.
            if (currentElementCount == 1 && matchCount > 0) {
                return true;
            }
            if (matchCount >= includeElementCount) {
                return true;
            }
        }

        return false;
    }

    /**
     * This returns the live list, not a copy.
     */
    public List<ElementPathExpression> getIncludeList() {
        return this.includeList;
    }

    /**
     * Return the object used to manage the cache from the schema file. It is
     * created on first use; later calls return the same instance.
     * 
     * @return Returns a {@link SchemaInfoManager}
     */
    public SchemaInfoManager getCacheManager() {
        // The manager is created lazily without synchronization, and the same manager is reused
        // for the rest of this qualifier's lifetime.
        if (this.manager == null) {
            this.manager = new SchemaInfoManager(this);
        }
        return this.manager;
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();

        stateAsString.append("collection name: ");
        stateAsString.append(this.collectionName);

        stateAsString.append(", root element name: ");
        stateAsString.append(this.rootElementName);

        if (this.hasIncludeEntries()) {
            stateAsString.append(", included entries { ");
            stateAsString.append(AppProperties.LINE_BREAK);
            for (ElementPathExpression includedEntry : this.includeList) {
                stateAsString.append("\t");
                stateAsString.append(includedEntry);
                stateAsString.append(AppProperties.LINE_BREAK);
            }
            stateAsString.append("}");
        }

        return stateAsString.toString();
    }

}
