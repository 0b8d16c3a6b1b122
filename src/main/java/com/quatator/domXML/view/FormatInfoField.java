package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;

/**
 * This class is used to support formatting information add to a read/update operation.
 */
public class FormatInfoField extends Field {

	private static final long serialVersionUID = 2794460721573555795L;

	public FormatInfoField( String fieldId) {
		super( fieldId);
	}

	/**
	 * Read value. This method just returns the field id.
	 * 
	 * @param apDataToRead
	 *            The data to read.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 * @return The field id.
	 */
	public String read( APDataCollection apDataToRead, int[] idArray) {
		// Returns the literal separator, which is how FieldSet.read puts the formatting back
		// between values.
		return fieldId;
	}

	/**
	 * The update method has no meaning to this type of field. An empty routine is present to not
	 * force implementation by sub classes.
	 */
	public void update( APDataCollection apDataToUpdate, int[] idArray, String updateValue) {
	}
	

	/**
	 * The delete behavior will have no affect on this type of field. An empty routine is present to not
	 * force implementation by sub classes.
	 */
	public void delete( APDataCollection apDataToUpdate, int[] idArray) {
	}

	/**
	 * FieldSet.update skips fields of this type when writing and uses their id only as a
	 * delimiter.
	 */
	public int getType() {
		return Field.FORMAT_INFO_TYPE;
	}
}
