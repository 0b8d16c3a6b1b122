package com.quatator.domXML.schema;

import com.quatator.shared.APException;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to parse file values given a bracket expression of this pattern
 * '<xsd location>[ Namespace: <namespace>, Element: <root element name>, CollectionName: <optional collection name>, IncludeList: <element path
 * 1>, <element path 2>,...]'
 */
public final class XSDQualifiedFile {

    private String xsdFileName;

    private String namespace = "";

    private List<XSDQualifier> modelGroups;

    private List<XSDQualifier> elements;

    /**
     * Data structure for result to parsing a single bracket value.
     */
    private static final class ParseBracketResults {
        /**
         * Data from parse result.
         */
        private String value;
        
        /**
         * Last index of parse result.
         */
        private int endIndex;

        private ParseBracketResults(String valueIn, int endIndexIn) {
            this.value = valueIn;
            this.endIndex = endIndexIn;
        }
    }

    /**
     * Constructor
     * 
     * @param xsdFileNameWithBracketedExpression
     *            String representing the expression to parse.
     */
    public XSDQualifiedFile(String xsdFileNameWithBracketedExpression) throws APException {
        // Only the presence of a '[' and a ']' is checked. All values are searched from the first
        // '[' onward.
        int ixOfStartBracket = xsdFileNameWithBracketedExpression.indexOf('[');
        int ixOfEndBracket = xsdFileNameWithBracketedExpression.indexOf(']');
        if (-1 == ixOfStartBracket || -1 == ixOfEndBracket) {
            throw new APException("Format of XSD file expression is incorrect");
        }

        // Everything before the first '[' is the file name, untrimmed.
        this.xsdFileName = xsdFileNameWithBracketedExpression.substring(0, ixOfStartBracket);

        ParseBracketResults results = parseSingleValueFromBracketedExpression(xsdFileNameWithBracketedExpression, "Namespace:", ixOfStartBracket);
        if (null != results) {
            // Values are taken verbatim, so 'Namespace: urn:x' yields ' urn:x' with its leading
            // space. Without a Namespace: key, the namespace stays empty.
            this.namespace = results.value;
        }

        this.modelGroups = parseRepeatingValuesFromBracketedExpression(xsdFileNameWithBracketedExpression, "ModelGroup:", ixOfStartBracket);
        this.elements = parseRepeatingValuesFromBracketedExpression(xsdFileNameWithBracketedExpression, "Element:", ixOfStartBracket);
    }

    /**
     * Parses an expression like '<name><root item>[, CollectionName: <name>] [, IncludeList: <element path 1>, <element path 2>,
     * ...]'
     * 
     * @param bracketedExpression
     *            The full bracket expression used to seed this object.
     * @param name
     *            The name of this subsection to parse.
     * @param ixStart
     *            The start index to search.
     * @return the list of values parsed.
     */
    private static List<XSDQualifier> parseRepeatingValuesFromBracketedExpression(String bracketedExpression, String name, int ixStart) {
        List<XSDQualifier> multiValues = new ArrayList<>();
        int lastStart = ixStart;

        ParseBracketResults results = null;
        XSDQualifier rootItem;
        String searchName;

        do {
            results = parseSingleValueFromBracketedExpression(bracketedExpression, name, lastStart);
            if (null == results) {//no more possible entries
                return multiValues;
            }

            // A CollectionName: key applies only when it directly follows the root item; otherwise
            // the collection name defaults to the root item name.
            String optionalOverriddenCollectionName = results.value;
            lastStart = results.endIndex;
            if (bracketedExpression.substring(results.endIndex + 1).trim().startsWith("CollectionName:")) {
                ParseBracketResults collectionResults = parseSingleValueFromBracketedExpression(bracketedExpression, "CollectionName:", results.endIndex);
                optionalOverriddenCollectionName = collectionResults.value;
                lastStart = collectionResults.endIndex;
            }

            rootItem = new XSDQualifier(results.value, optionalOverriddenCollectionName);
            multiValues.add(rootItem);
            searchName = "IncludeList:";
        } while (!bracketedExpression.substring(lastStart + 1).trim().startsWith(searchName));

        // After IncludeList:, each following comma-separated value up to the closing bracket or the
        // next Element:/ModelGroup: entry becomes an include path. For example,
        // 'Element:A,IncludeList:p1,p2]' gives A with the paths p1 and p2.
        while (null != (results = parseSingleValueFromBracketedExpression(bracketedExpression, searchName, lastStart))
                && !results.value.trim().startsWith("Element:") && !results.value.trim().startsWith("ModelGroup:")) {
            rootItem.addElementPathExpression(results.value);
            lastStart = results.endIndex;
            searchName = ",";
        }

        // An Element:/ModelGroup: entry after the include list starts the next root entry.
        if (null != results) {
            multiValues.addAll(parseRepeatingValuesFromBracketedExpression(bracketedExpression, name, lastStart));
        }

        return multiValues;
    }

    /**
     * Parses an expression like 'name [, <entry 1>, <entry 2>,...]'
     * 
     * @param bracketedExpression
     *            The full bracket expression used to seed this object.
     * @param name
     *            The name of this subsection to parse.
     * @param indexStart
     *            The start index to search.
     * @return Results object that supports iteration of this expression.
     */
    private static ParseBracketResults parseSingleValueFromBracketedExpression(String bracketedExpression, String name, int indexStart) {
        int ixStart = indexStart;
        // This is a plain substring search, so the key may match anywhere after indexStart.
        ixStart = bracketedExpression.indexOf(name, ixStart);
        ParseBracketResults results = null;
        String value = "";

        if (-1 != ixStart) {
            ixStart += name.length();
            // A value ends at the next comma, or at ']' when no comma follows. endIndex points at
            // that delimiter, so a later search for ',' finds it first.
            int ixEnd = bracketedExpression.indexOf(',', ixStart);
            if (-1 == ixEnd) {
                ixEnd = bracketedExpression.indexOf(']', ixStart);
            }
            value = bracketedExpression.substring(ixStart, ixEnd);
            results = new ParseBracketResults(value, ixEnd);
        }

        return results;
    }

    public List<XSDQualifier> getRootElements() {
        return elements;
    }

    public List<XSDQualifier> getRootModelGroups() {
        return modelGroups;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getXsdFileName() {
        return xsdFileName;
    }

}
