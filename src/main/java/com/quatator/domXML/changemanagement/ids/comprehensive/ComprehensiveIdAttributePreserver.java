package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDOMMetaInfo;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IFieldAccessMonitor;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.SpecialExpression;
import com.quatator.domXML.changemanagement.ids.IIdAttributePreserver;
import com.quatator.domXML.changemanagement.ids.IdAttributePreserver;
import com.quatator.domXML.visitor.IdAttributeUpdater;
import com.quatator.logging.LoggingManager;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xpath.XPathException;
import com.quatator.xpath.XPathExpression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * The Class ComprehensiveIdAttributePreserver.
 */
public class ComprehensiveIdAttributePreserver implements IIdAttributePreserver, IFieldAccessMonitor {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggingManager.getLogger(ComprehensiveIdAttributePreserver.class.getPackage().getName());

	/** The new id value handler. */
	private final IdAttributeUpdater newIdValueHandler;

	/** The original document sourced id attribute preserver. */
	private final IdAttributePreserver originalDocumentSourcedIdAttributePreserver;

	/** The current context. */
	private Context currentContext;

	/** The context key. */
	private ContextKey contextKey;

	/** The index element path. */
	private String indexElementPath;

	/** The current source index in context. */
	private int[] currentSourceIndexInContext;

	/** The current target index in context. */
	private int[] currentTargetIndexInContext;

	/** The last tracking item. */
	private IdTrackingItem lastTrackingItem;

	/** The is active. */
	private boolean isActive = true;

	/** The source of the copy operation. */
	private final APDataCollection source;

	/** The destination of the copy operation. */
	private final APDataCollection target;

	/** The previous source field access monitor. */
	private final IFieldAccessMonitor previousSourceFieldAccessMonitor;

	/** The previous target field access monitor. */
	private final IFieldAccessMonitor previousTargetFieldAccessMonitor;

	/** The unrelated index. */
	private static final int[] UNRELATED_INDEX = { -2 };

	/** The exact matches. */
	private int exactMatches = 0;

	/** The inexact matches. */
	private int inexactMatches = 0;

	/** The id repository. */
	private final Map<ContextKey, Map<IdTrackingItemKey, IdTrackingItem>> idRepository = new HashMap<>();

	/**
	 * Instantiates a new comprehensive id attribute preserver.
	 *
	 * @param source the source
	 * @param target the target
	 */
	public ComprehensiveIdAttributePreserver(final APDataCollection source, final APDataCollection target) {
		// The monitors already attached to source and target are kept so that every read, update
		// and delete event is passed on to them after this instance has handled it.
		this.source = source;
		this.target = target;
		previousSourceFieldAccessMonitor = source.getFieldAccessMonitor();
		previousTargetFieldAccessMonitor = target.getFieldAccessMonitor();
		newIdValueHandler = target.getIdUpdater();
		// This helper is built with no original document and only the target. visit offers it each
		// non-repeating element first.
		this.originalDocumentSourcedIdAttributePreserver = new IdAttributePreserver(null, target);
		// Installs itself on both sides; the monitors replaced here still receive every event.
		source.setFieldAccessMonitor(this);
		target.setFieldAccessMonitor(this);
		target.setIdPreserver(this);
		log("<init>", "Constructing comprehensive id attribute preserver instance");
	}

	/**
	 * Copies the self and satisfy the interface contract. It won't really copy
	 * the instance.
	 *
	 * @return the i id attribute preserver
	 */
	@Override
	public IIdAttributePreserver copySelf() {
		LOGGER.info("Deep copy of a comprehensive id attribute preserver instance is not supported. "
				+ "Returning a shallow reference to satisfy interface contract.");
		// Callers get this same instance, so any "copy" shares the repository, context, indices
		// and match counters.
		return this;
	}

	/**
	 * Gets the original id map.
	 *
	 * @return the original id map
	 */
	@Override
	public Map<String, Element> getOriginalIdMap() {
		// Always a new empty map. Ids are held per context in idRepository, not in a flat id map.
		return new HashMap<>();
	}

	/**
	 * Gets the normalized search index.
	 *
	 * @param searchFieldId the search field id
	 * @return the normalized search index
	 */
	private int[] getNormalizedSearchIndex(final APDataCollection.FieldId searchFieldId) {
		// When an index element path is set, a field outside that path gets the sentinel {-2}, so
		// its lookups do not use the in-context index. Otherwise the source index in context is
		// used, which may be null. The test is a plain string prefix check on paths without
		// predicates.
		int[] searchIndex = null;
		if (currentSourceIndexInContext != null && indexElementPath != null
				&& !searchFieldId.getElementPathExpression().getExpressionWithOnlyElementHierarchy().startsWith(indexElementPath)) {
			searchIndex = UNRELATED_INDEX;
		} else {
			searchIndex = currentSourceIndexInContext;
		}
		return searchIndex;
	}

	/**
	 * Resolve element.
	 *
	 * @param currentPosition the current position of the context APData
	 * @param siblingElementPath the sibling element path
	 * @param searchDataValue the search data value
	 * @return the element
	 */
	private Element resolveElement(final Aggregate currentPosition, final ElementPathExpression siblingElementPath, final String searchDataValue) {
		// Finds the source element matching siblingElementPath, starting at currentPosition. It
		// climbs until the shared part of both paths is reached, then searches downward. Returns
		// null when nothing is shared. Among several candidates, the one whose trimmed text equals
		// searchDataValue wins; otherwise the first is returned.
		ElementPathExpression targetSiblingElementPath = new ElementPathExpression(siblingElementPath.getExpressionWithAllPredicates());
		ElementPathExpression currentXPath = new ElementPathExpression(currentPosition.getElementPath());
		Element parent = currentPosition.getElement();
		int elementCount = currentXPath.elementCountInHierarchy();
		// parent moves up together with currentXPath, so it stays the element at the end of the
		// shortened path. The loop only ends when setSinglePredicateAt shortens the hierarchy or
		// foundIn becomes true.
		while (elementCount > 0 && !targetSiblingElementPath.foundIn(currentXPath)) {
			currentXPath.setSinglePredicateAt(null, null, elementCount - 1);
			parent = parent.getParentElement();
			elementCount = currentXPath.elementCountInHierarchy();
		}

		ElementPathExpression childXPath = null;
		// No shared ancestor, so there is nothing to resolve from.
		if (elementCount == 0) {
			return null;
		} else if (targetSiblingElementPath.elementCountInHierarchy() == elementCount) {
			// we found the portion of the element path that is shared by the
			// tracking item and the current
			// position in the target APData
			if (!APDOMFactory.getMetaInfo(target.getName(), targetSiblingElementPath.getExpressionWithOnlyElementHierarchy()).isRepeating()) {
				// A non-repeating shared element is unique, so the ancestor reached is the answer.
				return parent;
			} else {
				// For a repeating element, search from its parent using its last step. Every
				// repetition is then a candidate and the value can pick among them.
				ListIterator<String> elementPathIt = targetSiblingElementPath.getElementHierarchyWithSpecialExpressionsIterator(elementCount - 1);
				childXPath = new ElementPathExpression(elementPathIt.next());
				parent = parent.getParentElement();
			}
		} else {
			// Otherwise a relative path is built from the steps below the shared part, keeping
			// their special expressions.
			ListIterator<String> elementPathIt = targetSiblingElementPath.getElementHierarchyWithSpecialExpressionsIterator(elementCount);
			int childElementPathInitialBufferSize = 32;
			StringBuffer childElementPath = new StringBuffer(childElementPathInitialBufferSize);

			while (elementPathIt.hasNext()) {
				APDOMFactory.constructElementPath(childElementPath, elementPathIt.next());
			}
			childXPath = new ElementPathExpression(childElementPath.toString());
		}

		String realXPath = childXPath.getW3CXPath();
		try {
			XPathExpression<?> xPath = XPathExpression.get(realXPath);
			@SuppressWarnings("unchecked")
			List<Element> elementsFound = (List<Element>) xPath.evaluate(parent);
			if (elementsFound.isEmpty()) {
				return null;
			} else {
				for (Iterator<Element> elementIterator = elementsFound.iterator(); elementIterator.hasNext();) {
					Element child = elementIterator.next();
					String value = child.getTextTrim();
					if (StringUtilities.areEqual(value, searchDataValue)) {
						return child;
					}
				}
				// No text matched, so the first candidate is the fallback. The caller marks such a
				// result as inexact.
				return elementsFound.get(0);
			}
		} catch (XPathException xpathException) {
			throw new IllegalStateException("An invalid XPath expression could not be processed: " + realXPath, xpathException);
		}
	}

	/**
	 * Search for exact tracking item.
	 *
	 * @param trackingItems the tracking items recorded
	 * @param searchFieldId the search field id
	 * @param searchDataValue the search data value
	 * @param indices the indices
	 * @return the id tracking item
	 */
	private IdTrackingItem searchForExactTrackingItem(final Map<IdTrackingItemKey, IdTrackingItem> trackingItems, final APDataCollection.FieldId searchFieldId, final String searchDataValue,
			final int[] indices) {
		IdTrackingItem trackingItem;
		IdTrackingItemKey searchKey = new IdTrackingItemKey(searchFieldId, indices, searchDataValue);
		trackingItem = trackingItems.get(searchKey);
		// Only hits found by key lookup are counted as exact matches.
		if (trackingItem != null) {
			exactMatches++;
		}
		return trackingItem;
	}

	/**
	 * Search for tracking item.
	 *
	 * @param trackingItems the tracking items
	 * @param searchFieldId the search field id
	 * @param searchDataValue the search data value
	 * @param exactMatchesOnly If false, look for a candidate APData element
	 *        even if the value of the data element being searched did not
	 *        match. System states that do not involve client interaction may
	 *        not have unique data to distinguish one element from another.
	 * @param governingElementPath the governing element path
	 * @param indices the indices
	 * @return the id tracking item
	 */
	private IdTrackingItem searchForTrackingItem(final Map<IdTrackingItemKey, IdTrackingItem> trackingItems, final APDataCollection.FieldId searchFieldId, final String searchDataValue,
			final boolean exactMatchesOnly, final ElementPathExpression governingElementPath, final int[] indices) {
		// No items were recorded for this context, so there is nothing to find.
		if (trackingItems == null) {
			return null;
		}
		// The caller's own indices are tried second, and only when there is no index in context at
		// all, not when the field is unrelated to it.
		int[] searchIndex = getNormalizedSearchIndex(searchFieldId);
		IdTrackingItem trackingItem = searchForExactTrackingItem(trackingItems, searchFieldId, searchDataValue, searchIndex);
		if (trackingItem != null) {
			return trackingItem;
		} else {
			// The index is specific to the ID Preserver's context. By the time
			// the copier reaches the element
			// being searched for, the indices will not be accurate. However,
			// some searches may be inadvertently
			// made with element path expressions that contain no indices. These
			// searches are just as valid as
			// those that contain indices. So, if the first search round fails,
			// look again at the indices originally
			// recorded.
			if (indices != null && searchIndex == null && !exactMatchesOnly) {
				trackingItem = searchForExactTrackingItem(trackingItems, searchFieldId, searchDataValue, indices);
				if (trackingItem != null) {
					return trackingItem;
				}
			}
		}
		// This fallback reads the element from the source directly. governingElementPath must be
		// non-null here; visit passes null only together with exactMatchesOnly true.
		if (!exactMatchesOnly) {
			// there is no exact match, see if the element exists
			boolean saveActiveFlag = isActive();
			// Monitoring is switched off so the reads made by acquireFrom are not recorded by
			// onRead. The previous flag is restored afterwards.
			setIsActive(false);
			Aggregate aggregate = new Aggregate();
			if (aggregate.acquireFrom(source, governingElementPath.getExpressionWithAllPredicates(), searchIndex)) {
				Element original = resolveElement(aggregate, searchFieldId.getElementPathExpression(), searchDataValue);
				if (original != null) {
					// This item is returned but never stored in the repository. It is flagged
					// inexact so copyIdValues will not overwrite a differing id with it.
					trackingItem = new IdTrackingItem(searchFieldId, original, searchIndex, searchDataValue, governingElementPath);
					trackingItem.setExact(false);
					inexactMatches++;
				}
			}
			setIsActive(saveActiveFlag);
		}
		return trackingItem;
	}

	/**
	 * Copy id values.
	 *
	 * @param fromTrackingItem the from tracking item
	 * @param toElement the to element
	 */
	private void copyIdValues(final IdTrackingItem fromTrackingItem, final Element toElement) {
		// Walks the source element and the target element up their ancestor chains in lockstep,
		// stopping at whichever root comes first. An id moves when the source has one and the
		// target has none, or when they differ and the match is exact. Example: target ids (empty,
		// "t2"), source ids ("s1", "s2"), inexact match: only the first target element gets "s1".
		Element elementWithIds = fromTrackingItem.getAggregate().getElement();
		Element elementToUpdate = toElement;
		do {
			String existingIdValue = elementToUpdate.getAttributeValue("id");
			String idValueToTransfer = elementWithIds.getAttributeValue("id");
			// It may be that the nodes are aligned incorrectly because the
			// parent path (which is where the ids come from) may involve a
			// repeating element which may be shifted so we have to make sure the
			// element inherits its parent's id from the transferring element,
			// if it is missing information.
			// Transferring information exists and either the value is different
			// and it is an exact match, or the "to id" is missing.
			if (!StringUtilities.isEmpty(idValueToTransfer) && (StringUtilities.isEmpty(existingIdValue) || (!idValueToTransfer.equals(existingIdValue) && fromTrackingItem.isExact()))) {
				elementToUpdate.setAttribute("id", idValueToTransfer);
			}
			elementWithIds = elementWithIds.getParentElement();
			elementToUpdate = elementToUpdate.getParentElement();
		} while (elementToUpdate != null && elementWithIds != null);
	}

	/**
	 * Assign new id values.
	 *
	 * @param apData the ap data
	 * @param elementToUpdate the element to update
	 */
	private void assignNewIdValues(final APDataCollection apData, final Element elementToUpdate) {
		// Every element from elementToUpdate up to the root that lacks an id gets a new one from
		// the target's id updater. Elements that already have an id are left as they are.
		Element updateElement = elementToUpdate;
		do {
			String existingIdValue = updateElement.getAttributeValue("id");
			if (StringUtilities.isEmpty(existingIdValue)) {
				// The root element has no parent and never receives an id here.
				if (updateElement.getParentElement() != null) {
					ElementPathExpression elementPath = ElementPathExpression.create(updateElement, false);
					String elementPathNoPredicates = elementPath.getExpressionWithOnlyElementHierarchy();
					APDOMMetaInfo elementSchemaInfo = APDOMFactory.getMetaInfo(apData.getName(), elementPathNoPredicates);
					newIdValueHandler.visit(apData, updateElement, elementPathNoPredicates, elementSchemaInfo);
				}
			}
			updateElement = updateElement.getParentElement();
		} while (updateElement != null);
	}

	/**
	 * Visit.
	 *
	 * @param apData the apData
	 * @param element the element
	 * @param elementPath the element path
	 * @param elementSchemaInfo the element schema info
	 * @return true, if successful
	 */
	@Override
	public boolean visit(final APDataCollection apData, final Element element, final String elementPath, final APDOMMetaInfo elementSchemaInfo) {
		// true is returned in every case so the traversal continues. Elements without an id
		// attribute, and all elements while inactive, are passed over.
		if (!isActive || elementSchemaInfo == null || !elementSchemaInfo.hasIdAttribute()) {
			return true;
		}
		// Until setContext supplies a context there is no repository partition to search.
		if (contextKey != null) {
			boolean deferIdPropogation = false;
			// non-repeating elements are first handed to the preserver that
			// works off the original document
			if (!elementSchemaInfo.isRepeating()) {
				deferIdPropogation = originalDocumentSourcedIdAttributePreserver.updateNonRepeatingElement(apData, element, elementPath, elementSchemaInfo);
			}
			// When the helper defers, no tracking lookup is made for this element.
			if (!deferIdPropogation) {
				Map<IdTrackingItemKey, IdTrackingItem> trackingItems = idRepository.get(contextKey);
				// there exists id information for the subject context
				if (trackingItems != null) {
					// If none exists, then a brand new id will need to get
					// assigned prior to saving.
					APDataCollection.FieldId fieldId = APDataCollection.FieldId.create(new ElementPathExpression(elementPath), null);
					// A match stays in lastTrackingItem. The next processed onUpdate uses it
					// instead of searching again, then clears it.
					lastTrackingItem = searchForTrackingItem(trackingItems, fieldId, null, true, null, null);
					if (lastTrackingItem != null) {
						log("visit", "Tracking item resolved: ", lastTrackingItem);
						copyIdValues(lastTrackingItem, element);
						apData.setDirtyFlag(true);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the new context
	 */
	@Override
	public void setContext(final Context context) {
		// While inactive, the previous context is kept.
		if (!isActive) {
			return;
		}
		currentContext = context;
		if (currentContext != null) {
			// The key pairs the context with the source index current at this moment, so
			// setIndices must come first for the index to count. Each context and index pair gets
			// its own set of tracking items.
			contextKey = new ContextKey(currentContext, currentSourceIndexInContext);
		} else {
			contextKey = null;
		}
		log("setContext", "Setting context to ", contextKey);
	}

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	@Override
	public Context getContext() {
		return currentContext;
	}

	/**
	 * Requires context. Always do as we are only aware of element path viewing
	 * context.
	 *
	 * @return the boolean
	 */
	@Override
	public boolean requiresContext() {
		return true;
	}

	/**
	 * On delete. Nothing of interest.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field id
	 * @param element the element
	 * @param index the index
	 */
	@Override
	public void onDelete(final APDataCollection dataCollection, final APDataCollection.FieldId fieldId, final Element element, final int[] index) {
		// pass the event on to the previous monitor instance
		if (previousTargetFieldAccessMonitor != null) {
			// Only the target's previous monitor is told.
			previousTargetFieldAccessMonitor.onDelete(dataCollection, fieldId, element, index);
		}
	}

	/**
	 * Should process field access request.
	 *
	 * @param dataCollection the data collection
	 * @param isUpdateRequest the is update request
	 * @return true, if successful
	 */
	private boolean shouldProcessFieldAccessRequest(final APDataCollection dataCollection, final boolean isUpdateRequest) {
		// Updates count only on the target, and only when its view type is 0. Reads count only on
		// the source. Both use identity comparison, so an equal but distinct collection is
		// ignored.
		if (!isActive) {
			return false;
		}
		if (contextKey == null) {
			// the context has not been set up yet, so field accesses are not
			// monitored at this stage.
			return false;
		}
		if (isUpdateRequest) {
			if (dataCollection.getViewType() != IXMLConstants.VIEW_CURRENT_DOCUMENT) {
				return false;
			} else if (target != dataCollection) {
				return false;
			}
		} else if (source != dataCollection) {
			return false;
		}
		return true;
	}

	/**
	 * On update.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field id
	 * @param element the element
	 * @param index the index
	 * @param value the value
	 * @param governingElementPath the governing element path
	 */
	@Override
	public void onUpdate(final APDataCollection dataCollection, final APDataCollection.FieldId fieldId, final Element element, final int[] index, final String value,
			final ElementPathExpression governingElementPath) {
		// make sure we only process updates to the target APData. Updates to
		// all other stores can be ignored.
		if (shouldProcessFieldAccessRequest(dataCollection, true)) {
			// A match left by visit is used as it is; otherwise the search may fall back to an
			// inexact match.
			if (contextKey != null && lastTrackingItem == null) {
				Map<IdTrackingItemKey, IdTrackingItem> trackingItems = idRepository.get(contextKey);
				lastTrackingItem = searchForTrackingItem(trackingItems, fieldId, value, false, governingElementPath, index);
				if (lastTrackingItem != null) {
					log("onUpdate", "Tracking item resolved: ", lastTrackingItem);
					copyIdValues(lastTrackingItem, element);
					dataCollection.setDirtyFlag(true);
				}
			}
			if (lastTrackingItem == null) {
				// With no match, the updated element and its ancestors that lack ids get new ones.
				assignNewIdValues(dataCollection, element);
			} else {
				// Cleared so the next update starts a fresh search.
				lastTrackingItem = null;
			}
		}
		// do not forget to chain the events
		if (previousTargetFieldAccessMonitor != null) {
			// The previous target monitor is told about every update, whether processed here or
			// not.
			previousTargetFieldAccessMonitor.onUpdate(dataCollection, fieldId, element, index, value, governingElementPath);
		}
	}

	/**
	 * Adds the tracking item for predicate.
	 *
	 * @param predicate the predicate
	 * @param predicateParentPath the predicate parent path
	 * @param trackingItems the tracking items
	 * @param parent the parent
	 * @param index the index
	 * @param governingElementPath the governing element path
	 */
	private void addTrackingItemForPredicate(final SpecialExpression predicate, final String predicateParentPath, final Map<IdTrackingItemKey, IdTrackingItem> trackingItems,
			final Element parent, final int[] index, final ElementPathExpression governingElementPath) {
		// Only special expressions of type 3 are recorded; all others are ignored.
		if (predicate.getSpecialExpressionType() != ElementPathExpression.ELEMENT_TYPE) {
			return;
		}
		// The key uses the full path under predicateParentPath, while the lookup evaluates the
		// token relative to parent.
		ElementPathExpression fullElementPath = new ElementPathExpression(ElementPathExpression.buildNextElementPath(predicateParentPath, predicate.getToken()));
		ElementPathExpression predicateElementPath = new ElementPathExpression(predicate.getToken());
		String value = predicate.getValue();
		Element predicateElement = parent;

		XPathExpression<Element> xPath = XPathExpression.get(predicateElementPath.getW3CXPath());
		try {
			predicateElement = xPath.evaluateFirst(parent);
		} catch (XPathException xpathException) {
			throw new IllegalStateException("An invalid XPath expression could not be processed: " + predicateElementPath.getW3CXPath(), xpathException);
		}

		// If the token selects nothing under parent, no item is recorded.
		if (predicateElement != null) {
			APDataCollection.FieldId fieldId = APDataCollection.FieldId.create(fullElementPath, null);
			IdTrackingItem trackingItem = new IdTrackingItem(fieldId, predicateElement, index, value, governingElementPath);
			// prevent any overwrites
			IdTrackingItemKey trackingItemKey = trackingItem.getKey();
			// An item already stored under this key, including the one stored by onRead, is kept.
			if (!trackingItems.containsKey(trackingItemKey)) {
				trackingItems.put(trackingItemKey, trackingItem);
				log("addTrackingItemForPredicate", "Tracking item: ", trackingItem);
			}
		}
	}

	/**
	 * Adds the tracking items for all predicates.
	 *
	 * @param dataCollection the data collection
	 * @param trackingItems the tracking items
	 * @param fieldId the field id
	 * @param index the index
	 * @param governingElementPath the governing element path
	 */
	private void addTrackingItemsForAllPredicates(final APDataCollection dataCollection, final Map<IdTrackingItemKey, IdTrackingItem> trackingItems, final APDataCollection.FieldId fieldId, final int[] index,
			final ElementPathExpression governingElementPath) {
		boolean isCurrentlyActive = isActive();
		// Deactivated while reading from the source so its own reads do not re-enter onRead. The
		// prior flag is restored at the end.
		setIsActive(false);
		ElementPathExpression fieldElementPath = fieldId.getElementPathExpression();
		// Both iterators walk the same steps, one without and one with special expressions, and
		// are advanced together.
		Iterator<String> iterator = fieldElementPath.getElementHierarchyIterator(0);
		Iterator<String> elementFinderIterator = fieldElementPath.getElementHierarchyWithSpecialExpressionsIterator(0);
		String elementPath = "";
		String elementFinderElementPath = "";
		while (iterator.hasNext()) {
			String elementName = iterator.next();
			String qualifiedElementName = elementFinderIterator.next();
			elementPath = ElementPathExpression.buildNextElementPath(elementPath, elementName);
			// The element finder path keeps the predicates so the right element is located
			elementFinderElementPath = ElementPathExpression.buildNextElementPath(elementFinderElementPath, qualifiedElementName);
			// Predicates are looked up by element name only.
			List<SpecialExpression> predicates = fieldElementPath.getElementQualifierList(elementName);
			if (predicates != null) {
				Aggregate aggregate = new Aggregate();
				// The element carrying the predicates is located with the caller's index. If it
				// cannot be acquired, its predicates are skipped.
				if (aggregate.acquireFrom(dataCollection, elementFinderElementPath, index)) {
					for (SpecialExpression predicate : predicates) {
						addTrackingItemForPredicate(predicate, elementPath, trackingItems, aggregate.getElement(), index, governingElementPath);
					}
				}
			}
		}
		setIsActive(isCurrentlyActive);
	}

	/**
	 * On read.
	 *
	 * @param dataCollection the data collection
	 * @param fieldId the field id
	 * @param element the element
	 * @param index the index
	 * @param value the value
	 * @param governingElementPath the governing element path
	 */
	@Override
	public void onRead(final APDataCollection dataCollection, final APDataCollection.FieldId fieldId, final Element element, final int[] index, final String value,
			final ElementPathExpression governingElementPath) {
		if (shouldProcessFieldAccessRequest(dataCollection, false)) {
			// The partition for the current context is created on the first read.
			Map<IdTrackingItemKey, IdTrackingItem> trackingItems = idRepository.get(contextKey);
			if (trackingItems == null) {
				trackingItems = new HashMap<>();
				idRepository.put(contextKey, trackingItems);
			}
			IdTrackingItem trackingItem = new IdTrackingItem(fieldId, element, index, value, governingElementPath);
			IdTrackingItemKey trackingItemKey = trackingItem.getKey();
			// A later read with the same key replaces the earlier item. Predicate items added next
			// never replace an existing item.
			trackingItems.put(trackingItemKey, trackingItem);
			log("onRead", "Tracking item: ", trackingItem);
			// we need to copy all the predicate fields
			addTrackingItemsForAllPredicates(dataCollection, trackingItems, fieldId, index, governingElementPath);
		}
		// do not forget to chain the events
		if (previousSourceFieldAccessMonitor != null) {
			previousSourceFieldAccessMonitor.onRead(dataCollection, fieldId, element, index, value, governingElementPath);
		}
	}

	/**
	 * Sets the indices.
	 *
	 * @param indexElementPath the index element path
	 * @param sourceIndex the source index
	 * @param targetIndex the target index
	 */
	@Override
	public void setIndices(final String indexElementPath, final int[] sourceIndex, final int[] targetIndex) {
		// Ignored while inactive.
		if (!isActive) {
			return;
		}
		if (indexElementPath == null) {
			this.indexElementPath = null;
		} else {
			ElementPathExpression elementPath = new ElementPathExpression(indexElementPath);
			// Predicates are stripped so getNormalizedSearchIndex compares plain element
			// hierarchies.
			this.indexElementPath = elementPath.getExpressionWithOnlyElementHierarchy();
		}
		if (sourceIndex == null) {
			currentSourceIndexInContext = null;
		} else {
			// Copied so later changes by the caller do not alter the stored indices.
			currentSourceIndexInContext = sourceIndex.clone();
		}
		if (targetIndex == null) {
			currentTargetIndexInContext = null;
		} else {
			currentTargetIndexInContext = targetIndex.clone();
		}
		log("setIndices", "Setting indices, index element path: ", this.indexElementPath, ", source index: ", ArrayHelper.prettyPrint(sourceIndex), ", target index: ",
				ArrayHelper.prettyPrint(targetIndex));
	}

	/**
	 * Gets the original document sourced id attribute preserver.
	 *
	 * @return the original document sourced id attribute preserver
	 */
	public IdAttributePreserver getOriginalDocumentSourcedIdAttributePreserver() {
		return originalDocumentSourcedIdAttributePreserver;
	}

	/**
	 * Manages id attributes.
	 *
	 * @return true, if manages id attributes
	 */
	@Override
	public boolean managesIdAttributes() {
		return true;
	}

	/**
	 * Checks if is active.
	 *
	 * @return true, if is active
	 */
	@Override
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Sets the checks if is active.
	 *
	 * @param isActive the new checks if is active
	 */
	@Override
	public void setIsActive(final boolean isActive) {
		this.isActive = isActive;
		log("setIsActive", "Active flag has been set to ", this.isActive);
	}

	/**
	 * Log the supplied parameters.
	 *
	 * @param method the method name
	 * @param logMsgParams The desired log output.
	 */
	private static void log(final String method, final Object... logMsgParams) {
		// The message is only built when FINE is enabled. Null parameters print as "null".
		if (LOGGER.isLoggable(Level.FINE)) {
			StringBuilder msg = new StringBuilder();
			for (Object msgParam : logMsgParams) {
				if (msgParam != null) {
					msg.append(msgParam.toString());
				} else {
					msg.append("null");
				}
			}
			LOGGER.logp(Level.FINE, ComprehensiveIdAttributePreserver.class.getName(), method, msg.toString());
		}
	}

	/**
	 * Gets the current source index in context.
	 *
	 * @return the currentSourceIndexInContext
	 */
	public int[] getCurrentSourceIndexInContext() {
		return currentSourceIndexInContext;
	}

	/**
	 * Gets the current target index in context.
	 *
	 * @return the currentTargetIndexInContext
	 */
	public int[] getCurrentTargetIndexInContext() {
		return currentTargetIndexInContext;
	}

	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public APDataCollection getSource() {
		return source;
	}

	/**
	 * Gets the target.
	 *
	 * @return the target
	 */
	public APDataCollection getTarget() {
		return target;
	}

	/**
	 * Gets the id repository.
	 *
	 * @return the idRepository
	 */
	public Map<ContextKey, Map<IdTrackingItemKey, IdTrackingItem>> getIdRepository() {
		return idRepository;
	}

	/**
	 * Gets the exact matches.
	 *
	 * @return the exact matches
	 */
	public int getExactMatches() {
		return exactMatches;
	}

	/**
	 * Gets the inexact matches.
	 *
	 * @return the inexact matches
	 */
	public int getInexactMatches() {
		return inexactMatches;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "ComprehensiveIdAttributePreserver [currentContext=" + currentContext + ", contextKey=" + contextKey + ", indexElementPath=" + indexElementPath
				+ ", currentSourceIndexInContext=" + Arrays.toString(currentSourceIndexInContext) + ", currentTargetIndexInContext=" + Arrays.toString(currentTargetIndexInContext)
				+ ", lastTrackingItem=" + lastTrackingItem + ", isActive=" + isActive + ", exactMatches=" + exactMatches + ", inexactMatches=" + inexactMatches + "]";
	}
}
