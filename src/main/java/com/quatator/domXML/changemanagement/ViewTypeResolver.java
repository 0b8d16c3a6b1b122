package com.quatator.domXML.changemanagement;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.DocNavigator;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.SpecialExpression;
import com.quatator.utils.ArrayHelper;

import java.util.Iterator;

import org.jdom2.Element;

/**
 * Resolves element paths and id arrays of an {@link APDataCollection} object
 * against one of its view types.
 */
public class ViewTypeResolver {
	
	/**
	 * Both resolve methods switch this collection's view type and restore the previous one.
	 */
	private final APDataCollection apData;
	
	/*
	 * Outcome of a resolution against a view type.
	 */
	public static class Result {
		
		private final ElementPathExpression xPath;
		private final int[] indices;
		private final boolean resolved;
		private final int targetAPDataCollectionView;
		
		/**
		 * Arrays are copied in and out so a Result cannot be changed through them. A null id array
		 * stays null.
		 */
		Result(ElementPathExpression xPath, int[] idArray, boolean resolved, int targetAPDataCollectionView) {
			this.xPath = xPath;
			if (idArray != null) {
				this.indices = idArray.clone();
			} else {
				this.indices = null;
			}
			this.resolved = resolved;
			this.targetAPDataCollectionView = targetAPDataCollectionView;
		}
		
		/**
		 * @return the idArray
		 */
		public int[] getIdArray() {
			if (indices != null) {
				return indices.clone();
			} else {
				return null;
			}
		}

		public boolean isResolved() {
			return resolved;
		}
		
		public ElementPathExpression getElementPathExpression() {
			return xPath;
		}
		
		public int getTargetAPDataCollectionView() {
			return targetAPDataCollectionView;
		}
	}

	/**
	 * Constructor with caller specifying source backing APDataCollection to resolve against.
	 * 
	 * @param apData a {@link APDataCollection} with (at least) before and after view types 
	 * to resolve document operations.
	 */
	public ViewTypeResolver(APDataCollection apData) {
		this.apData = apData;
	}	
	
	/**
	 * Resolves the id array of the given element path in the view specified by
	 * targetAPDataCollectionView, using the id attribute values found in the current
	 * view for the knownIds passed.
	 * 
	 * If a repeating level cannot be found in the target view, the result holds the
	 * given element path and the ids resolved so far and is flagged as not resolved.
	 * Otherwise the result holds the built element path and the id array truncated to
	 * the length of knownIds, and is flagged resolved when both lengths match.
	 * 
	 * @param elementPath the ElementPathExpression to resolve.
	 * 
	 * @param knownIds an array of integers that will be matched against repeating arrays in the given
	 * ElementPathExpression indicating existing ID's e.g. {1, 3}
	 * 
	 * @param targetAPDataCollectionView the view type to resolve against.
	 * @return never returns null.
	 */	
	public Result resolveIdArrayForView(ElementPathExpression elementPath, int[] knownIds, int targetAPDataCollectionView) {
		DocNavigator nav = apData.getDocNavigatorCopy();
		Iterator<String> itWithSE = elementPath.getElementHierarchyWithSpecialExpressionsIterator(0);
		// Both iterators advance together. itWOSE.next() is called without its own hasNext check,
		// so the two hierarchies must have the same number of elements.
		Iterator<String> itWOSE = elementPath.getElementHierarchyIterator(0);
		ElementPathExpression xPathForTargetView = new ElementPathExpression();
		String elementPathWithSE = null;
		String elementPathWOSE = null;
		int[] idArray = new int[] {};
		int iteration = 0;
		while(itWithSE.hasNext()) {
			// Grab the next path element
			String currentElementWithSE = itWithSE.next();
			elementPathWithSE = ElementPathExpression.buildNextElementPath(elementPathWithSE, 
					currentElementWithSE);
			// Repeat for the non-XPath Expression element portion
			String currentElementWOExpression = itWOSE.next();
			elementPathWOSE = ElementPathExpression.buildNextElementPath(elementPathWOSE, 
					currentElementWOExpression);
			// Get the element's possible metadata information based on this
			// reference
			String metaDataElementPathLookup = APDOMFactory.getElementPathFromAliasName(elementPathWOSE);
			try {
				// Stops at the first path that is not valid for this collection. The result is
				// then built from the levels processed so far.
				APDOMFactory.validateElementPath(apData.getName(), metaDataElementPathLookup);
			} catch (IllegalArgumentException illegalArgException) {
				break; // Stop at the first path that is not valid for this data collection
			}
			APDOMMetaInfo metaInfo = apData.getMetaInfo(metaDataElementPathLookup);
			// Suppress attribute lookups for last element in hierarchy
			if(!itWithSE.hasNext() && currentElementWOExpression.startsWith("@")) {
				break;
			}
			// Build the id predicate for the target view from the current view's id value
			String idAttribValue = apData.getFieldValue(elementPathWithSE + ".@id", knownIds, null);
			SpecialExpression idPredicate = IdPredicate.create(idAttribValue);
			xPathForTargetView.setSinglePredicateAt(idPredicate, currentElementWOExpression, iteration);
			// Only repeating levels add ids, and only when the caller's path has no special
			// expression there or has a type-2 expression that uses the id.
			if(metaInfo != null && metaInfo.isRepeating()) {
				if(!elementPath.hasSpecialExpressionFor(currentElementWOExpression) || 
						(elementPath.containsSpecialExpressionOfType(currentElementWOExpression, 
								ElementPathExpression.POSITION_TYPE) &&
						elementPath.usesIdInExpression(currentElementWOExpression))) {
					// A repeating level still covered by knownIds must carry an id; idArray holds one id
					// per such level so far.
					if(idAttribValue == null && idArray.length < knownIds.length) {
						throw new IllegalStateException
						("Expected id attribute value at '" + elementPathWithSE
								+ "' but was missing for this repeating level in the XML hierarchy");
					}
					// Only the search runs in the target view. The view is switched back right
					// after it.
					int saveView = apData.changeViewType(targetAPDataCollectionView);
					Element searchEl =
					nav.findElement(apData.getDocument(), xPathForTargetView, null); 
					apData.changeViewType(saveView);
					if(searchEl != null) {
						idArray = ArrayHelper.append(idArray, nav.getLastGoodId());
					} else {
						// An unresolved result carries the caller's original path, not the one
						// being built.
						return new Result(elementPath, idArray, false, targetAPDataCollectionView);
					}					
				}
			}
			iteration++;
		}
		// Limit the idArray to the length of knownIds; resolved only when both lengths match
		idArray = ArrayHelper.truncate(idArray, knownIds.length);
		// The returned path is the caller's hierarchy with its special expressions, not
		// xPathForTargetView.
		return new Result(new ElementPathExpression(elementPathWithSE), 
				idArray, idArray.length ==  knownIds.length, targetAPDataCollectionView);
	}	

	/**
	 * Resolves the element path specified by the elementPath in the view specified by
	 * targetAPDataCollectionView.
	 * 
	 * The ids of the repeating levels found are collected in the result object. 
	 * 
	 * If a repeating level of the {@link ElementPathExpression} given cannot be found the resolved flag
	 * will be set to false and the partial {@link ElementPathExpression} built so far will be returned
	 * in the Result object.
	 * 
	 * @param elementPath {@link ElementPathExpression} that is being built and tested for full resolution
	 * @param targetAPDataCollectionView the targetAPDataCollectionView to use as the data source for verifying if the 
	 * ElementPath can be fully resolved or not
	 * @return never returns null.
	 */	
	public Result resolveElementPathForView(ElementPathExpression elementPath, int targetAPDataCollectionView) {
		// The whole walk runs in the target view, and the previous view is restored in finally.
		int saveView = apData.changeViewType(targetAPDataCollectionView);
		Result result = null;
		try {
			DocNavigator nav = apData.getDocNavigatorCopy();
			Iterator<String> itWithSE = elementPath.getElementHierarchyWithSpecialExpressionsIterator(0);
			ElementPathExpression xPathForTargetView = new ElementPathExpression();
			String elementPathWithSE = null;
			int[] idArray = new int[] {};
			boolean resolved = true;
			while(itWithSE.hasNext()) {
				// Grab the next path element
				String currentElementWithSE = itWithSE.next();
				elementPathWithSE = ElementPathExpression.buildNextElementPath(elementPathWithSE, 
						currentElementWithSE);
				// The search path is rebuilt each step with the caller's own special expressions
				// up to this level.
				xPathForTargetView.setExpression(elementPathWithSE);
				// Get the element's possible metadata information based on this
				// reference
				String metaDataElementPathLookup = APDOMFactory.getElementPathFromAliasName(elementPathWithSE);
				APDOMMetaInfo metaInfo = apData.getMetaInfo(metaDataElementPathLookup);
				if(metaInfo != null && metaInfo.isRepeating()) {
					Element searchEl = 
						nav.findElement(apData.getDocument(), xPathForTargetView, null);
					if (searchEl != null) {
						idArray = ArrayHelper.append(idArray, nav.getLastGoodId());
					} else {
						// Ids found up to the first missing repeating level are kept.
						// xPathForTargetView then ends at that missing level.
						resolved = false;
						break;
					}
				}
			}		
			result = new Result(xPathForTargetView, idArray, resolved, targetAPDataCollectionView);
		} finally {
			apData.changeViewType(saveView);				
		}
		return result;
	}	
}
