package com.quatator.domXML;

import com.quatator.utils.ArrayHelper;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * <p>
 * Represents a single non-attribute Element in DOM structure.<br/>
 * <br/>
 * The model provides a low level, jdom like representation of the data where attributes are 
 * not considered elements of the tree, as in w3c DOM
 */
public class Aggregate implements Cloneable {
    /** The tree driven data model. */
    private Element element;

    /**
     * <p>
     * Gets an instance of an Aggregate with a null DOM Element reference.     
     */
    public Aggregate() {

    }

    /**
     * <p>
     * Gets an instance of an Aggregate represented by an Element reference.
     * @param element The Element to assign to this Aggregate.
     */
    public Aggregate(Element element) {
        this.element = element;
    }

    /**
     * <p>
     * Constructor. Clones the incoming aggregate.
     * @param aggregate The Aggregate to which this instance is modelled.
     * @param clone If true, an Element will be assigned but
     * work on a copy of the XML tree, 
     * else an Element will be assigned and work on a reference to the XML tree.         
     */
    public Aggregate(Aggregate aggregate, boolean clone) {
        if (clone) {
            // JDOM's clone gives a deep copy with no parent, so the copy can be appended anywhere
            // without detaching it first.
            element = aggregate.element.clone();
        } else {
            // Both Aggregates now share one Element, so a change made through either one shows in
            // the same tree.
            element = aggregate.element;
        }
    }

    /**
     * <p>
     * Gets a clone of this Aggregate.
     * @return A clone of this Aggregate working on a copy of the Element.
     *
     */
    @Override
    public Object clone() {
        // Always a deep copy. It throws NullPointerException when no element has been assigned.
        return new Aggregate(this, true);
    }

    /**
     * <p>
     * Gets this Aggregate's associated JDOM Element.
     * 
     * @return the JDOM Element.
     */
    public Element getElement() {
        return element;
    }

    /**
     * <p>
     * Using the specified APDataCollection (data), the
     * specified alias path (elementPathAlias) and the specified 
     * array of repeating indices (ids), this method assigns
     * the associated Element within data to this Aggregate.
     * @param data An APDataCollection object.
     * @param elementPathAlias An alias path.
     * @param ids An array of repeating indices.
     * @return true if data.findElement(elementPathAlias, ids) != null.
     *       
     */
    public boolean acquireFrom(APDataCollection data, String elementPathAlias, int[] ids) {
        // The element is overwritten even when the lookup fails, so a false result leaves this
        // Aggregate with a null element.
        element = data.findElement(elementPathAlias, ids, false);
        return element != null;
    }

    /**
     * <p>
     * Creates a new Aggregate constructed from the first Element 
     * found in data for elementPathAlias and ids via the 
     * Aggregate constructor.
     * @param data An instance of the APDataCollection.
     * @param elementPathAlias An alias path.
     * @param ids An array of repeating indices.
     * @return The first Element found in data for elementPathAlias and ids in an Aggregate, or null if none is found.
     */
    public static Aggregate get(APDataCollection data, String elementPathAlias, int[] ids) {
        Element element = data.findElement(elementPathAlias, ids, false);
        if (element == null) {
            return null;
        }
        return new Aggregate(element);
    }

    /**
     * <p>
     * Appends this Aggregate's Element to the specified data at parentElementPathAlias
     * using parentIds.
     * @param data An instance of the APDataCollection.
     * @param parentElementPathAlias The parent's alias path of the new element.
     * @param parentIds An array of repeating indices.
     * @throws IllegalStateException If the element isn't found 
     */
    public void appendTo(APDataCollection data, String parentElementPathAlias, int[] parentIds) {
        if (element == null) throw new IllegalStateException("Cannot attach a null aggregate to '" + parentElementPathAlias + "'");
        Element parentElement = null;
        
        // An empty parent path attaches the element directly under the root element, and parentIds
        // is not used.
        if (parentElementPathAlias.length() == 0) {
            parentElement = data.getDocument().getRootElement();
        } else {
            parentElement = data.findElement(parentElementPathAlias, parentIds, false);
        }
        if (parentElement == null) throw 
            new IllegalStateException("Unable to attach element named: '" 
            + element.getName() 
            + "' to '" + parentElementPathAlias + "' not found");
        // Validate the resulting alias against the meta information, using only the element
        // hierarchy when the path contains special expressions.
        String parentElementPath = parentElementPathAlias;
        // The child's own alias path is built only to look up its meta information. addChild still
        // receives the parent path as given.
        String elementPathAlias = ElementPathExpression.buildNextElementPath(parentElementPath, XPathParser.normalizeElementName(element.getName()));
        String validateElementPathAlias = elementPathAlias;
        // Special expressions are stripped, so the meta lookup sees only the plain element
        // hierarchy.
        if (ElementPathExpression.containsSpecialExpression(validateElementPathAlias)) {
            ElementPathExpression xPathExpression = new ElementPathExpression(validateElementPathAlias);
            validateElementPathAlias = xPathExpression.getExpressionWithOnlyElementHierarchy();
        }
        APDOMMetaInfo metaInfo = data.getMetaInfo(validateElementPathAlias);
        if (metaInfo == null) throw new IllegalStateException("Unrecognized element alias name: '" + validateElementPathAlias + "'");
        data.addChild(parentElementPath, parentElement, metaInfo, element);
    }

    /**
     * <p>
     * Sets this Aggregate's associated JDOM Element.
     * 
     * @param element The JDOM Element used to model this Aggregate.
     */
    public void setElement(Element element) {
        this.element = element;
    }

    /**
     * <p>
     * Moves this Aggregate from its current location, defined by the associated
     * element, to a new location, as defined by appendTo.
     * @param data An instance of the APDataCollection into which the 
     * element associated with this Aggregate will 
     * be moved.
     * @param moveToParentElementPath The parent element path of the 
     * Aggregate.
     * @param parentIds An array of repeating indices.
     *       
     */
    public void moveTo(APDataCollection data, String moveToParentElementPath, int[] parentIds) {
        // A null element is a silent no-op here, whereas appendTo throws for it.
        if (this.element == null) {
            return;
        }
        // The element must be detached first because JDOM refuses to add an element that still has
        // a parent. If appendTo then throws, the element stays detached from its old location.
        this.element.detach();
        appendTo(data, moveToParentElementPath, parentIds);
    }

    /**
     * <p>
     * Computes and returns the array of repeating indices based
     * on this Aggregate's element path alias using data
     * for repeating information.
     * @param data An instance of the APDataCollection.
     * @return The Index or null if the element path has no repeating levels.
     */
    public Index computeIndex(APDataCollection data) {
        String[] hierarchy = this.getHierarchy();
        // Stop position 0 keeps every level, which gives this element's full alias path.
        ElementPathExpression elementPath = new ElementPathExpression(buildElementPath(hierarchy, 0));
        IdIterator idIterator = new IdIterator(elementPath, data.getName());
        int numberOfRepeatingLevels = idIterator.numberOfRepeatingLevels();
        if (numberOfRepeatingLevels < 1) {
            return null;
        }
        int[] indices = new int[numberOfRepeatingLevels];
        // The walk starts at this element and goes upward, so indices are filled from the last
        // slot back. For example, for Applicant[2].Member[1], Member stores 1 in indices[1] and
        // then Applicant stores 2 in indices[0].
        int whichIndex = indices.length - 1;

        Element parent = element;
        for (int ix = 0; ix < hierarchy.length; ix++) {
            // Dropping the first ix names removes the deeper levels, so this is the path of the
            // ancestor reached after ix steps up.
            ElementPathExpression elementPath2 = new ElementPathExpression(buildElementPath(hierarchy, ix));
            APDOMMetaInfo schemaInfo = APDOMFactory.getMetaInfo(data.getName(), elementPath2.getExpressionWithOnlyElementHierarchy());
            if (schemaInfo != null && schemaInfo.isRepeating()) {
                int indexOfThisLevel = findPosition(parent, data);
                // A position that is not found leaves the slot at 0. whichIndex still moves, so
                // the other levels keep their own slots.
                if (indexOfThisLevel != -1) {
                    indices[whichIndex] = indexOfThisLevel;
                }
                whichIndex -= 1;
            }
            parent = parent.getParentElement();
        }
        return new Index(elementPath, indices);
    }

    /**
     * <p>
     * Finds the position of an element among its same-named siblings.
     * @param element The DOM element
     * @param data The data collection in which to search.
     * @return The index position among the same-named siblings, or -1 if not found.
     */
    private int findPosition(Element element, APDataCollection data) {
        Element parent = element.getParentElement();
        if (parent == null) {
            return -1;
        }
        // The match uses reference identity, so siblings with equal content are still told apart.
        List<Element> siblingsAndSelf = parent.getChildren(element.getName(), data.getRootNamespace());
        for (int ix = 0; ix < siblingsAndSelf.size(); ix++) {
            if (element == siblingsAndSelf.get(ix)) {
                return ix;
            }
        }
        return -1;
    }

    /**
     * <p>
     * Gets the element path of this Aggregate.
     * @return The element path of this Aggregate.
     */
    public String getElementPath() {
        if (element == null) {
            return null;
        }
        return buildElementPath(null, 0);
    }

    /**
     * <p>
     * Builds the element path for this Aggregate.
     * @param hierarchy An array of hierarchical element names
     * @param stopPosition Stop processing at this index - a stopper.
     * @return The alias element path to this Aggregate based on hierarchy and stop position.
     */
    private String buildElementPath(String[] hierarchy, int stopPosition) {
        if (hierarchy == null) {
            hierarchy = getHierarchy();
        }
        StringBuffer elementPath = new StringBuffer();
        // Names are appended from the topmost level down to stopPosition, so the path reads from
        // the root side first.
        for (int ix = hierarchy.length - 1; ix >= stopPosition; ix--) {
            APDOMFactory.constructElementPath(elementPath, hierarchy[ix]);
        }
        return elementPath.toString();
    }

    /**
     * <p>
     * Relations traversed from this Aggregate's element upward
     * as an array of element names.
     * @return The element names from this 
     * Aggregate's Element up to, but not including, the root element.
     */
    private String[] getHierarchy() {
        List<String> pathList = new ArrayList<String>();
        Element parent = element;
        // hierarchy[0] is always this element. The root element is left out unless this element is
        // the root itself.
        pathList.add(element.getName());
        while (parent.getParentElement() != null) {
            parent = parent.getParentElement();
            if (parent.getParentElement() == null) {
                break;
            }
            pathList.add(parent.getName());
        }
        return ArrayHelper.copyToArray(pathList, String.class);
    }
}
