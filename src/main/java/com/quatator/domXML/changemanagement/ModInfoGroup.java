package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.IdIterator;
import com.quatator.utils.ArrayHelper;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * ModInfoGroup captures pertinent changes about an aggregate as well as the
 * change details (ModInfo array)
 */
public class ModInfoGroup implements Comparable<ModInfoGroup> {

	/**
	 * Shared zero-length result for selections that cannot match. Sharing one instance is harmless
	 * because an empty array has nothing to change.
	 */
	private static final ModInfo[] EMPTY_MOD_INFOS = new ModInfo[] {};

	private final MergeManager mergeManager;

	private final String idRef;

	private int aggregateActionCode;

	private final ElementPathExpression aggregateElementPath;

	private final ModInfo[] modInfos;

	private final int combinedDetailedModInfoActionCodeValues;

	private String sequenceId;

	private ElementPathExpression beforeElementPath;

	/**
	 * modInfos is required, and null throws IllegalArgumentException. The combined action codes
	 * are computed once here from the copy, so they never reflect later changes to the caller's
	 * array.
	 */
	public ModInfoGroup(MergeManager mergeManager, String idRef, int aggregateActionCode, ElementPathExpression aggregateElementPath, ModInfo[] modInfos, String sequenceId) {
		this.mergeManager = mergeManager;
		this.idRef = idRef;
		this.aggregateActionCode = aggregateActionCode;
		this.aggregateElementPath = aggregateElementPath;
		if (modInfos != null) {
			// This is a shallow copy: the array is private, but the ModInfo elements are still
			// shared with the caller.
			this.modInfos = modInfos.clone();
			this.combinedDetailedModInfoActionCodeValues = ModInfo.determineCombinedActionCodes(this.modInfos);
		} else {
			throw new IllegalArgumentException("modInfos is required but was null");
		}
		this.sequenceId = sequenceId;
	}
	

	public MergeManager getMergeManager() {
		return mergeManager;
	}

	/**
	 * The id of the aggregate change contained within this group
	 * @return the aggregate id
	 */
	public String getIdRef() {
		return idRef;
	}
	
	public int getAggregateActionCode() {
		return aggregateActionCode;
	}
	
	public int getCombinedDetailedModInfoActionCodeValues() {
		return combinedDetailedModInfoActionCodeValues;
	}
	
	public ElementPathExpression getAggregateElementPath() {
		return aggregateElementPath;
	}

	public ModInfo[] getModInfos() {
		// Returns a copy so callers cannot reorder or replace entries of the internal array.
		return this.modInfos.clone();
	}
	
	public String getSequenceId() {
		return sequenceId;
	}	
	
	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}
	
	/**
	 * Selects a filtered down list of {@link ModInfo} objects compared to
	 * internal full {@link #modInfos} based on strings which indicate a 
	 * path that is within the aggregateElementPath and the action code 
	 * filter match types of changes to select.
	 * {@link #aggregateElementPath}.
	 * @param subAggregatePathFragment the relative path within the aggregate element path 
	 * @param actionCodeMask
	 * @return
	 */
	public ModInfo[] selectModInfos(String subAggregatePathFragment, int actionCodeMask) {
		// A null fragment searches the whole aggregate path. Otherwise the fragment is appended
		// below the aggregate's fully predicated path.
		String searchElementPath;
		if(subAggregatePathFragment != null) {
			searchElementPath = ElementPathExpression.buildNextElementPath
					(aggregateElementPath.getExpressionWithAllPredicates(), subAggregatePathFragment);
		} else {
			searchElementPath = aggregateElementPath.getExpressionWithAllPredicates();
		}
		
		APDataCollection apData = mergeManager.getAPDataCollection();
		// The view is switched to the after view and then the before view. The saved view is
		// restored in the finally block even if a selection throws.
		int save = apData.changeViewType(mergeManager.getAfterViewType());
		try {
			ElementPathExpression currentViewIdPredicateSearch =
					mergeManager.buildIdPredicateBasedXPath(searchElementPath, null);
			final ModInfo[] currentModInfos;

			// With a fragment but no id-based path in this view, nothing can match, so the result
			// is empty. A null fragment selects from this group's modInfos with a null path.
			if (currentViewIdPredicateSearch != null && subAggregatePathFragment != null) {
				currentModInfos = mergeManager.selectModInfos(currentViewIdPredicateSearch, actionCodeMask, this.modInfos);
			} else if(subAggregatePathFragment == null) {
				currentModInfos = mergeManager.selectModInfos(null, actionCodeMask, this.modInfos);
			}	else {
				currentModInfos = EMPTY_MOD_INFOS;
			}
					
			// Repeat the selection against the before view of the data collection
			// and merge both results.
			apData.changeViewType(mergeManager.getBeforeViewType());
			ElementPathExpression beforeViewIdPredicateSearch =
					mergeManager.buildIdPredicateBasedXPath(searchElementPath, null);
			final ModInfo[] originalModInfos;
			if (beforeViewIdPredicateSearch != null && subAggregatePathFragment != null) {
				originalModInfos = mergeManager.selectModInfos(beforeViewIdPredicateSearch, actionCodeMask, this.modInfos);
			} else if(subAggregatePathFragment == null) {
				originalModInfos = mergeManager.selectModInfos(null, actionCodeMask, this.modInfos);
			} else {
				originalModInfos = EMPTY_MOD_INFOS;
			}
			
			// When only one view produced results, that array is returned as is and no merge
			// happens. When both are empty, the merge below runs over nothing.
			if(currentModInfos.length == 0 && originalModInfos.length > 0) {
				return originalModInfos;
			}
			if(currentModInfos.length > 0 && originalModInfos.length == 0) {
				return currentModInfos;
			}
			// Entries from both views are merged by the map key that ModInfo.addModInfosToMap
			// assigns, so a change found in both views appears once.
			final Map<String,ModInfo> modInfoMap = ModInfo.addModInfosToMap(currentModInfos, new HashMap<String,ModInfo>());
			ModInfo.addModInfosToMap(originalModInfos, modInfoMap);
			
			return ModInfo.copyModInfoMapToArray(modInfoMap);			
		} finally {
			apData.changeViewType(save);
		}
	}
	
	/**
	 * Builds an array of ModInfoGroup entries nested below this one (relative to the aggregateXPath)
	 * The original and after view of data will be parsed and appropriate changes calculated for all
	 * nested levels.
	 * 
	 * @param subAggregatePathFragment the relative path below the parent
	 * @return array of {@link ModInfoGroup} objects for subAggregates found if any.
	 */
	public ModInfoGroup[] selectModInfoGroups(String subAggregatePathFragment){
		// The nested groups get their own sequence ids, numbered from 00001.
		String searchElementPath = ElementPathExpression.buildNextElementPath
				(aggregateElementPath.getExpressionWithAllPredicates(), subAggregatePathFragment);
		return selectModInfoGroups(mergeManager, searchElementPath);
	}
	
	/**
	 * Describes what type of affect change was made below this aggregate.
	 * @param subAggregatePathFragment
	 * @return
	 * @see ModInfo action codes
	 */
	public int howAffected(String subAggregatePathFragment) {
		ModInfo[] resultModInfos;
		if(subAggregatePathFragment != null) {
			// Uses mask 15, the same mask used when groups are built. A null fragment reuses all
			// of this group's modInfos without querying either view.
			resultModInfos = selectModInfos(subAggregatePathFragment, IXMLConstants.ALL_ACTIONS);			
		} else {
			resultModInfos = modInfos;
		}
		return ModInfo.determineCombinedActionCodes(resultModInfos);
	}
	
	/**
	 * Builds an array of ModInfoGroup objects from the before and after view of
	 * the data collection data. Nested levels below the aggregate path will be 
	 * parsed and appropriate changes calculated for all nested levels.
	 * 
	 * @param mergeManager
	 *            the MergeManager to base the resulting array comparison
	 *            manipulations on
	 * @param aggregateElementPath
	 *            the XPath of the element to create aggregate information for.
	 * @return Never returns null but may return zero length array if no matches
	 *         found
	 */
	public static ModInfoGroup[] selectModInfoGroups(MergeManager mergeManager, String aggregateElementPath) {
		APDataCollection apData = mergeManager.getAPDataCollection();
		// Runs the before view first, then the after view. Sequence ids come from list size, so
		// before-view groups always get lower ids. The saved view is restored in finally.
		int save = apData.changeViewType(mergeManager.getBeforeViewType());
		List<ModInfoGroup> returnList = new LinkedList<ModInfoGroup>();
		try {
			// Process the aggregates of the before view
			loadAggregateModInfoIntoGroupList(returnList, mergeManager, aggregateElementPath, false);
			// Process the added or moved aggregates of the after view (appended after the before view ones)
			apData.changeViewType(mergeManager.getAfterViewType());
			loadAggregateModInfoIntoGroupList(returnList, mergeManager, aggregateElementPath, true);
		} finally {
			apData.changeViewType(save);
		}
		ModInfoGroup[] returnArray = new ModInfoGroup[returnList.size()];
		return ArrayHelper.copyToArray(returnList, returnArray, 0);
	}
	
	private static void loadAggregateModInfoIntoGroupList(List<ModInfoGroup> modInfoGroupList
			, MergeManager mergeManager
			, String aggregateElementPath
			, boolean justIncludeAddModInfoAction) {
		APDataCollection apData = mergeManager.getAPDataCollection();			
		ElementPathExpression searchXPath = new ElementPathExpression(aggregateElementPath);
		IdIterator it = new IdIterator(searchXPath, apData.getName());
		Aggregate agg = new Aggregate();
		// Without repeating levels, the aggregate is acquired once with null indices. Otherwise it
		// is acquired once per index combination the iterator yields. The same Aggregate instance
		// is reused each time.
		if(it.numberOfRepeatingLevels() == 0) {
			agg.acquireFrom(apData, aggregateElementPath, null);
			appendModInfoGroupForAggregate(agg, mergeManager, modInfoGroupList
					, aggregateElementPath, justIncludeAddModInfoAction);
		} else {
			int[] indexArray;
			while((indexArray = it.findNext(apData)) != null) {
				agg.acquireFrom(apData, aggregateElementPath, indexArray);
				appendModInfoGroupForAggregate(agg, mergeManager, modInfoGroupList
						, aggregateElementPath, justIncludeAddModInfoAction);
			}			
		}
	}
	
	private static void appendModInfoGroupForAggregate(Aggregate agg
			, MergeManager mergeManager, List<ModInfoGroup> modInfoGroupList
			, String aggregateElementPath, boolean justIncludeAddModInfoAction) {
		Element relatedElement = agg.getElement();			
		// The path has no element in the current view, so no group is added.
		if(relatedElement == null) {
			return;
		}
		String idValue = relatedElement.getAttributeValue("id");  //Containers will have an id attribute
		ElementPathExpression xPath = ElementPathExpression.create(relatedElement, true);
		ModInfo[] modInfos = mergeManager.selectModInfos(xPath, IXMLConstants.ALL_ACTIONS, null);
		// An aggregate with no direct changes takes only the first parent change's action code,
		// repackaged with this aggregate's path and id.
		if(modInfos.length == 0) {
			// Look for changes recorded on a parent level and, if found, build a single
			// ModInfo for this aggregate from the first parent action code
			ElementPathExpression xPathToParent = ElementPathExpression.create(relatedElement, true);
			modInfos = selectParentModInfos(xPathToParent, mergeManager, 5);	
			if(modInfos.length > 0) {
				ModInfo[] parentModInfos = new ModInfo[1];
				parentModInfos[0] = new ModInfo(modInfos[0].getActionCode(), xPath, idValue);
				modInfos = parentModInfos;
			}
		}
		int aggregateLevelActionCode = determineAggregateLevelActionCode(mergeManager, xPath, modInfos);

		// The after-view pass keeps only code exactly 1 or codes with the 0x10 bit. The
		// before-view pass keeps everything except code exactly 1. Codes with the 0x10 bit (and
		// not exactly 1) pass both filters.
		if(justIncludeAddModInfoAction) {
			if(aggregateLevelActionCode != IXMLConstants.ADD_ACTION &&
			   (aggregateLevelActionCode & IXMLConstants.AGGREGATE_MOVE_ACTION) == 0) {
				return;
			}
		} else {
			if(aggregateLevelActionCode == IXMLConstants.ADD_ACTION) {
				return;
			}			
		}
		
		// The number is the 1-based position across both passes, e.g. the third group added gets
		// "00003".
		int sequenceNumber = modInfoGroupList.size() + 1;
		String sequenceId = convertNumberAsSequenceId(sequenceNumber);
		ModInfoGroup group = new ModInfoGroup(mergeManager, idValue, aggregateLevelActionCode
				, xPath, modInfos, sequenceId);
		// beforeElementPath is set only here. It stays null unless the 0x10 bit is set and a move
		// relationship change is found.
		if ((aggregateLevelActionCode & IXMLConstants.AGGREGATE_MOVE_ACTION) > 0) {
			ModInfo movedAggregateModInfo = 
					ModInfo.findMoveRelationshipChange(modInfos);
			if(movedAggregateModInfo != null) {
				group.beforeElementPath = movedAggregateModInfo.getBeforeDomainElementPathExpression();
			}
		}
			
		modInfoGroupList.add(group);		
	}
	
	public static String convertNumberAsSequenceId(int sequenceNumber) {
		// Zero-padding makes String.compareTo follow numeric order, e.g. 7 → "00007" sorts before
		// 42 → "00042". From 100000 up, the width grows and string order no longer matches numeric
		// order. A new DecimalFormat is made per call because instances are not thread-safe.
		DecimalFormat nf = new DecimalFormat("00000");
		return nf.format(sequenceNumber);	
	}
	
	
	/**
	 * Loop up to Repeated parent for additional mod info information based on the passed in parent level
	 * @param parentXPath
	 * @param mergeManager
	 * @return
	 */
	private static ModInfo[] selectParentModInfos(ElementPathExpression parentXPath
			, MergeManager mergeManager, int actionCodeFilter) {
		// Returns empty when the path has fewer than two elements. Note that the passed path is
		// modified in place.
		int numberOfLevels = parentXPath.elementCountInHierarchy();
		
		// Loop until we find a proper parent or we run out of levels
		if(numberOfLevels < 2) {
			return EMPTY_MOD_INFOS;
		}

		numberOfLevels--;

		/*
		 * Remove the predicate at this level so that every change below it
		 * is matched.
		 */
		parentXPath.setSinglePredicateAt(null, null, numberOfLevels);
		
		// 0x20 is OR'ed onto the caller's filter, e.g. filter 5 becomes 0x25 (37).
		ModInfo[] parentModInfos = 
			mergeManager.selectModInfos(parentXPath
				, IXMLConstants.RETURN_ONLY_EXACT_MATCHES_ACTION_FILTER_MASK | actionCodeFilter, null);
		if(parentModInfos.length > 0) {
			return parentModInfos;
		} 
		return selectParentModInfos(parentXPath, mergeManager, actionCodeFilter);		
	}
	
	private static int determineAggregateLevelActionCode(MergeManager mergeManager, ElementPathExpression aggregateElementPath, ModInfo[] modInfos) {
		int aggregateLevelActionCode = 0;		
		// Only changes at this exact aggregate path with mask 47 count, and they are chosen from
		// the given modInfos. A move action adds the 0x10 bit on top of its own code.
		ModInfo[] aggregateLevelModInfos = mergeManager.selectModInfos(aggregateElementPath, 
				47, modInfos);
		for (int ix = 0; ix < aggregateLevelModInfos.length; ix++) {
			aggregateLevelActionCode |= aggregateLevelModInfos[ix].getActionCode();
			if(aggregateLevelModInfos[ix].isMoveAction()) {
				aggregateLevelActionCode |= IXMLConstants.AGGREGATE_MOVE_ACTION;
			}
		}
		// Changes exist, but none at the aggregate level itself
		if(aggregateLevelActionCode == IXMLConstants.NO_ACTION && modInfos.length > 0) {
			return IXMLConstants.CHANGE_ACTION;			
		}
		return aggregateLevelActionCode;
	}
	
	/**
	 * Orders groups by their sequence id.
	 */
	@Override
	public int compareTo(ModInfoGroup compareTo) {
		String compareSequenceId = compareTo.getSequenceId();
		// Orders by string sequence id. A null sequence id on either side throws
		// NullPointerException.
		return this.sequenceId.compareTo(compareSequenceId);
	}
	
	/**
	 * Sort the ModInfoGroup[] array with the comparator passed and return a new array
	 * @param modInfoGroups
	 * @param comparitor
	 * @return
	 */
	public static ModInfoGroup[] sort(ModInfoGroup[] modInfoGroups, 
			Comparator<ModInfoGroup> comparitor) {
			// The input array is left untouched. Collections.sort is stable, so equal groups keep
			// their input order.
			List<ModInfoGroup> list = ArrayHelper.copyToList(modInfoGroups, 0, new LinkedList<ModInfoGroup>());
			Collections.sort(list, comparitor);
			return ArrayHelper.copyToArray(list, ModInfoGroup.class);
		}

	/**
	 * Locate the ModInfoGroup instance which contains the aggregateXPath of
	 * interest
	 * 
	 * @param modInfoGroups
	 *            array of ModInfoGroup instances to search
	 * @param idBasedElementPathExpression
	 *            the idBasedXPath to match the ModInfoGroup instance to
	 * @return null if not found other ModInfoGroup if found
	 * @see MergeManager
	 */
	public static ModInfoGroup find(ModInfoGroup[] modInfoGroups, ElementPathExpression idBasedElementPathExpression) {
		// Matches by exact string equality of the fully predicated expressions and returns the
		// first hit.
		final String searchString = idBasedElementPathExpression.getExpressionWithAllPredicates();
		for (int ix = 0; ix < modInfoGroups.length; ix++) {
			final String tryString = modInfoGroups[ix].getAggregateElementPath().getExpressionWithAllPredicates();
			if (tryString.equals(searchString)) {
				return modInfoGroups[ix];
			}
		}
		return null;
	}
	
	/**
	 * The combined detailed action codes are not recomputed when this changes.
	 */
	public void setAggregateActionCode(int aggregateActionCode) {
		this.aggregateActionCode = aggregateActionCode;
	}


	public ElementPathExpression getBeforeElementPath() {
		return beforeElementPath;
	}	

}
