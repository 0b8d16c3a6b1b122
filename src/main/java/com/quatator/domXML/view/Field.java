package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * This abstract class is used to support representing a field within a service type view. The
 * reason this class is abstract is to support Field types that are extensions of this class (i.e.
 * FormatInfoField).
 */
public abstract class Field implements Serializable, Cloneable {

	private static final long serialVersionUID = 3831814732492771816L;

	/** Constant supporting the formatInfo type of Field */
	public static final int FORMAT_INFO_TYPE = 1;

	/** Constant supporting the regular type of Field */
	public static final int ID_TYPE = 2;

	/** Constant supporting the singleSpace type of Field */
	public static final int SINGLESPACE = 3;

	/**
	 * Creates a Field object based on the definition specified in a &lt;field&gt; or
	 * &lt;deleteField&gt; element body.
	 * 
	 * <pre>
	 * 			&lt;field type=&quot;formatInfo&quot;&gt;
	 * 				Accident.AutoInsRefused.CompIncRefused 
	 * 			&lt;/field&gt;
	 * 				or for a regular field
	 * 			&lt;field&gt;
	 * 				Accident.AutoInsRefused.CompIncRefused 
	 * 			&lt;/field&gt;
	 * </pre>
	 * 
	 * @param field
	 *            The definition of the field (i.e. if element has a type with a value of
	 *            'formatInfo' - create the appropriate Field).
	 * 
	 * @return Returns the created Field object.
	 * @throws APException
	 *             Thrown whenever the field definition provided is invalid.
	 */
	public static Field create(Element field) throws APException {
		int type;
		// A missing type attribute means a regular field. Any unrecognized type throws, even on a
		// deleteField element, because validation happens before the element name is checked.
		String attrTypeValue = field.getAttributeValue("type");
		if (attrTypeValue == null) {
			type = Field.ID_TYPE;
		} else if (attrTypeValue.equals("formatInfo")) {
			type = Field.FORMAT_INFO_TYPE;
		} else if (attrTypeValue.equals("id")) {
			type = Field.ID_TYPE;
		} else if (attrTypeValue.equals("singleSpace")) {
			type = Field.SINGLESPACE;
		} else {
			throw new APException("Field element has an attribute 'type' with an unrecognized value of: '" + attrTypeValue + "'");
		}

		// The element text is used without trimming, so surrounding whitespace becomes part of the
		// field id.
		String fieldId = field.getText();
		String fieldElementName = field.getName();

		if (fieldElementName.equals("field")) {
			switch (type) {
				case Field.FORMAT_INFO_TYPE:
				return new FormatInfoField(fieldId);
				case Field.ID_TYPE:
				return new RegularField(fieldId);
				case Field.SINGLESPACE:
				return new SingleSpace(fieldId);
			}
		}

		// A deleteField always becomes a RegularField, whatever valid type it declares.
		if (fieldElementName.equals("deleteField")) {
			return new RegularField(fieldId);
		}
				
		// Reached for any element name other than "field" or "deleteField".
		throw new APException("Unknown element named: '" + fieldElementName + "'");
	}

	/** The identification of the field in the data collection */
	protected String fieldId;

	/**
	 * Default constructor.
	 * 
	 * @param fieldId
	 *            The identification of the field in the data collection.
	 */
	public Field(String fieldId) {
		this.fieldId = fieldId;
	}
	
	/**
	 * Get the identification of the field in the data collection.
	 * 
	 * @return Returns the identification of the field in the data collection.
	 */
	public String getFieldId() {
		return fieldId;
	}

	/**
	 * Returns a shallow copy of this Field. See java.lang.Object clone
	 * 
	 * @see Object#clone()

	 * @return A cloned copy of the object appropriately typed
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// This is a shallow copy. The only instance state is the immutable fieldId string.
		return (Field) super.clone();		
    }
	
	/**
	 * Abstract to read - a child class must implement this function.
	 * 
	 * @param apDataToRead
	 *            The data collection that contains the data to read.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 * @return Returns the content of the field.
	 */
	public abstract String read(APDataCollection apDataToRead, int[] idArray);
	
	/**
	 * Abstract to update - a child class must implement this function.
	 * 
	 * @param apDataToUpdate
	 *            The data collection to be updated.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 * @param updateValue
	 *            The value that will be used to update the data collection with.
	 */
	public abstract void update(APDataCollection apDataToUpdate, int[] idArray, String updateValue);

	/**
	 * Abstract to delete elements based on this field. A child class must implement this function.
	 * 
	 * @param apDataToUpdate
	 *            The data collection to be updated.
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 */
	public abstract void delete(APDataCollection apDataToUpdate, int[] idArray);

	/**
	 * Abstract to get the field type - a child class must implement this function.
	 * 
	 * @return Returns the field type.
	 */
	public abstract int getType();
	
	/**
	 * Determines if the given value is the empty string.
	 * 
	 * @param value
	 *            The given value.
	 * @return Returns <code>true</code> if the value is <code>null</code>, a zero length
	 *         string, or value is all spaces.
	 */
	public static boolean isEmptyValue( String value) {
	    // Null, zero-length and all-space values are all treated as empty.
	    return StringUtilities.isEmptyOnTrim( value);
	}

	/**
	 * Sets the field ID.
	 * 
	 * @param fieldId the identification of the field in the data collection
	 */
	public void setFieldId(String fieldId)	{
		// Unlike the RegularField constructor, this does not replace single quotes.
		this.fieldId = fieldId;
	}
}
