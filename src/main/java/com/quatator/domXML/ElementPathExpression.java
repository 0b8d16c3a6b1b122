package com.quatator.domXML;

import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.domXML.changemanagement.ids.comprehensive.IdTrackingItem;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 *         <h3>Description</h3>
 *         <p>ElementPathExpression represents an element path such as
 *         "univ.student.id" along with any special expressions
 *         associated with any element as well.</p>
 *         <p>It stores attached special expressions and supports structure
 *         comparison of element paths designated with DBXPath as their path
 *         expressions.</p>
 *
 */
public class ElementPathExpression
        implements Comparable<ElementPathExpression>, Serializable {

    /**
     * Serialization covers the element lists, the expression map and the cached strings, so every
     * SpecialExpression held in the map must itself be serializable.
     */
    private static final long serialVersionUID = 2281001702966634995L;

    public static final int ATTRIBUTE_TYPE = 1;

    public static final int POSITION_TYPE = 2;

    public static final int ELEMENT_TYPE = 3;

    public static final int COMPOUND_TYPE = 4;

    /**
     * Returned by getSpecialExpressionType when the element has no special expression list at all.
     */
    public static final int NO_TYPE = -1;

    private static final String ELEMENT_NAME_DELIMITERS = "..";

    private static final String EXPRESSION_DELIMITERS = "[]";

    /**
     * setExpression hands both delimiter kinds to the parser so that brackets come back as their
     * own tokens; reassembleExpression splits on element name delimiters only.
     */
    private static final String DELIMITERS = ELEMENT_NAME_DELIMITERS + EXPRESSION_DELIMITERS;

    /** Map of all special expressions associated with an element */
    private final Map<String, List<SpecialExpression>> elementToExpressMap = new HashMap<>();

    /** List of all elements involved in the entire xpath expression */
    private final List<String> elementHierarchy = new LinkedList<>();

    /** List of all elements involved in the entire xpath expression as well as their associated special expressions if any */
    private final List<String> elementHierarchyWithSpecialExpressions = new LinkedList<>();

    /** Cached element path without any special expressions */
    private String expressionWithOnlyElementHierarchy;

    /** Cached element path including its special expressions */
    private String expressionWithSpecialExpressions;

    /**
     * Only setExpression sets this; setSinglePredicateAt leaves it as it was.
     */
    private boolean hasSubstitutableVariables;

    /**
     * Predicates containing an operator character or the words or, and, mod or div are copied
     * verbatim into the W3C path instead of being rebuilt as token="value".
     */
    private static final Pattern REAL_XPATH_PATTERN =
            Pattern.compile("[" + Pattern.quote("|+-*<>!") + "]|\\b(or|and|mod|div)\\b");

    /**
     * A special ElementPathExpression that represents the root of all
     * ElementPathExpressions.
     */
    public static final ElementPathExpression ROOT = new ElementPathExpression();

    /**
     * Default constructor.
     */
    public ElementPathExpression() {
        super();
    }

    /**
     * Construct an ElementPathExpression from the given element path combined with
     * any DBXPath style special expressions.
     * @param expression alias or element path expression with any database style
     * special expressions as well.
     */
    public ElementPathExpression(String expression) {
        super();
        setExpression(expression);
    }

    /**
     * Get the database style token associated with this expression.
     * @param elementName the element to search on
     * @return token or null if no token or more than one exists for this element name.
     */
    public String getToken(final String elementName) {
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        if ((null != associatedExpressions)
                && (associatedExpressions.size() == 1)) {
            final SpecialExpression expressionIn = associatedExpressions.get(0);
            return expressionIn.getToken();
        }
        return null;
    }

    /**
     * Get the value associated with this expression.
     * @param elementName the element to search on
     * @return value or null if no value or more than one exists for this element name.
     */
    public String getValue(final String elementName) {
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        if ((null != associatedExpressions)
                && (associatedExpressions.size() == 1)) {
            final SpecialExpression expressionIn = associatedExpressions.get(0);
            return expressionIn.getValue();
        }
        return null;
    }

    /** Get an element name from the element hierarchy */
    public String getElementName(final int position) {
        // Valid positions run from 0 to elementCountInHierarchy() - 1; anything else throws.
        if ((position < elementHierarchy.size()) && (position >= 0)) {
            return elementHierarchy.get(position);
        } else {
            throw new IllegalArgumentException("Invalid position value of "
                     + position + " encountered");
        }
    }

    /** Get the last element name in the element hierarchy */
    public String getLastElementName() {
      // On an empty hierarchy, such as ROOT, this asks for position -1 and throws
      // IllegalArgumentException.
      return getElementName(elementHierarchy.size() - 1);
    }

    /**
     * Set the associated SpecialExpression at a given position in this element hierarchy.
     * @param expression the SpecialExpression to associate with the specified element
     * @param elementName the name of the element directly at this position
     * @param position the position in the hierarchy of this element
     */
    public void setSinglePredicateAt(final SpecialExpression expression,
            String elementName, final int position) {
        // remember the original element name
        String elementNm = elementName;
        // if the previous exists then recalculate all added elements past that point
        if (position < elementHierarchy.size()) {
            // Truncates both lists from the position onward, so a call with position == size only
            // appends.
            ListIterator<String> elements1 = getElementHierarchyIterator(position);
            ListIterator<String> elements2 = getElementHierarchyWithSpecialExpressionsIterator(position);
            while (elements1.hasNext()) {
                final String deleteElementName = elements1.next();
                // The two lists hold one entry per element, so both iterators advance together and
                // each must be on its current entry before remove().
                elements2.next();
                // Expressions are keyed by element name, so removing a name also drops the
                // expressions of an earlier element with the same name.
                elementToExpressMap.remove(deleteElementName);
                elements1.remove();
                elements2.remove();
            }

        }
        // A null element name only truncates and rebuilds the cached strings; getParent relies on
        // this to drop the last element.
        if (null != elementNm) {
            elementNm = XPathParser.normalizeElementName(elementNm);
            // The real elementName without any dbxpath special expressions.
            elementHierarchy.add(elementNm);
            // The version that tacks on any dbxpath special expression
            //  provided with this element name.
            if ((null != expression) &&
                    expression.getSpecialExpressionType() != NO_TYPE) {
                // Only an expression whose type is not NO_TYPE is attached. It is wrapped in
                // brackets exactly as originally written.
                final String predString = '['
                         + expression.getOriginalExpression() + ']';
                elementHierarchyWithSpecialExpressions
                        .add(elementNm + predString);
                // build up a list of special expressions for the
                // element
                final List<SpecialExpression> associatedSpecialExpressions =
                        new LinkedList<>();
                associatedSpecialExpressions.add(expression);
                //
                // associate this special expression list with the
                // element
                elementToExpressMap.put(elementNm,
                         associatedSpecialExpressions);
            } else {
                elementHierarchyWithSpecialExpressions.add(elementNm);
            }
        }
        // cache element path expressions
        StringBuffer rebuildExpression = new StringBuffer(256);
        // Both cached strings are rebuilt from the lists rather than from parser output, because
        // the hierarchy was just edited in place.
        ListIterator<String> elements = getElementHierarchyIterator(0);
        while (elements.hasNext()) {
            String elName = elements.next();
            APDOMFactory.constructElementPath(rebuildExpression, elName);
        }
        // DBXPath style
        expressionWithOnlyElementHierarchy = rebuildExpression.toString();
        // Re-attaches each element's expressions from the map onto the bare path.
        expressionWithSpecialExpressions = reassembleExpression(expressionWithOnlyElementHierarchy);
    }


    /**
     * Set the xpath expression within this object with all associated DBXPath
     * Special expressions.
     * @param expression xpath expression with any associated special expressions.
     */
    public void setExpression(String expression) {
        // State is cleared so that an existing instance can be re-parsed.
        hasSubstitutableVariables = XPathVariableSubstitutor.containsVariables(expression);
        elementHierarchy.clear();
        elementToExpressMap.clear();
        elementHierarchyWithSpecialExpressions.clear();
        final XPathParser expressionParserLocal =
                 XPathParser.create(expression, DELIMITERS, true);
        final StringBuilder bareBonesExpression = new StringBuilder();
        String aPredicate = null;
        String anElement = null;
        String extraElement = null;
        boolean inPredicate = false;
        boolean isElement = true;
        // When the parser yields the tokens a . b [ x ] . c, the loop gives hierarchy [a, b, c],
        // the expression list [a, b[x], c], the bare path "a.b.c" and the map entry b ->
        // parse("x").
        while (expressionParserLocal.hasMoreTokens()) {
            final String theToken = expressionParserLocal.nextToken();
            final String theDelimiter = theToken;
            // Inside a predicate a dot is not a delimiter. It falls through to the last branch and
            // becomes part of the predicate text.
            if ((ELEMENT_NAME_DELIMITERS.indexOf(theToken) != -1)
                    && !inPredicate) {
                isElement = true;
                // add it to the bare-bones version
                bareBonesExpression.append(theDelimiter);
            } else if (EXPRESSION_DELIMITERS.indexOf(theToken) != -1) {
                isElement = false;
                if ("[".equals(theToken)) {
                    inPredicate = true;
                } else {
                    // The closing bracket parses all predicate text gathered since '[' and
                    // attaches it to the most recent element. The map key is the raw token, while
                    // lookups normalize the name first.
                    inPredicate = false;
                    final String theActualPredicate = '[' + aPredicate + ']';
                    // add special expression to the current tag
                    // (i.e. <group>.<name>)
                    final List<SpecialExpression> xpexpressions = SpecialExpression
                            .parse(aPredicate);
                    // associate expression with tag
                    elementToExpressMap.put(anElement, xpexpressions);
                    // add in tag+special expression for the
                    // <version-with-predicates> version
                    elementHierarchyWithSpecialExpressions
                            .add(anElement + theActualPredicate);
                    // Resetting here keeps the next predicate from appending to this one.
                    aPredicate = null;
                }
            } else if ("=".equals(theToken)) {
                // '=' tokens are skipped
            }
            else {
                // isElement stays false after ']' until the next element name delimiter, so tokens
                // in between count as predicate text.
                if (isElement) {
                    // if this isn't the first element
                    if (null != extraElement) {
                        // add the previous tag which
                        // doesn't have any attached special expressions
                        elementHierarchyWithSpecialExpressions
                                .add(extraElement);
                    }
                    // and now the current tag although we may not
                    // know if it has any attached special expressions
                    anElement = theToken;
                    extraElement = theToken;
                    // add the tag to our list
                    elementHierarchy.add(anElement);
                    // remember what the full element situation looked like as well without special
                    // expressions
                    bareBonesExpression.append(anElement);
                } else {
                    // A predicate may arrive as several tokens; they are concatenated without
                    // separators.
                    if (aPredicate == null) {
                        aPredicate = theToken;
                    } else {
                        aPredicate += theToken;
                    }
                    // We have now just added the last element with
                    // attached special expressions
                    extraElement = null;
                }
            }
        }
        // if this isn't the first element
        if (null != extraElement) {
            // add the final tag which doesn't have any attached special expressions
            elementHierarchyWithSpecialExpressions.add(extraElement);
        }
        // cache element path expressions
        // DBXPath style
        expressionWithOnlyElementHierarchy = bareBonesExpression.toString();
        // w3cpath style
        expressionWithSpecialExpressions = expressionParserLocal.getXPathString();
        // The final value is taken from the parser's output string and replaces the one computed
        // from the raw input.
        hasSubstitutableVariables = XPathVariableSubstitutor.containsVariables(expressionWithSpecialExpressions);
    }

    /**
     * Rebuilds the bracketed form from a bare path. With b holding expressions p and q, "a.b"
     * becomes "a.b[p && q]"; all of an element's expressions share one bracket.
     */
    public String reassembleExpression(String expressionList) {
        final XPathParser expressionParserLocal =
                 XPathParser.create(expressionList, ELEMENT_NAME_DELIMITERS, true);
        StringBuilder transformedSpecialExpression = new StringBuilder(expressionList.length());
        while (expressionParserLocal.hasMoreTokens()) {
            final String theToken = expressionParserLocal.nextToken();
            final String theDelimiter = theToken;
            if (ELEMENT_NAME_DELIMITERS.indexOf(theToken) != -1) {
                // delimiter: copy as is
                transformedSpecialExpression.append(theDelimiter);
            } else {
                // element name: copy it followed by its special expressions
                transformedSpecialExpression.append(theDelimiter);
                // Lookup is by name, so every element in the path with that name gets the same
                // brackets.
                List<SpecialExpression> specialExpressionList = getElementQualifierList(theToken);
                if ((specialExpressionList != null) && (specialExpressionList.isEmpty() == false)) {
                    Iterator<SpecialExpression> specialExpressionListIT = specialExpressionList.iterator();
                    StringBuilder buffer = new StringBuilder(64);
                    buffer.append("[");
                    int count = 0;
                    while (specialExpressionListIT.hasNext()) {
                        SpecialExpression specialExpression = specialExpressionListIT.next();
                        if (count > 0) {
                            buffer.append(" && ");
                        }
                        buffer.append(specialExpression.getOriginalExpression());
                        count++;
                    }
                    buffer.append("]");
                    transformedSpecialExpression.append(buffer);
                }
            }
        }
        return transformedSpecialExpression.toString();
    }

    /**
     * Easy get of a list of the special expressions associated with an
     * element name.
     * @param elementNameIn the name of the element to get the expression for
     */
    public List<SpecialExpression> getElementQualifierList(
            final String elementNameIn) {
        // The name is normalized before lookup, so a caller may pass either the raw or the
        // normalized form.
        return elementToExpressMap.get(XPathParser
                .normalizeElementName(elementNameIn));
    }

    /**
     * Get a database xpath expression that includes only the element names
     * themselves (without any special expressions.)
     */
    public String getExpressionWithOnlyElementHierarchy() {
        return expressionWithOnlyElementHierarchy;
    }

    /**
     * Get a database xpath expression that includes both the element names
     * and large list of applied special expressions. 
     */
    public String getExpressionWithAllPredicates() {
        return expressionWithSpecialExpressions;
    }

    /**
     * Get an iterator over the element names starting at the given position.
     * @param startElementHierarchy the starting position
     * @return iterator over the element hierarchy
     */
    public ListIterator<String> getElementHierarchyIterator(int startElementHierarchy) {
        return elementHierarchy.listIterator(startElementHierarchy);
    }

    /**
     * Get an iterator over the element names with their special expressions
     * starting at the given position.
     * @param startElementHierarchy the starting position
     * @return iterator over the element hierarchy with special expressions
     */
    public ListIterator<String> getElementHierarchyWithSpecialExpressionsIterator(int startElementHierarchy) {
        return elementHierarchyWithSpecialExpressions.listIterator(startElementHierarchy);
    }
    
    /** Get the special expression type (ATTRIBUTE_TYPE, POSITION_TYPE, ELEMENT_TYPE, COMPOUND_TYPE)
     * associated with the element name
     */
    public int getSpecialExpressionType(String elementName) {
         // An absent list gives NO_TYPE. A list of exactly one gives that expression's own type.
         // Any other size, including an empty list, gives COMPOUND_TYPE.
         int type = NO_TYPE;
         final List<SpecialExpression> associatedExpressions =
                 getElementQualifierList(elementName);
         if (null != associatedExpressions) {
             if (associatedExpressions.size() == 1) {
                 SpecialExpression onlySpecialExpression = associatedExpressions.get(0);
                 type = onlySpecialExpression.getSpecialExpressionType();
             }
             else {
                 type = COMPOUND_TYPE;
             }
         }
         return type;
    }

    /**
     * The right way to build an element path...
     * @param existingParentElementPath
     * @param childElementName
     * @return the element path of the child
     */
    public static String buildNextElementPath(String existingParentElementPath, String childElementName) {
        return APDOMFactory.constructElementPath(existingParentElementPath, childElementName);
    }
  
    /** Get the number of elements in the hierarchy expressed by this object. */
    public int elementCountInHierarchy() {
        return elementHierarchy.size();
    }

    /**
     * Does the given element name have a special expression assigned to it?
     * @param elementName the element name to check for a special expression
     * @return true if the element name has a special expression
     */
    public boolean hasSpecialExpressionFor(String elementName) {
        // A single expression whose own type is NO_TYPE also counts as none here.
        return (getSpecialExpressionType(elementName)) != NO_TYPE;
    }
    
    /**
     * Does the given element name use any element ID values?
     * @param elementName The element name to check for ID usage
     * @return <code>true</code> if the provided element name uses ID values
     */
    public boolean usesIdInExpression(String elementName) {
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        if (null != associatedExpressions) {
            Iterator<SpecialExpression> iterator = associatedExpressions.iterator();
            while (iterator.hasNext()) {
                SpecialExpression expression = iterator.next();
                // Only an expression whose value is exactly "@id" counts; other types of
                // expression are not checked.
                if ("@id".equals(expression.getValue())) {
                    return true;
                }
            }
        }   
        return false;
    }

    /**
     * Does the given element name have a special expression of a given type?
     * @param aParticularType What type of special expression is allowed?
     * @param elementName name of the element whose special expressions need be searched.
     * @return <code>true</code> if the element has a special expression of the given type
     */
    public boolean containsSpecialExpressionOfType(String elementName, int aParticularType) {
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        if (null != associatedExpressions) {
            Iterator<SpecialExpression> iterator = associatedExpressions.iterator();
            while (iterator.hasNext()) {
                SpecialExpression expression = iterator.next();
                if (expression.getSpecialExpressionType() == aParticularType) {
                    return true;
                }
            }
        }   
        return false;
    }
    /**
     * Get the first special expression of a given type for the element name.
     * @param elementName name of the element whose special expressions need be searched.
     * @param aParticularType the special expression type to look for
     * @return the matching special expression or null if none
     */
    public SpecialExpression getSpecialExpressionByType(String elementName, int aParticularType) {
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        if (null != associatedExpressions) {
            Iterator<SpecialExpression> iterator = associatedExpressions.iterator();
            while (iterator.hasNext()) {
                SpecialExpression expression = iterator.next();
                if (expression.getSpecialExpressionType() == aParticularType) {
                    return expression;
                }
            }
        }   
        return null;
    }
    /**
     * Does the element match 1) the special expression and 2) the other
     * requirements of the xpath expression (i.e. attribute values along the way
     * or relative positions?) This operation does not support the position of the 
     * passed element compared to elements in its same scope - if that is needed use
     * the search by scope function.
     * 
     * @param element the root element to start the query
     * @param relativePosition the position to match if relative position matching is allowed.
     * @param fullyQualifiedDocumentId the id to match against the position
     * @return <code>true</code> if the element matches
     */
    public boolean matchesSpecialExpression(Element element, int relativePosition, int fullyQualifiedDocumentId) {
        return matchesSpecialExpression(element, relativePosition, fullyQualifiedDocumentId, null);
    }
    
    /**
     * Does the element match 1) the special expression and 2) the other
     * requirements of the xpath expression (i.e. attribute values along the way
     * or relative positions?) This operation does not support the position of the 
     * passed element compared to elements in its same scope - if that is needed use
     * the search by scope function.
     * 
     * @param element the root element to start the query
     * @param relativePosition the position to match if relative position matching is allowed.
     * @param fullyQualifiedDocumentId the id to match against the position
     * @param fieldIdsToTrack receives the matched items, may be null
     * @return <code>true</code> if the element matches
     */
    boolean matchesSpecialExpression( Element element, int relativePosition, int fullyQualifiedDocumentId, List<IdTrackingItem> fieldIdsToTrack) {
        final String elementName = element.getName();
        final List<SpecialExpression> associatedExpressions =
                getElementQualifierList(elementName);
        // if no special expressions involved
        if (null == associatedExpressions) {
          // An element without special expressions never matches here, even though nothing
          // constrains it.
          return false;
        }
        final Namespace ns = element.getNamespace();
        final Iterator<SpecialExpression> iterator = associatedExpressions.iterator();
        // Starts as true and is set to false in the loop if no match is found.
        boolean matchFound = true;
        // Every expression must match. The loop stops at the first failure, and a type not handled
        // below leaves matchFound false.
        while (iterator.hasNext() && matchFound) {
           matchFound = false;
           final SpecialExpression specialExpression = iterator.next();
           final int specialExpressionType = specialExpression.getSpecialExpressionType();
           if (ATTRIBUTE_TYPE == specialExpressionType) {
               final String attributeValue = element.getAttributeValue(specialExpression.getToken());
               matchFound = specialExpression.matches(attributeValue);
               if (matchFound && fieldIdsToTrack != null) {
                   APDataCollection.FieldId fieldIdToTrack = APDataCollection.FieldId.create(this, specialExpression.getToken());
                   fieldIdsToTrack.add(new IdTrackingItem(fieldIdToTrack, element, null, attributeValue));
               }
           } else if (POSITION_TYPE == specialExpressionType) {
             // A relative position of -1 means positions are not compared; the predicate passes
             // and nothing is tracked.
             if (relativePosition == -1) {
                matchFound = true;
            } else {
                matchFound = specialExpression.matches(fullyQualifiedDocumentId, relativePosition);
                if (matchFound && fieldIdsToTrack != null) {
                    APDataCollection.FieldId fieldIdToTrack = APDataCollection.FieldId.create(this, null);
                    fieldIdsToTrack.add(new IdTrackingItem(fieldIdToTrack, element, null, null));
                }
            }
           } else if (ELEMENT_TYPE == specialExpressionType) {
               // handle partial sub-tree paths here.
               final String partialSubElementPath = specialExpression.getToken();
               // The token is a sub-path walked down from this element by child name, in the
               // element's own namespace.
               final XPathParser parser = 
                   XPathParser.create(partialSubElementPath);
               Element parentElement = element;
               Element childElement = null;
                while (parser.hasMoreTokens() && parentElement != null) {
                    final String childElementName =
                         XPathParser.xmlizeElementName(parser.nextToken());
                    // because the DOM object is case sensitive.
                    childElement = parentElement.getChild(childElementName, ns);
                    // Intermediate segments follow only the first child with that name. At the
                    // last segment every same-named sibling is tried, and the first whose text
                    // matches wins.
                    if (!parser.hasMoreTokens()) {
                        if (childElement != null) {
                            List<Element> childElements =
                                parentElement.getChildren(childElementName, ns);
                            final int childElementCount = childElements.size();
                            for (int ix = 0; (!matchFound) && (ix < childElementCount); ix++) {
                                Element anotherChildElement = childElements.get(ix);
                                final String attributeValue = anotherChildElement.getText();
                                matchFound = specialExpression.matches(attributeValue);
                                if (matchFound && fieldIdsToTrack != null) {
                                    // The tracked field id is the path of the matching child,
                                    // built without id predicates.
                                    APDataCollection.FieldId fieldIdToTrack = APDataCollection.FieldId.create(create(anotherChildElement, false), null);
                                    fieldIdsToTrack.add(new IdTrackingItem(fieldIdToTrack, anotherChildElement, null, attributeValue));
                                }
                            }
                        }
                    }
                    // A missing child sets parentElement to null and ends the walk with no match.
                    parentElement = childElement;
                }
            }
        }
        return matchFound;
    }

    /**
     * Does the passed relative position relate to the given id <b>if</b> the
     * xpath requires positional specification to determine uniqueness?
     * 
     * @param element the element to check against
     * @param id the id being tested
     * @param aPosition the position
     * @return <code>true</code> if the passed id and relative position match
     *         positionally in the given element xpath
     */
    public static boolean relativePositionMatchesId(Element element, int id, int aPosition) {
      // Only the two numbers are compared; the element is not consulted.
      return (id == aPosition);
    }

    /**
     * Does the given xpath have any special expressions associated with it?
     * @param expression the xpath expression that may or may not have
     * special expressions associated with it.
     * @return <code>true</code> if the given expression has any special expressions.
     */
    public static boolean containsSpecialExpression(String expression) {
        // Any '[' counts, wherever it occurs; a null expression throws NullPointerException.
        return (expression.indexOf('[') != -1);
    }

  /**
   * Does the given element name uses dynamic ID?
   */
  boolean usesDynamicId(String productVersion, String elementName) {
      boolean usesDynamicId = false;
      // Does the given special expression use dynamic ID?
      if (containsSpecialExpressionOfType(elementName, POSITION_TYPE)) {
          if (usesIdInExpression(elementName)) {
              usesDynamicId = true;
          }
      } else {
          // Metadata is consulted only when a product version is given and the element has no
          // special expression; a repeating element then counts as dynamic.
          if ((productVersion != null) && (getSpecialExpressionType(elementName) == NO_TYPE)) {
              String elementPathLookup = APDOMFactory.getElementPathFromAliasName(buildElementPath(elementName));
              APDOMMetaInfo metaInfo = APDOMFactory.getMetaInfo(productVersion, elementPathLookup);
              if (metaInfo != null) {
                  usesDynamicId = metaInfo.isRepeating();
              }
          } 
      } 
      return usesDynamicId;
  }

  /**
   * Builds the path up to and including the first element with this name. For hierarchy [a, b, c]
   * and name b, only a and b are added. Returns null if the name is absent.
   */
  private String buildElementPath(String elementName) {
      StringBuffer path = new StringBuffer();
      boolean foundElementName = false;
      for (String name : elementHierarchy) {
          APDOMFactory.constructElementPath(path, name);
          if (elementName.equals(name)) {
              foundElementName = true;
              break;
          }
      }
      return (foundElementName) ? path.toString() : null;
  }

    /**
     * True when compare is a prefix of this path by element name, and every predicate compare has
     * on a shared element is matched here by a predicate with the same token. An empty compare is
     * always found.
     */
    public boolean foundIn(ElementPathExpression compare) {
        boolean foundIn = true;
        // This guard also keeps thisHierarchyIterator from running out inside the loop below.
        if (compare.elementCountInHierarchy() > elementCountInHierarchy()) {
            return false;
        }
        Iterator<String> compareHierarchyIterator = compare.getElementHierarchyIterator(0);
        Iterator<String> thisHierarchyIterator = getElementHierarchyIterator(0);
        while (compareHierarchyIterator.hasNext()) {
            String thisElementName = thisHierarchyIterator.next();
            String compareElementName = compareHierarchyIterator.next();
            if (compareElementName.equals(thisElementName) == false) {
                return false;
            }

            List<SpecialExpression> thisSpecialExpressions = getElementQualifierList(thisElementName);
            List<SpecialExpression> compareSpecialExpressions = compare.getElementQualifierList(thisElementName);
            
            // Unless both paths have special expressions for this element, only the element names are compared
            if(compareSpecialExpressions == null || thisSpecialExpressions == null){
                continue;
            }
            
            Iterator<SpecialExpression> compareSpecialExpressionsIterator = compareSpecialExpressions.iterator();
            // Every predicate of compare needs a predicate with the same token here that matches it.
            while (compareSpecialExpressionsIterator.hasNext()) {
                SpecialExpression comparePredicate = compareSpecialExpressionsIterator.next();
                Iterator<SpecialExpression> thisSpecialExpressionsIterator = thisSpecialExpressions.iterator();
                boolean foundMatchingPredicate = false;
                SpecialExpression thisPredicate = null;
                while (thisSpecialExpressionsIterator.hasNext()) {
                    thisPredicate = thisSpecialExpressionsIterator.next();
                    // Only the first predicate here with an equal token is tried; later ones with
                    // the same token are ignored.
                    if (thisPredicate.getToken().equals(comparePredicate.getToken())) {
                        foundMatchingPredicate = true;
                        break;
                    }
                }
                if (foundMatchingPredicate) {
                    if (thisPredicate.matches(comparePredicate) == false) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return foundIn;
    }
    
    /**
     * A null element gives an empty expression, which prints as "ROOT".
     */
    public static ElementPathExpression create(Element aElement, boolean productVersionSpecial) {
        Element elem = aElement;
        ElementPathExpression xPath = new ElementPathExpression();

        // handle the case where we might pass a null element
        // across to this constructor.
        if (elem == null) {
          return xPath;
        }

        // define the position of the element
        Stack<Element> stack = new Stack<Element>();
        Element parent = null;
        // Elements are pushed leaf first while walking up. The walk stops below the topmost
        // element, which never enters the path. For R > A >
        // B, create(B) yields the path A.B.
        while (true) {
            // based on the parent if exists
            parent = elem.getParentElement();
            // an element without a parent is itself the topmost element
            if (parent == null) {
                break;
            }
            // store current
            stack.push(elem);
            // stop once the parent is the root element
            if (parent.getParentElement() == null) {
                break;
            } else {
                // the parent becomes the new current and we need a new parent
                elem = parent;
            }
        }

        // reset the position counter
        int pos = 0;
        // while there are nodes on the stack
        while (stack.empty() != true) {
            // get a node
            elem = stack.pop();
            // Popping yields topmost first, so pos always equals the current hierarchy size and
            // each call appends.
            String idValue = elem.getAttributeValue("id");
            // add each segment to the construction of the xpath
            SpecialExpression predicate = null;
            // An id predicate is added only in productVersionSpecial mode, and only when the
            // element has an id attribute.
            if (productVersionSpecial && (idValue != null)) {
                predicate = IdPredicate.create(idValue);
            }
            xPath.setSinglePredicateAt(predicate, elem.getName(), pos);
            pos++;
        }

        return xPath;
    }

    public static ElementPathExpression create(Aggregate aAggregate, boolean productVersionSpecial) {
        Element element = null;
        if (aAggregate != null) {
          element = aAggregate.getElement();
        }
        // A null aggregate reaches create(Element) with null and so returns an empty expression.
        return create(element, productVersionSpecial);
    }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
      // Only the default constructor and create(null) leave this null.
      if (expressionWithSpecialExpressions == null) {
        return "ROOT";
      }
      // w3cpath expression
      return expressionWithSpecialExpressions;
      }

  /**
   * For sorting the element names alphabetically.
   * @param compare ElementPathExpression to compare object to
   * @return negative int if this object is smaller
   */
  @Override
  public int compareTo( ElementPathExpression compare) {
    // Orders by the full expression string, predicates included. ROOT has no string to compare.
    return this.expressionWithSpecialExpressions.compareTo(compare.expressionWithSpecialExpressions);
  }

  /**
   * Do both objects contain same decomposed elements in the same order <b>and</b> attached
   * special expressions?
   * @param obj object to compare
   * @return <code>true</code> if both objects of type ElementPathExpression and containing
   *     the same decomposed element arrays and attached special expressions.
   */
  @Override
  public boolean equals(Object obj) {
    if( this == obj) {
     return true;
    }
    if( obj instanceof ElementPathExpression) {
      return ElementPathExpression.areEqual(this, (ElementPathExpression)obj);
    }
    else {
      return false;
    }
  }

  /**
   * Are both ElementPathExpression instances equal to one another in terms of source decomposed element arrays
   * as well as any attached special expressions?
   * @param xpath1 first instance to compare
   * @param xpath2 second instance to compare
   * @return <code>true</code> if both objects of type ElementPathExpression and containing
   *     the same decomposed element arrays and attached special expressions.
   */
  public static boolean areEqual(ElementPathExpression xpath1, ElementPathExpression xpath2) {
    if( xpath1 == xpath2) {
      return true;
    }
    if( (xpath1 == null) || (xpath2 == null)) {
      return false;
    }
    // Equality, like hashCode and compareTo, uses only the full expression string, not the element
    // lists or the map.
    return StringUtilities.areEqual(xpath1.expressionWithSpecialExpressions, xpath2.expressionWithSpecialExpressions);
  }

  /**
   * Hash code of the expression including its special expressions.
   * @return the hash code, 0 for the root expression
   */
  @Override
  public int hashCode() {
    // Consistent with equals: both use only expressionWithSpecialExpressions.
    int expHashCode = (expressionWithSpecialExpressions != null) ? expressionWithSpecialExpressions.hashCode() : 0;
    return expHashCode;
  }

  public boolean hasSubstitutableVariables() {
      return hasSubstitutableVariables;
  }
  
  /**
   * Elements are joined with '/', and dots inside an element name also become '/'. Predicates are
   * rebuilt from the map, not copied from the cached string.
   */
  public String getW3CXPath() {
      int count = 0;
      StringBuilder w3cXPath = new StringBuilder();
      for (String element : elementHierarchy) {
          if (count > 0) {
              w3cXPath.append('/');
          }
          String predicate = "";
          List<SpecialExpression> specialExpressions = getElementQualifierList(element);
          if ((specialExpressions != null) && (false == specialExpressions.isEmpty())) {
              predicate = getW3CPathForSpecialExpressions(specialExpressions);
          }
          element = replaceDotWithSlash(element);
          w3cXPath.append(element);
          w3cXPath.append(predicate);
          count++;
      }
      return w3cXPath.toString();
  }
  
  private String getW3CPathForSpecialExpressions(List<SpecialExpression> specialExpressions) {
      int count = 0;
      StringBuilder w3cXPath = new StringBuilder("[");
      for (SpecialExpression specialExpression : specialExpressions) {
          if (count > 0) {
              w3cXPath.append(" and ");
          }
          String token = specialExpression.getToken();
          String originalExpression = specialExpression.getOriginalExpression();
          Matcher matcher = REAL_XPATH_PATTERN.matcher(originalExpression);
          // An expression with operators is already in XPath form and is copied unchanged.
          if (matcher.find()) {
              w3cXPath.append(originalExpression);
          } else {
              int i;
              // Text before the token is kept only when the token is found past index 0; otherwise
              // the rebuilt form starts with the token.
              if ((i = originalExpression.indexOf(token)) > 0) {
                  w3cXPath.append(replaceDotWithSlash(originalExpression.substring(0, i)));
              }
              token = replaceDotWithSlash(token);
              String value = specialExpression.getValue();
              if (specialExpression.getSpecialExpressionType() == POSITION_TYPE) {
                  // W3C XPath positions start at 1, so a stored 0 is written as "1". A value that
                  // is not an integer throws NumberFormatException.
                  int position = Integer.parseInt(value) + 1;
                  value = Integer.toString(position);
              }
              w3cXPath.append(token);
              w3cXPath.append("=\"");
              w3cXPath.append(value);
              w3cXPath.append("\"");
          }
          count++;
      }
      w3cXPath.append("]");
      return w3cXPath.toString();
  }
  
  /**
   * Searches through and returns the ElementPathExpression for the parent
   * of this ElementPathExpression, if possible.
   * 
   * @see #getParent(String)
   */
  public ElementPathExpression getParent() {
      // A path of zero or one element has the shared ROOT as its parent.
      ElementPathExpression parent = ROOT;
      if (elementHierarchy.size() > 1) {
          // Re-parses the full string so the copy does not share lists with this instance, then
          // drops the last element.
          parent = new ElementPathExpression(expressionWithSpecialExpressions);
          parent.setSinglePredicateAt(null, null, elementHierarchy.size() - 1); 
      }
      return parent;
  }
  
  /**
   * Searches through the given DBXPath to return an ElementPathExpression
   * representing and pointing to the parent element of the final element in
   * said DBXPath.
   * 
   * @param dbxPath a DBXPath describing the path to this element.
   * @return a new ElementPathExpression object
   * @see #getParent()
   */
  public static ElementPathExpression getParent(String dbxPath) {
    return (new ElementPathExpression(dbxPath)).getParent();
  }

  /**
   * String.replace is literal, so "\\." matches backslash-dot. An escaped dot survives as a dot:
   * "a\.b.c" becomes "a.b/c".
   */
  private String replaceDotWithSlash(String apXpath) {  
      String tmp = apXpath;
      tmp = apXpath.replace("\\.", "~");  
      tmp = tmp.replace(".", "/");  
      tmp = tmp.replace("~", ".");    
      return tmp;
  }  
}
