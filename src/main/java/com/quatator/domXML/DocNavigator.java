package com.quatator.domXML;

import com.quatator.domXML.changemanagement.ids.comprehensive.IdTrackingItem;
import com.quatator.domXML.view.TransformSingleValueView;
import com.quatator.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * 
 * <p> This class uses the information prescribed in the ElementPathExpression
 * to traverse an XML document.  The ElementPathExpression will provide separate
 * information about the elements in the hierarchical path, and any special 
 * expressions that are attached to any of the elements.
 */
public class DocNavigator {
	
	private static final Logger LOGGER = LoggingManager.getLogger(TransformSingleValueView.class.getPackage().getName());
	
    /**
     * These four fields describe the most recent findElement call only. They are overwritten on
     * every call, so an instance must not be shared by concurrent traversals.
     */
    private Element lastGoodContext;
    private String lastGoodElementPath;
    private int lastGoodId;
    private int levels;
    private String collectionName;
    private Namespace namespace;
    private IFieldAccessMonitor fieldAccessMonitor;
    private APDataCollection owner;
    
    /**
     * <p>
     * Default constructor.
     */
    public DocNavigator() {
        reset();
    }
    
    /**
     * <p>
     * Request a copy of an existing DocNavigator.
     * 
     * @param src The source instance to copy from. No references are maintained to this instance.
     */
    public DocNavigator(DocNavigator src) {
    	// The field access monitor is not copied, so the copy makes no onRead notifications until
    	// one is set.
    	this.collectionName = src.collectionName;
    	this.namespace = src.namespace;
    	this.owner = src.owner;
    	reset();
    }
    
    /**
     * <p> Resets last elements traversed.</p>
     */
    public final void reset() {
        lastGoodContext = null;
        lastGoodElementPath = "";
        lastGoodId = 0;
        levels = 0;
    }

    /**
     * <p>
     * Gets the last Element context.
     * @return The last Element context.
     */
    public Element getLastGoodContext() 
    {
      return lastGoodContext;
    }
    
    /**
     * <p>
     *    Gets the element path of the last Element.
     *   @return The last sucessfull element path.
     */
    public String getLastGoodElementPath() {
      return lastGoodElementPath;
    }

    /**
     *  <p>
     *     Gets the last repeating index that is used to locate an element.
     *  @return The last repeating index used to locate an element.
     */
    public int getLastGoodId() {
      return lastGoodId;
    }
    
    /**
     * <p>
     *    Gets the number of levels traversed.
     *   @return The number of element levels traversed.
     */
 
    public int getNumberOfLevels() {
      return levels;
    }

    /**
     * <p>
     *   Sets the name of the data collection to assist in the 
     *   location of metainformation about the holding context of the data 
     *   collection.
     * @param collectionNameIn The name of this data collection.
     */
    
    public void setAssociatedCollectionName(String collectionNameIn) {
        collectionName = collectionNameIn;
    }
    
    /**
     * <p>
     *   Sets the holding namespace of the document, if namespaces are used.
     *   @param nsIn The namespace which to assume that the document 
     *   might contain.  (Right now, the namespace does not go beyond the 
     *   element name level, and does not permit multiple namespaces to be 
     *   used simultaneously.)
     */
    public void setNamespace(Namespace nsIn) {
        this.namespace = nsIn;
    }
    /**
     * <p>
     * 
     * Will traverse the XML document starting from the context and traverse 
     * downward, depth first into the document.  
     * As the elements are traversed, special expressions on elements and
     * indexes for repeating elements are checked.
     * @param context The Jdom context from which to start traversal.  
     * Often, the document context.
     * @param elementPathExpression The elements to traverse
     * @param ids The indices for the repeating elements along the way.
     * @return The located element after traversal, using the context, element path and id values.
     */
    public Element findElement(Element context, ElementPathExpression elementPathExpression, int[] ids) {
        // After a failed lookup, the last-good fields describe the deepest level that was
        // resolved.
        reset();
        StringBuffer buildElementName = new StringBuffer("");
        Element element = context;
        // If the first level already fails, the start context counts as last good and levels stays
        // 0.
        lastGoodContext = element;
        ListIterator <String> elementIterator = elementPathExpression.getElementHierarchyIterator(0);
        List<IdTrackingItem> itemsToTrack = null;
        // The tracking list exists only for monitors that manage id attributes. Otherwise null is
        // passed to the predicate match.
        if (fieldAccessMonitor != null && fieldAccessMonitor.managesIdAttributes()) {
            itemsToTrack = new ArrayList<IdTrackingItem>();
        }
        int idIndex = 0;
        while (null != element && elementIterator.hasNext()) {
            String elementName = elementIterator.next();
            APDOMFactory.constructElementPath(buildElementName, elementName);
            APDOMMetaInfo metaInfo = null;
            boolean hasMetaDataAndIsRepeating = false;
            // Meta information is looked up only while unused ids remain. After that, a repeating
            // element without a special expression falls through to the first-child branch.
            if (null != ids && ids.length > idIndex) {
                // Determine if the elementName is appropriate to have
                // an index? some may...some may not.
                metaInfo = APDOMFactory.getMetaInfo(collectionName, buildElementName.toString());
                if (null != metaInfo && metaInfo.isRepeating()) {
                    hasMetaDataAndIsRepeating = true;
                }
            }
            // Repeating elements and elements with special expressions are selected among
            // their same-named siblings; all others are taken as the first matching child.
            if (hasMetaDataAndIsRepeating || elementPathExpression.hasSpecialExpressionFor(elementName)) {
                int expressionType = elementPathExpression.getSpecialExpressionType(elementName);
                // element is cleared before the search so that a miss ends the outer loop.
                List <Element> listChildren = element.getChildren(XPathParser.xmlizeElementName(elementName), namespace);
                element = null;
                int searchId = -1;
                // So that we would search through all of the elements to find the 
                // firt matching element based on the key's, but will select the appropriate field.
                if ((ElementPathExpression.NO_TYPE != expressionType) && (!elementPathExpression.usesIdInExpression(elementName))) {
                    if (elementPathExpression.containsSpecialExpressionOfType(elementName, ElementPathExpression.POSITION_TYPE)) {
                        SpecialExpression specialExpression = elementPathExpression.getSpecialExpressionByType(elementName, ElementPathExpression.POSITION_TYPE);
                        // A non-numeric value makes parseInt throw NumberFormatException.
                        searchId = Integer.parseInt(specialExpression.getValue());
                    }
                } else {
                   
                        if (null != ids && idIndex < ids.length) {
                            searchId = ids[idIndex];
                            idIndex++;
                        } else {
                            // A missing id selects the first same-named sibling, and only a
                            // warning is logged.
                            LOGGER.warning(
                                    "The element: '" +  elementName + "' is used in a repeating context but has no index prescribed. Defaulting index to zero");
                            searchId = 0;
                        }
                    }
                if (expressionType == ElementPathExpression.ATTRIBUTE_TYPE || expressionType == ElementPathExpression.ELEMENT_TYPE
                        || expressionType == ElementPathExpression.COMPOUND_TYPE) {
                    int physicalPosition = 0;
                    int logicalPosition = 0;
                    Iterator <Element> itChildren = listChildren.iterator();
                    boolean allPredicatesMatch = false;
                    while(itChildren.hasNext()) {
                        Element child = itChildren.next();
                        // physicalPosition counts every same-named child, while logicalPosition
                        // counts only children that match the predicates. For example, if of
                        // children A, B, C only B and C match and searchId is 1, C is chosen and
                        // lastGoodId is 1. Without a type 2 expression, the first match wins and
                        // lastGoodId is its physical position.
                        if (elementPathExpression.matchesSpecialExpression(child, -1, -1, itemsToTrack)) {
                            if (!elementPathExpression.containsSpecialExpressionOfType(elementName, ElementPathExpression.POSITION_TYPE)) {
                                element = child;
                                lastGoodId = physicalPosition;
                                allPredicatesMatch = true;
                                break;
                            }        
                            
                            if (elementPathExpression.matchesSpecialExpression(child, logicalPosition, searchId)) {
                                element = child;
                                lastGoodId = logicalPosition;
                                allPredicatesMatch = true;
                                break;
                            } else {
                                logicalPosition++;
                            }
                        }
                        physicalPosition++;
                    }
                    
                    // The monitor hears about tracked items only when a child matched. The list is
                    // cleared after every level either way.
                    if (itemsToTrack != null && !itemsToTrack.isEmpty()) {
                        
                        if(allPredicatesMatch) {
                            for (IdTrackingItem item : itemsToTrack) {
                                fieldAccessMonitor.onRead(owner, item.getKey().getFieldId(), item.getAggregate().getElement(),  ids, item.getDataValue(), elementPathExpression);
                            }
                        }

                        itemsToTrack.clear();
                    }
                    
                    
                } else {
                    // A searchId of -1 here leaves element null, so the traversal stops at this
                    // level.
                    if (searchId != -1) {
                        try {
                            // An out-of-range searchId, including a negative one other than -1, is
                            // caught below and leaves element null.
                            element = listChildren.get(searchId);
                            lastGoodId = searchId;
                        } catch (IndexOutOfBoundsException indexOutOfBoundsEx) {
                            // Index is out of bounds of the documents.  So we will return null
                        }
                    }
                }
            } else {
                // Non-repeating levels take the first child with that name; any later same-named
                // siblings are never reached.
                element = element.getChild(XPathParser.xmlizeElementName(elementName), namespace);
                if (element != null) {
                    lastGoodId = 0;
                }
            }
          // levels counts only the steps that resolved to an element.
          if (null != element) {
            lastGoodElementPath = buildElementName.toString();
            lastGoodContext     = element;
            levels++;
          }
        }
        return element;
    }

    /**
     * <p>
     *    Provides a method which uses the backing jdom data structure
     *   to traverse the document hierarchically for matchable patterns
     * @param context The element where the scan will begin.
     * @param elementPath the XPath like expression with other parameters such as ranges and predicates.
     * @param ids The array of ids in sequence required to deepMatch.
     * @return The located data (an Element), or null if no appropriate 
     * mapping is found for the passed parameters.
     */
    public Element findElement(Element context, String elementPath, int[] ids) {
        ElementPathExpression expression = new ElementPathExpression(elementPath);
        return (findElement(context, expression, ids));
    }
    /** 
     * <p>
     *    Provides a method which uses the backing jdom data structure
     *    to traverse the document hierarchically for matchable patterns
     * @param doc The root from which all hierarchical descents are accessed.
     * @param elementPath the XPath like expression with other parameters such as ranges and predicates.
     * @param ids The array of ids in sequence required to deepMatch.
     *@return The located data (an Element), or null if no appropriate 
     * mapping is found for the passed parameters.
     */
    public Element findElement(Document doc, ElementPathExpression elementPath, int[] ids) {
        return findElement(doc.getRootElement(), elementPath, ids);
    }
    
	/**
	 * <p>Provides method to set the IFieldAccessMonitor and its owner.
	 * The monitor is notified of the ID items read when predicate-based
	 * elements are selected during traversal.
	 *
	 * @param fieldAccessMonitor an interface reference to the field id monitor
	 * @param owner The owner of the associated data collection
	 */
	void setFieldAccessMonitor(IFieldAccessMonitor fieldAccessMonitor, APDataCollection owner) {
        // The monitor and its owner are set together because every onRead notification passes the
        // owner.
        this.fieldAccessMonitor = fieldAccessMonitor;
        this.owner = owner;
    }
}
