package com.quatator.domXML.changemanagement.ids.comprehensive;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.Aggregate;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.changemanagement.IdPredicate;
import com.quatator.utils.AppProperties;

import org.jdom2.Element;

/**
 * The {@link IdTrackingItem} class records a field element together with its
 * key so that its id values can later be transferred to a matching element.
 */
public final class IdTrackingItem {

	/** The key. */
	private final IdTrackingItemKey key;

	/** The aggregate wrapping the tracked element. */
	private final Aggregate aggregate;

	/** The governing element path with qualifiers. */
	private final ElementPathExpression governingElementPath;

	/** The is exact flag. */
	private boolean isExact = true;

	/**
	 * Instantiates a new id tracking item.
	 *
	 * @param fieldId the field id
	 * @param element the element
	 * @param index the index
	 * @param dataValue the data value
	 * @param governingElementPath the governing element path
	 */
	public IdTrackingItem(final APDataCollection.FieldId fieldId, final Element element, final int[] index, final String dataValue, final ElementPathExpression governingElementPath) {
		// Only field id, index and data value make up the key. The element and governing path do
		// not affect lookups.
		this.key = new IdTrackingItemKey(fieldId, index, dataValue);
		// copyIdValues starts at this wrapped element and walks up its ancestors to transfer ids.
		this.aggregate = new Aggregate(element);
		this.governingElementPath = governingElementPath;
	}

	/**
	 * Instantiates a new id tracking item.
	 *
	 * @param fieldId the field id
	 * @param element the element
	 * @param index the index
	 * @param dataValue the data value
	 */
	public IdTrackingItem(final APDataCollection.FieldId fieldId, final Element element, final int[] index, final String dataValue) {
		this(fieldId, element, index, dataValue, null);
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public IdTrackingItemKey getKey() {
		return key;
	}

	/**
	 * Gets the aggregate.
	 *
	 * @return the aggregate
	 */
	public Aggregate getAggregate() {
		return aggregate;
	}

	/**
	 * Gets the data value.
	 *
	 * @return the data value
	 */
	public String getDataValue() {
		return key.getDataValue();
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuilder stateAsString = new StringBuilder(key.toString());
		stateAsString.append(", element path: ");
		// The element path is rebuilt from the aggregate on every call.
		stateAsString.append(IdPredicate.buildIdPredicateBasedExpression(aggregate));
		stateAsString.append(", governing element path: ");
		stateAsString.append(governingElementPath);
		stateAsString.append(", is exact match: ");
		stateAsString.append(isExact);
		// Each item ends with a line break so several items logged together stay on separate
		// lines.
		stateAsString.append(AppProperties.LINE_BREAK);
		return stateAsString.toString();
	}

	/**
	 * Checks if is exact.
	 *
	 * @return the isExact
	 */
	public boolean isExact() {
		return isExact;
	}

	/**
	 * Sets the exact.
	 *
	 * @param isExact the isExact to set
	 */
	public void setExact(final boolean isExact) {
		// Items start exact. The preserver's fallback search clears this, after which copyIdValues
		// will not replace an existing differing id.
		this.isExact = isExact;
	}

	/**
	 * Gets the governing element path.
	 *
	 * @return the governing element path
	 */
	public ElementPathExpression getGoverningElementPath() {
		return governingElementPath;
	}
}
