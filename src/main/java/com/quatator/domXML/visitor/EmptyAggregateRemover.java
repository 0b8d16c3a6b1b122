package com.quatator.domXML.visitor;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.ArrayHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

/**
 * EmptyAggregateRemover visits all the aggregates and marks for removal all
 * of the aggregates with no children or anything that is not an empty element.
 */
public class EmptyAggregateRemover implements IAPDataCollectionVisitor {
    
    /**
     * Specification that all empty aggregates are to be removed without regard
     * to whether or not this level or previous levels contained non-empty aggregates.
     */     
    public static final int REMOVE_ALL_EMPTY_AGGREGATES = 1;
    
    /**
     * Specification that empty aggregates are to be removed on a level by level basis.
     * Note that if some element descendants are removed, it may facilitate the 
     * removal of others 2 or more levels below the ones removed because of
     * the levels in between be induced to be empty.
     */
    public static final int REMOVE_EMPTY_AGGREGATES_PER_LEVEL = 2;
    
    /**
     * Only REMOVE_EMPTY_AGGREGATES_PER_LEVEL is ever tested, so any other value behaves like
     * REMOVE_ALL_EMPTY_AGGREGATES.
     */
    protected final int option;
    
    /**
     * Filled by visit with elements that have their own text, or that are required, non-repeating
     * and childless. These are never marked for removal.
     */
    protected final Set<Element> nonEmptyAggregatesSet = new HashSet<Element>();
    /**
     * Filled by internalIsEmpty. Both sets are cleared at the start of each removeEmptyAggregates
     * call.
     */
    protected final Set<Element> aggregatesToRemove = new HashSet<Element>();
        
    /**
     * Empty aggregate remover base class constructor.
     */
    public EmptyAggregateRemover(int option) {
        this.option = option;
    }
        
    /**
     * Default constructor.
     */
    public EmptyAggregateRemover() {
        this(REMOVE_ALL_EMPTY_AGGREGATES);
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean visit(APDataCollection apData, Element element, String elementPath, APDOMMetaInfo elementSchemaInfo)  {

        //  Since we can only find empty aggregates, we expect all non-aggregates
        //  to be filtered out by the ignoreElementValue
        //
        if (ignoreElementValue(element, elementPath, elementSchemaInfo))
            return true;

        //  If we have an empty aggregate with a schema entry flagged as required
        //  and that aggregate is neither repeating nor has any child values in the
        //  client data then we should not remove it since some receiving systems
        //  will choke if they do not find a section that they expect.
        //
        if (element.getTextTrim().length() > 0)
            nonEmptyAggregatesSet.add(element);
        else if (elementSchemaInfo != null && elementSchemaInfo.isRequired() && !elementSchemaInfo.isRepeating() && element.getChildren().isEmpty()) 
            nonEmptyAggregatesSet.add(element);

        return true;
    }
        
    /**
     * Convenience method to give subclasses an easy hook for selecting subtrees to ignore.
     */
    protected boolean ignoreElementValue(Element element, String elementPath, APDOMMetaInfo elementSchemaInfo) {
        // An override that returns true makes visit skip the element, so it is never protected and
        // can still be removed if empty.
        return false;
    }

    /**
     * Actual implementation of the character data value empty testing logic.
     */
    private boolean internalIsEmpty(Element element) {
        
        // Emptiness comes from the sets filled by visit, not from the text, so apData.accept(this)
        // must run first. A leaf is empty unless protected; a parent is empty when all of its
        // children are.
        List<Element> children = element.getChildren();
        
        boolean allChildrenAreEmpty = true;
        if (!children.isEmpty()) {
            Iterator<Element> iter = children.iterator();
            while (iter.hasNext()) {
                Element childElement = iter.next();
                boolean thisChildIsEmpty = internalIsEmpty(childElement);
                
                //  If a child is found to be empty, then include it for removal
                //  unless it was an element set as containing data that we are
                //  not allowed to remove.
                //
                if (thisChildIsEmpty) {
                    // Protected children are never marked, even when their subtree counts as
                    // empty.
                    if (!nonEmptyAggregatesSet.contains(childElement))
                        aggregatesToRemove.add(childElement);
                }
                else if (allChildrenAreEmpty)
                    allChildrenAreEmpty = false;
            }

            //  If all the children found were empty, then the children are taken
            //  off the removal set so that the parent can be removed instead
            //
            if (allChildrenAreEmpty) {
                // Example: B holds only the empty leaves C and D. C and D are marked, then
                // unmarked here, and B itself is marked by its own parent, so one removal drops
                // all three. If B is protected, its children stay marked instead.
                if (!nonEmptyAggregatesSet.contains(element)) {
                    Iterator<Element> removeIter = children.iterator();
                    while (removeIter.hasNext()) {
                        Element childElement = removeIter.next();
                        aggregatesToRemove.remove(childElement);
                    }
                }
            }
            //
            // If we are handling level by level and we have found a child element
            // which is marked for removal and has no children, we need to clear this
            // object out of the aggregates to remove so that it can be processed as
            // a non-empty child induced to be non-empty in case a higher level is removed
            //
            else {
                Iterator<Element> removeIter = children.iterator();
                while (removeIter.hasNext()) {
                    Element childElement = removeIter.next();

                    if (childElement.getChildren().isEmpty()) {
                        // With REMOVE_EMPTY_AGGREGATES_PER_LEVEL, empty leaves beside a non-empty
                        // sibling are kept. With the default option they stay marked and are
                        // removed.
                        if (this.option == EmptyAggregateRemover.REMOVE_EMPTY_AGGREGATES_PER_LEVEL)
                            aggregatesToRemove.remove(childElement);
                    }
                    else if (!aggregatesToRemove.contains(childElement))
                        aggregatesToRemove.remove(childElement);
                }
            }

            // A parent's own text is not consulted here; only its children decide the result.
            return allChildrenAreEmpty;
        }

        // A childless element is empty unless visit protected it.
        return !nonEmptyAggregatesSet.contains(element);
    }
    
    /** 
     * Prunes empty aggregates from the data collection.
     * @param apData  The data collection to inspect.
     * @return        An array of ElementPathExpression objects describing the aggregates that were removed.
     */
    public ElementPathExpression[] removeEmptyAggregates(APDataCollection apData) { 
        return removeEmptyAggregates(apData, null);
    }
    
    /** 
     * Prunes empty aggregates from the data collection.
     * @param apData  The data collection to inspect.
     * @param startingAggregate The aggregate to start with when determining which elements in the out tree to remove.
     *                          This would be done primarily for those elements that are only precopied and not getting
     *                          any values written back into them.  If this is the case, this parameter should not be set to 
     *                          null since any out elements that correspond to a precopied pathExpression would be seen 
     *                          as having an empty value and be marked for removal.
     * @return   An array of ElementPathExpression objects describing the aggregates that were removed.
     */
    public ElementPathExpression[] removeEmptyAggregates(APDataCollection apData, Aggregate startingAggregate) {
        
        Element startElement = apData.getRootElement();
        
        // With no starting aggregate, the whole document from the root is searched.
        if (startingAggregate != null)
            startElement = startingAggregate.getElement();
        
        // Clearing both sets lets one instance be reused. Because the state lives in fields, one
        // instance must not run two calls at the same time.
        nonEmptyAggregatesSet.clear();
        aggregatesToRemove.clear();
        
        //  populate the sets of aggregates to be removed and the set we are
        //  not allowed to remove.
        //
        apData.accept(this);
        
        //  Search through the tree starting at this element to find empty aggregates - this method will remove from the aggregatesToRemove set
        //  any aggregates that are found to have content that should not be removed.
        //  An empty start element had its children unmarked, so it goes instead; the root
        //  cannot go, so its unprotected children are marked again.
        //
        if (internalIsEmpty(startElement) && !nonEmptyAggregatesSet.contains(startElement)) {
            if (startElement.getParentElement() != null)
                aggregatesToRemove.add(startElement);
            else
                for (Element childElement : startElement.getChildren())
                    if (!nonEmptyAggregatesSet.contains(childElement))
                        aggregatesToRemove.add(childElement);
        }
                
        Iterator<Element> removeIterator = aggregatesToRemove.iterator();
        List<ElementPathExpression> returnInfoList = new LinkedList<ElementPathExpression>();

        while (removeIterator.hasNext()) {
            Element removeElement = removeIterator.next();
            Element parent = removeElement.getParentElement();
            
            // A parentless element cannot be detached and is left out of the returned paths.
            if (parent != null) {
                // The path is built while the element is still attached to the tree.
                ElementPathExpression xPathInfo = ElementPathExpression.create(removeElement, false);
                returnInfoList.add(xPathInfo);
                parent.removeContent(removeElement);
            }
        }
        
        // The dirty flag follows the marked set, so it is set even when every marked element was
        // parentless.
        if (!aggregatesToRemove.isEmpty()) {
            apData.setDirtyFlag(true);
        }
        
        return ArrayHelper.copyToArray(returnInfoList, ElementPathExpression.class);
    }    
    
    /**
     * Returns true if the given element and all of its descendants have no
     * character data, false otherwise.
     * @param element  The element to test
     * @return true if no element in the hierarchy of the supplied element
     * contains character data.
     */
    public boolean isEmpty(Element element) {
        
        // Unlike internalIsEmpty, this reads the text directly and ignores both sets.
        // Whitespace-only text counts as empty.
        if (element.getTextTrim().length() > 0)
            return false;

        List<Element> children = element.getChildren();
        for(Element child : children) {
            boolean isEmpty = isEmpty(child);
            if (!isEmpty) {
                return false;
            }
        }
        return true;
    }
    
}
