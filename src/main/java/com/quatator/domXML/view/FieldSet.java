package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.utils.ArrayHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * 
 * This class will contain a 'set' of 'fields' that together represent a 'join' of the 'fields' with the
 * the specific 'updating field' to create the data to be updated or read.
 * 
 *
 */
public class FieldSet implements Serializable, Cloneable {

	private static final long serialVersionUID = 4921998175796207176L;
 	
	/**
	 * This optional variable can be used to determine when a fieldSet should be exercised in
	 * specific execution situations.
	 */
	private final String searchId;

	/**
	 * This optional variable is only pertinent when {@link #searchId} is not null and is used to
	 * determine if the string is a RegEx or simple substring to search for.
	 */
	private boolean treatSearchIdAsRegex = false;
	
	/**
	 * The field set used in a read/update operation.
	 */
	private Field fieldSet[];

	/**
	 * The field set used in the delete operation.
	 */
	private Field deleteFieldSet[];

	/**
	 * Constructor. Builds a field set based on the field set element.
	 * <p>Note the delete set is optional.  
	 * 
	 *   <pre>
	 *   &lt;fieldSet>
	 *   		&ltfield>ZipPlusFour.Zip.Zip&lt;/field&gt; 
	  *   		&ltfield type="formatInfo">-&lt;/field&gt; 
	 *    		&ltfield>ZipPlusFour.Zip.PlusFour&lt;/field&gt; 
	 *    	&lt;/fieldSet>
	 *   </pre>
	 * 
	 * @param fieldSetElement the field set element
	 *
	 * @throws APException
	 *            Thrown if the field set cannot be constructed
	 */
	public FieldSet(Element fieldSetElement) throws APException {
		// searchId may be null, which means this set never matches in containedIn.
		searchId = fieldSetElement.getAttributeValue("searchId");
		String treatSearchIdAsRegexString = fieldSetElement.getAttributeValue("treatSearchIdAsRegex");
		if (treatSearchIdAsRegexString != null) {
			// Any text other than "true" (case-insensitive) parses as false.
			treatSearchIdAsRegex = Boolean.parseBoolean(treatSearchIdAsRegexString);
		}

		// Fields keep document order. update relies on this to pair each regular field with the
		// format info that follows it. A missing child kind yields a zero-length array, not null.
		fieldSet = buildFieldSet(fieldSetElement,"field");
		deleteFieldSet = buildFieldSet(fieldSetElement,"deleteField");
	}

	/**
	 * Returns a copy of this FieldSet with fieldSet and deleteFieldSet members cloned. See java.lang.Object clone
	 * 
	 * @see Object#clone()

	 * @return A cloned copy of the object appropriately typed
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Each field is cloned so that setFieldId on a copy cannot change the original set.
		FieldSet copy = (FieldSet) super.clone();
		
		copy.fieldSet = cloneFieldArray( fieldSet);
		copy.deleteFieldSet = cloneFieldArray( deleteFieldSet);

		return copy;
    }

	/**
	 * Helper to clone array of Field objects. See java.lang.Object clone
	 * 
	 * @see java.lang.Object#clone()

	 * @param  fields    The array to clone
	 * @return Clone of the array
	 */
	private static Field[] cloneFieldArray( Field fields[]) throws CloneNotSupportedException {
		Field clonedFields[] = ArrayHelper.clone(fields);
		// Every element is replaced by its own clone, so the copy shares no Field objects with the
		// source.
		for(int ix=0; ix<fields.length; ix++) {
			clonedFields[ix] = (Field) fields[ix].clone();
		}
		return clonedFields;
    }

	/**
	 * Helper routine to construct a field set object based on the configuration information contained in
	 * the field set element.
	 *
	 * @param  fieldSetElement    The field set element holding the field definitions
	 * @param  subFieldName       Can be either 'deleteField' or 'field'
	 * @return the field set object construction from the configuration information.
	 * @throws APException
	 *             Thrown if the a field or deleteField can not be created, e.g. when the 'type'
	 *             attribute value of the element is not recognized.
	 */
  	private static Field[] buildFieldSet(Element fieldSetElement,String subFieldName) throws APException {
		List<Element> fieldList = fieldSetElement.getChildren(subFieldName);
		Field [] fieldSet = new Field[fieldList.size()];
	
		int ix =0;

		Iterator<Element> it = fieldList.iterator();
		
		while (it.hasNext()) {
			Element field = it.next();
			fieldSet[ix++] = Field.create(field);
		} 
	
		return fieldSet;
    }
	
	/**
	 * Returns a boolean value indicating whether this fieldSet has a unique search ID. The return values is <code>true</code> if the <code>searchId</code> attribute is  <code>not null</code>.
	 * 
	 * Note that a searchId of <code>none</code> is treated as unset.
	 *
	 * @return  A boolean value indicating whether this fieldSet has a as a unique ID
	 */
	public boolean hasAUniqueSearchId() {
		// "none" in any letter case counts as unset. containedIn does not apply this rule and
		// still searches for "none".
		return (this.searchId != null && !this.searchId.equalsIgnoreCase("none"));
	}
	
	/**
	 * Used when the service type has multiple field sets, which field set should be used. The searchId is used to search for a field set.
	 * The method is used to check to see if this fieldSet should be used.
	 * 
	 * @param searchValue
	 *            The search value to find in
	 * @return Boolean flag to indicate if the searchId is in the <code>searchValue</code>
	 */
	public boolean containedIn(String searchValue) {
		if (this.searchId != null) {
			if (treatSearchIdAsRegex) {
				// String.matches must match the whole search value, while the substring mode
				// matches anywhere. searchValue must not be null.
				return searchValue.matches(searchId);
			} else {
				return (searchValue.indexOf(this.searchId) != -1);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Read value corresponds to specific id and update field. The resulting string will be built
	 * from the non-null values of all fields in the field set. If none of the regular (id type)
	 * fields has a non-empty value, the result will be null.
	 * 
	 * @param apDataToRead
	 *            The data collection that contains the data to read.
	 * @param idArray
	 *            The id index array.
	 * 
	 * @return The value corresponding to the <code>updatingField</code>. It will be built from all fields
	 *         related to the <code>updatingField</code>.
	 */
	public String read(APDataCollection apDataToRead, int[] idArray) {
		// only continue if at least one regular field of the field set is not empty.
		boolean foundRealData = false;
		for( int ix=0; ix < fieldSet.length; ix++) {
			Field field = fieldSet[ix];
			// Only regular fields count as data. A format info field always reads its own
			// separator text, which would make every set look populated.
			if (field.getType() == Field.ID_TYPE) {
				String fieldValue = field.read( apDataToRead, idArray);
				if (!Field.isEmptyValue(fieldValue)) {
					foundRealData = true;
					break;
				}
			}
		}
		
		// For example, with Zip "12345" and PlusFour absent, the result is "12345-". The absent
		// value is skipped but the separator is still appended. With both absent the result is
		// null.
		if (!foundRealData) return null;
		
		StringBuffer sb = new StringBuffer(16);

		for( int ix=0; ix<fieldSet.length; ix++) {
			Field field = fieldSet[ix];
			String fieldValue = field.read( apDataToRead, idArray);
			if( fieldValue != null) {
				sb.append( fieldValue);
			}
		}
		return sb.toString();
	}

	/**
	 * Delete the values corresponding to the delete fields.
	 * 
	 * @param apDataToUpdate
	 *            The data collection to update.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the updating field.
	 * 
	 */
	public void delete(APDataCollection apDataToUpdate, int[] idArray) {
		{
			// Only deleteField entries are removed. An empty delete list makes this a no-op.
			for( int ix=0; ix < deleteFieldSet.length; ix++) {
				Field field = deleteFieldSet[ix];
				field.delete(apDataToUpdate, idArray);
			}
		}
	}

	/**
	 * Update a set of fields which corresponds to a specific id and the updating field.
	 * 
	 * @param apDataToUpdate
	 *            The data collection that will be used to update.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the updating field.
	 * @param value
	 *            The value corresponding to the updating field.
	 * 
	 */
	public void update(APDataCollection apDataToUpdate, int[] idArray, String value) {
		// valueStartPos marks where the next regular field's slice begins. Format info fields are
		// never updated, only used as delimiters.
		int valueStartPos = 0;
		int valueEndPos = 0;
		for (int ix = 0; ix < fieldSet.length; ix++) {
			Field field = fieldSet[ix];
			String realizedValue = value;
			
			if ( field.getType() == Field.ID_TYPE) {
				// A regular field followed by format info takes text up to that separator. For
				// "12345-6789" with Zip, "-", PlusFour, Zip gets "12345" and the start moves to 6.
				// A single space field separates the same way, with the space it reads as.
				if ((ix + 1) < fieldSet.length && fieldSet[ix + 1].getType() != Field.ID_TYPE) {
					String formatInfo = fieldSet[ix + 1].read(apDataToUpdate, idArray);
					valueEndPos = value.indexOf(formatInfo, valueStartPos);
					// A value missing the expected separator aborts the update with an unchecked
					// exception. Regular fields before it have already been written.
					if ( valueEndPos == -1) {
						throw new IllegalArgumentException(
								"View update value: '" + value + "' did not contain the expected formatting info: '" + formatInfo + "'. Please recheck view file for field id: '"
										+ fieldSet[ix].getFieldId() + "'");
					}
					realizedValue = value.substring(valueStartPos, valueEndPos);
					valueStartPos = valueEndPos + formatInfo.length();
				} else {
					// The last regular field takes the rest, so PlusFour gets "6789". A set with
					// no separators before it receives the whole value.
					if ( valueStartPos > 0) {
						realizedValue = value.substring(valueStartPos);
					}
				}

				field.update(apDataToUpdate, idArray, realizedValue);
			}
		}
	}
	
	/**
	 * The field set used in a read/update operation. Returns a copy of the fieldSet array
	 * 
	 * @return the fieldSet array
	 */
	public Field[] getFieldSet() {
		// Only the array is copied. The Field objects are shared, so changing one through the
		// result also changes this set.
		return Arrays.copyOf(fieldSet, fieldSet.length);
	}

	/**
	 * The field set used in the delete operation. Returns a copy of the deleteFieldSet array
	 * 
	 * @return the deleteFieldSet array
	 */
	public Field[] getDeleteFieldSet() {
		return Arrays.copyOf(deleteFieldSet, deleteFieldSet.length);
	}

	/**
 	 * @return the searchId
	 */
	public String getSearchId() {
		return this.searchId;
	}
}
