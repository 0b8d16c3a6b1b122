package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.visitor.IAPDataCollectionVisitor;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * The base ModInfoCreator visitor class is responsible for performing XML document tree node comparison and evaluation.
 * The difference comparison logic is in support of a "Merge" operation.
 * The evaluation performed is based on a
 * source versus target comparison.  Removals, additions and changed fields are evaluated via the
 * source versus target structural comparison.
 */
public class ModInfoCreator implements IAPDataCollectionVisitor {

	/**
	 * Instance used with comparing current mismatch level point in visitor parsing.
	 * Normally set to MAX INT value to indicate inactivity.
	 */
	private static final int MISMATCH_ACTION_INACTIVE = Integer.MAX_VALUE;


	/**
	 * Tracks the node depth where a mismatch/hierarchical change was detected.
	 */
	private int currentMismatchLevelPoint = MISMATCH_ACTION_INACTIVE;

	/**
	 * The mergeManager is the master manager of the merge operation
	 */
	protected final MergeManager mergeManager;

	/**
	 * Contains a reference to all source document elements supporting IDs.
	 */
	private final Map<String,Element> idMap;
	
	/**
	 * The mismatch action for the mergeManager. This action will be applicable to Element additions
	 * and deleted. Element additions will be based on detected elements from the target document.
	 * Element deletions will be based on detected elements from the source document.
	 */
	private final int mismatchAction;
	
	/**
	 * Flag indicating whether text value and ref attribute comparisons will be made.
	 */
	private final boolean evaluateChanges;

	/**
	 * Constructor
	 * @param mergeManager The original merge operator that works in conjunction with the visitor.
	 * @param idMap A set of ID attributes within the XML document. This can be all encompassing of a
	 *        distinct list depending on merge scenario requirements.
	 *        For instance, could either represent a union or intersection of ids supported by both the
	 *        source and target XML documents.
	 *
	 * @param mismatchAction The mismatch action to be assigned to an ModInfo entity with
	 *     an ID mismatch is detected.  This int must be one of the ModInfo action codes.
	 *     Validation should occur in the manager class requesting this object for the purpose
	 *     of providing a much clearer failure message.
	 *
	 * @param evaluateChanges flag indicating whether text value and ref attribute comparisons will be
	 * 		  performed.
	 */
	public ModInfoCreator(MergeManager mergeManager, Map<String,Element> idMap,  int mismatchAction, boolean evaluateChanges) {
		this.mergeManager = mergeManager;
		this.idMap = idMap;
		this.mismatchAction = mismatchAction;
		this.evaluateChanges = evaluateChanges;
	}
	
	/**
	 * Determines nesting depth of an element. This is calculated by determining upward path to
	 * document root node.
	 * @param element - The element associated with the document XPATH.
	 * @return The nesting level count - relative to a root 0 node level
	 * 		   being used to mark structural differences between two XML DOM trees.
	 */
	protected static int determineNestingDepth(Element element) {
		// Counts ancestors below the document root. A direct child of the root is 0 and a
		// grandchild is 1. The element must have a parent element.
		int depth;
		Element elem = element;
		for (depth = 0;; depth++) {
			Element parent = elem.getParentElement();
			if (parent.getParentElement() == null) {
				break;
			}
			elem = parent;
		}
		return depth;
		
	}
	
	@Override
	public final boolean visit(APDataCollection apData, Element element, String elementPath,
			APDOMMetaInfo elementSchemaInfo) {

		// An empty path marks the document root, which is skipped. Returning true keeps traversal
		// going.
		if (elementPath.length() == 0) {
			return true;
		}
		
		// Only aggregates that carry an id attribute take part in the comparison.
		if (elementSchemaInfo == null || !elementSchemaInfo.hasIdAttribute()) {
			return true;
		}
		int depth = determineNestingDepth(element);
		// Leaving the subtree of the last mismatch re-enables mismatch detection.
		if (currentMismatchLevelPoint != MISMATCH_ACTION_INACTIVE && depth <= currentMismatchLevelPoint) {
			currentMismatchLevelPoint = MISMATCH_ACTION_INACTIVE;
		}
        
        String idValue = element.getAttributeValue("id");

        // Elements with a missing or empty id are skipped.
        if (idValue != null && idValue.length() != 0) {
        	
        	// A null lookup result means the id is absent from the other document.
        	compareElements(apData, element, idMap.get(idValue), depth, elementPath, elementSchemaInfo);
 	 	}
 	 	return true;
	}		
		
	/**
	 * Compares the source and target elements and processes the comparison based on the existence
	 * of the match element.
	 * Comparison rules include: mismatch and changes. Mismatch rules apply when the source or target
	 * element cannot be found in the opposing document. The ModInfoCreator will only process changed
	 * elements based on the evaluateChanges flag.
	 * @param apData The source aggregate source..
	 * @param source - The source document's element.
	 * @param match - The mapped reference from the target document.
	 * @param depth - The current element/node depth.
	 * @param elementPath - The XPath to the element being compared.
	 * @param elementSchemaInfo - The schema info associated with the element being compared.
	 */
	protected void compareElements(APDataCollection apData, Element source, Element match,  int depth, String elementPath, APDOMMetaInfo elementSchemaInfo) {
		if (match == null) {
	
			processMismatchScenario(source, depth);
		} 
		else if (evaluateChanges) {
			processChangeScenario(source, match, depth);
		}
	}
	
	/**
	 * Process the mismatch scenarios. Mismatch scenarios are defined as elements that are missing from
	 * either or both of the source or target documents.
	 * @param source - The source document's element.
	 * @param depth - The current element/node depth.
	 */
	private void processMismatchScenario(Element source, int depth) {
		// After a mismatch is recorded, descendants are ignored until visit leaves that subtree.
		// Only the topmost missing aggregate gets a ModInfo. For example, a missing aggregate at
		// depth 2 suppresses its depth 3 children, and the next depth 2 sibling resets detection.
		if (currentMismatchLevelPoint != MISMATCH_ACTION_INACTIVE) {
			return;
		}
		currentMismatchLevelPoint = depth;
		// mismatches occur when elements are either removed or added.
		ModInfo modInfo = createModInfo(mismatchAction, source);
		
		mergeManager.addModInfo(modInfo);
	}
	
	
	/**
	 * Process the change scenarios. change scenarios occur when both source and target documents
	 * contain processed elements, but the element text or ref attribute values are changed.
	 * @param source - The source document's element.
	 * @param match - The mapped reference from the target document.
	 * @param depth - The current element/node depth.
	 */
	private void processChangeScenario(Element source, Element match, int depth) {
		
		// Text is compared after trimming, so differences in surrounding whitespace alone are not
		// reported.
		String sourceValue = source.getText();
		String matchValue  = match.getText();
		boolean changeDetected = false;
		
		if (sourceValue!=null && matchValue!=null) {
			sourceValue = sourceValue.trim();
			matchValue = matchValue.trim();
			
			if (!sourceValue.equals(matchValue)) {
				changeDetected = true;
			}
		}
		
		if (changeDetected) {
			ModInfo modInfo = createModInfo(IXMLConstants.CHANGE_ACTION, source);
			// The current value of the match element is recorded as the previous value.
			modInfo.setPreviousValue(matchValue);
			mergeManager.addModInfo(modInfo);
		}

		// Now process attribute lists
		List<Attribute> attributeList = match.getAttributes();
		Iterator<Attribute> it = attributeList.iterator();
		ModInfo modInfo=null;
		// Used to segregate relationship changes by attr set name
		Map<String,ModInfo> prevRefMapByAttrName = new HashMap<>();
		while (it.hasNext()) {
			Attribute attr = it.next();
			String matchAttrName = attr.getName();
			// Is this a ref type?
			if (!(matchAttrName.endsWith("Ref") || matchAttrName.endsWith("Refs"))) {
				continue;
			}
			String matchAttrValue = attr.getValue();
			// An empty value in the match element yields no previous refs, so it is skipped.
			if (StringUtilities.isEmpty(matchAttrValue)) {
				continue;
			}
			// Does this same attribute exist in the source?
			// Does the name reference change?
			Attribute sourceAtt = source.getAttribute(matchAttrName);
			String sourceAttrValue = null;
			if (sourceAtt != null) {
				sourceAttrValue = sourceAtt.getValue();
			}

			// This is an exact string comparison. The same ids in a different order, or with
			// different spacing, still count as a change.
			if (sourceAtt != null && sourceAttrValue.equals(matchAttrValue)) {
				continue;
			}
			// One ModInfo per attribute name, because each ModInfo holds a single previous ref
			// name.
			modInfo = prevRefMapByAttrName.get(matchAttrName);
			if (modInfo == null) {
				modInfo = createModInfo(IXMLConstants.RELATIONSHIP_CHANGE_ACTION, source);
				prevRefMapByAttrName.put(matchAttrName, modInfo);
			}
			
		
			// Space-separated ids become individual previous refs. For example "c1 c2" under
			// ContactRef gives refs {c1, c2}.
			StringTokenizer idRefParser = new StringTokenizer(matchAttrValue, " ");
			while (idRefParser.hasMoreTokens()) {
				String idRefValue = idRefParser.nextToken();
				modInfo.addPreviousRef(matchAttrName, idRefValue);
			}
		}

		// Relationship ModInfos are added after any value-change ModInfo for the same element.
		for (Iterator<Map.Entry<String, ModInfo>> refItr = prevRefMapByAttrName.entrySet().iterator(); refItr.hasNext();) {
			Map.Entry<String, ModInfo> entry = refItr.next();
			modInfo = entry.getValue();
			mergeManager.addModInfo(modInfo);
		}
		
	}
	
	/**
	 * ModInfo factory method.
	 * @param action The action to apply to the detected ModInfo.
	 * @param element The JDOM element associated with this ModInfo
	 * @return The resulting ModInfo
	 */
	public static ModInfo createModInfo(int action, Element element) {
	    ElementPathExpression xPath = ElementPathExpression.create(element, true);
	    // IdRef is taken from the element's own id attribute.
	    return new ModInfo(action, xPath, element.getAttributeValue("id"));
	}
}
