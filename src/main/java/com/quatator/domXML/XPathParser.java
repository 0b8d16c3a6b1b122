package com.quatator.domXML;

import java.util.StringTokenizer;

/**
 * Tokenizer for element path expressions, with helpers to escape and unescape periods contained in element names.
 *
 */
public final class XPathParser extends StringTokenizer {

    private final String delimiters;

    private final String xpathString;

    /**
     * Substitute for "\." while tokenizing, so an escaped period is not split as a delimiter.
     */
    private static final String INTERNAL_ELEMENT_DOT_ESCAPE_SEQUENCE = "@@";

    /**
     * Create a new {@link XPathParser} instance. This method wil normalize the XPath entity names and replace all the
     * single quotes with double quotes.
     *
     * @param xpathString the un-normalized xpath string
     * @param delimiters the xpath delimiters
     * @param returnDelimiter if true, return the delimiter
     * @return the XPathParser for the normalized XPath
     */
    public static XPathParser create(String xpathString, String delimiters, boolean returnDelimiter) {
        // Single quotes are replaced first, then escaped periods. For example, "A\.B.C" is
        // tokenized as "A@@B.C", which yields "A\.B" and "C". getXPathString() returns the
        // quote-replaced text, which still contains "\.".
        String preNormalizedXpathString = replaceCharacterSequence(xpathString, "'", "\"");
        String normalizedXpathString = deNormalizeElementPath(preNormalizedXpathString);

        XPathParser expressionParser = new XPathParser(normalizedXpathString, preNormalizedXpathString, delimiters, returnDelimiter);
        return expressionParser;
    }

    /**
     * Create a new {@link XPathParser} instance. This method wil normalize the XPath entity names and replace all the
     * single quotes with double quotes. This method will automatically not return the delimiter.
     *
     * @param input the un-normalized xpath string
     * @param delimiters the xpath delimiters
     * @return the XPathParser for the normalized XPath
     */
    public static XPathParser create(String input, String delimiters) {
        return create(input, delimiters, false);
    }

    /**
     * Create a new {@link XPathParser} instance. This method wil normalize the XPath entity names and replace all the
     * single quotes with double quotes. The default .(dot) delimiter will be used and the delimiter will not be
     * returned,
     *
     * @param input the un-normalized xpath string
     * @return the XPathParser for the normalized XPath
     */
    public static XPathParser create(String input) {
        return create(input, IXMLConstants.DEFAULT_ELEMENT_PATH_DELIMITER);
    }

    private XPathParser(String normalizedXpathString, String preNormalizedXpathString, String delim, boolean returnDelims) {
        super(normalizedXpathString, delim, returnDelims);
        this.delimiters = delim;
        this.xpathString = preNormalizedXpathString;
    }

    @Override
    public String nextToken() {
        String token = super.nextToken();
        // When delimiters are returned, they pass through unchanged. Only element names are
        // normalized.
        if (-1 != delimiters.indexOf(token)) {
            return token;
        } else {
            return normalizeElementName(token);
        }
    }

    /**
     * Replaces every non-overlapping occurrence from left to right. A null input is returned as
     * null.
     */
    private static String replaceCharacterSequence(String input, String search, String replace) {
        if (input == null) {
            return input;
        }

        int endPos = input.indexOf(search);
        if (endPos == -1) {
            return input;
        }

        int searchLength = search.length();
        StringBuffer returnValue = new StringBuffer(input.length());
        int startPos = 0;
        while (endPos > -1) {
            returnValue.append(input.substring(startPos, endPos));
            returnValue.append(replace);

            startPos = endPos + searchLength;
            endPos = input.indexOf(search, endPos + searchLength);
        }
        returnValue.append(input.substring(startPos));

        return returnValue.toString();
    }

    /**
     * This will counteract what may previously have been done by the
     * xmlizeElementName method...or just in case someone didn't want to
     * normalize their element names and had manually done so in the xpath.
     *
     * @param elementName the element name which may be in XML format
     * @return the element name converted to be Element Path friendly
     */
    public static String normalizeElementName(String elementName) {
        String elementNm = elementName;
        elementNm = replaceCharacterSequence(elementNm, INTERNAL_ELEMENT_DOT_ESCAPE_SEQUENCE, IXMLConstants.ELEMENT_DOT_ESCAPE_SEQUENCE);

        int startPos = 0;
        int endPos = elementNm.indexOf(IXMLConstants.DEFAULT_ELEMENT_PATH_DELIMITER);

        if (endPos == -1) {
        	return elementNm;
        }

        StringBuffer normalizedElementName = new StringBuffer(elementNm.length());

        while (endPos != -1) {
            // Plain periods get escaped and already escaped ones are kept as they are. For
            // example, "A.B\.C" becomes "A\.B\.C".
            String testDelimiter = endPos > 0 ? elementNm.substring(endPos - 1, endPos + 1) : "";
            if (!IXMLConstants.ELEMENT_DOT_ESCAPE_SEQUENCE.equals(testDelimiter)) {
                normalizedElementName.append(elementNm.substring(startPos, endPos));
                normalizedElementName.append(IXMLConstants.ELEMENT_DOT_ESCAPE_SEQUENCE);
            } else {
                normalizedElementName.append(elementNm.substring(startPos, endPos + 1));
            }

            startPos = endPos + 1;
            endPos = elementNm.indexOf(IXMLConstants.DEFAULT_ELEMENT_PATH_DELIMITER, startPos);
        }

        normalizedElementName.append(elementNm.substring(startPos));

        return normalizedElementName.toString();
    }

    /**
     * Converts escaped periods contained within an element name back to plain periods, giving the element name as it
     * appears in XML.
     *
     * @param elementName the element name containing escaped periods
     * @return the string
     */
    public static String xmlizeElementName(String elementName) {
        // For example, "A\.B" becomes "A.B".
        return replaceCharacterSequence(elementName, IXMLConstants.ELEMENT_DOT_ESCAPE_SEQUENCE, IXMLConstants.DEFAULT_ELEMENT_PATH_DELIMITER);
    }

    /**
     * De-Normalize the element path state by replacing period escape sequences with an internal sequence.
     *
     * @param elementPath the element path string to fix
     * @return an element path mostly suitable for xml parsing
     */
    private static String deNormalizeElementPath(String elementPath) {
        return replaceCharacterSequence(elementPath, IXMLConstants.ELEMENT_DOT_ESCAPE_SEQUENCE, INTERNAL_ELEMENT_DOT_ESCAPE_SEQUENCE);
    }

    /**
     * Returns the input with single quotes replaced by double quotes, before the "@@"
     * substitution.
     */
    public String getXPathString() {
        return xpathString;
    }
}
