package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;

/**
 * This class is used to read, update and delete the value of the element specified by the
 * field id in the data collection.
 */
public class RegularField extends Field {

	private static final long serialVersionUID = 1955348155931908684L;

	/**
	 * Create a field object. Replaces each single quote character in the field id with a
	 * double quote character.
	 * 
	 * @param fieldId the string data that makes up the field.
	 */
	public RegularField( String fieldId) {
		// Every single quote in the id becomes a double quote, so ids can be written with single
		// quotes. A null id throws here.
		super( fieldId.replace( '\'', '"'));
	}

	/**
	 * Attempt to return the value of the element specified in the field.
	 * 
	 * @param apDataToRead
	 *            The data collection that may contain the data for the field.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the field's id.
	 * @return The value corresponding to the field in the data collection.
	 */
	public String read( APDataCollection apDataToRead, int[] idArray) {
		// A missing element reads as null, which FieldSet.read treats as empty and skips.
		return apDataToRead.getFieldValue( fieldId, idArray, null);
	}

	/**
	 * Set the data collection's value to the updatevalue
	 * 
	 * @param apDataToUpdate
	 *            The data collection to be updated.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 * @param updateValue
	 *            The value that will be used to update the data collection with.
	 */
	public void update( APDataCollection apDataToUpdate, int[] idArray, String updateValue) {
		apDataToUpdate.setFieldValue( fieldId, idArray, updateValue);
	}

	/**
	 * Delete the value corresponding to the field id, if present. 
	 * 
	 * @param apDataToUpdate
	 *            The data collection to be updated.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 */
	public void delete( APDataCollection apDataToUpdate, int[] idArray) {
		// The count check skips absent elements, so deleting a field that does not exist leaves
		// the collection untouched.
		if( apDataToUpdate.getCount( fieldId, idArray) > 0) {
			apDataToUpdate.deleteElement( fieldId, idArray);
		}
	}

	public int getType() {
		return Field.ID_TYPE;
	}
}
