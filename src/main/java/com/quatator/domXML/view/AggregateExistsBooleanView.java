package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * This view's behavior is tuned specifically for aggregates. It is a read/write field view. For
 * read operations - the returned value is a boolean value based on the existence of an aggregate
 * at a particular index in the data collection.
 * 
 * An attribute: trueReturnValue defines the string value returned by a read operation if an
 * aggregate was found.
 * 
 * An attribute: falseReturnValue defines the string value returned by a read operation if an
 * aggregate was not found.
 * 
 * For write operations, if the visual field content matches the trueReturnValue - the given
 * aggregate will be added (if does not exist). Otherwise, the given aggregate will deleted.
 * 
 */
public class AggregateExistsBooleanView extends View {

	private static final long serialVersionUID = 6810195589209011402L;

	private static final String DEFAULT_TRUE_VALUE = "1";
	private static final String DEFAULT_FALSE_VALUE = "0";
	
	//////////////////////////
	// Instance attributes
	// /////////////////////////
	
	/** Specification for the true return value */
	protected String trueReturnValue = DEFAULT_TRUE_VALUE;
	/** Specification for the false return value */
	protected String falseReturnValue = DEFAULT_FALSE_VALUE;
	
	
	/**
	 * Default constructor
	 */
	public AggregateExistsBooleanView() {
		
	}

	/**
	 * Initialization method. Reads the optional trueReturnValue and falseReturnValue attributes
	 * of the view element. If an attribute is empty, the default value will be used.
	 * 
	 * @param viewElement
	 *            The view element that corresponds to the View object to create.
	 * @throws APException
	 *             Thrown if the View object can not be created.
	 */
	public void init(Element viewElement) throws APException {
		super.init(viewElement);
		
		String attrValue = viewElement.getAttributeValue("trueReturnValue");
		
		// A missing, empty or all-space attribute keeps the default "1"/"0". Any other text is
		// used exactly as written.
		if (!Field.isEmptyValue(attrValue))  {
			trueReturnValue = attrValue;
		} 

		attrValue = viewElement.getAttributeValue("falseReturnValue");

		if (!Field.isEmptyValue(attrValue))	{
			falseReturnValue = attrValue;
		}
	}

	/**
	 * Only the first entry of fieldSets is consulted. For deletes its deleteField list wins, and
	 * the regular fields are used if that list is empty. The result always has at least one field,
	 * falling back to the associated element path, so callers may index [0].
	 */
	private Field[] getAggregateFields(String associatedElementPath, boolean intentIsDelete) {
		Field[] returnFields = null;
		if (fieldSets.length > 0)
		{
			if (intentIsDelete) {
				returnFields = fieldSets[0].getDeleteFieldSet();
				if (returnFields == null || returnFields.length == 0){
					// no specific delete element - try for a regular field
					returnFields = fieldSets[0].getFieldSet();
				}
			} else {
				returnFields = fieldSets[0].getFieldSet();
			}
		}		
		
		if (returnFields == null || returnFields.length == 0) {
			returnFields = new Field[1];
			returnFields[0] = new RegularField(associatedElementPath);
		}
		return returnFields;
	}

	/**
	 * @see com.quatator.domXML.view.IView#update(APDataCollection, int[], String, String)
	 */
	public void update(APDataCollection apData, int[] idArray, String value, String associatedElementPath) {
		// Anything other than an exact, case-sensitive match of trueReturnValue, including the
		// false value, deletes. The value must not be null.
		boolean inDeleteMode = !isTrueValue(value);
		
		Field[] fields = getAggregateFields(associatedElementPath, inDeleteMode);
		
		for (int ix = 0; ix < fields.length; ix++) {
			String fieldId = fields[ix].getFieldId();
			if (inDeleteMode) {
				apData.deleteElement(fieldId, idArray);
			} else {
				// Adding only when absent lets repeated "true" updates run without adding a second
				// aggregate.
				if (!apData.exists(fieldId, idArray)) {
					apData.addElement(fieldId, idArray);
				}
			}
		}
	}

	/**
	 * @see com.quatator.domXML.view.IView#read(APDataCollection, int[], String, String)
	 */
	public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath) throws APException {
		Field[] fields = getAggregateFields(associatedElementPath, false);
		// Only the first field decides existence, even when the field set lists several.
		return (apData.getCount(fields[0].getFieldId(), idArray) > 0) ?  trueReturnValue : falseReturnValue;
	}


	/**
	 * Determine if the value will translate to a <code>true</code> value
	 * for the element in the data collection.
	 * 
	 * @param value
	 *            The value to check.
	 * @return Returns <code>true</code> if the value equals the true return value.
	 */
    public boolean isTrueValue(String value) {
		return value.equals(trueReturnValue);
	}

	/**
	 * Delete the given elements. If there is a delete section defined in the first field set, the
	 * deletion will occur based on these fields. Otherwise, the fields of the first field set are
	 * used, or the associated element path if no fields are defined.
	 * 
	 * @param apData
	 *            The data collection
	 * @param idArray
	 *            The index based array that corresponds to an instance of the id.
	 * @param associatedElementPath
	 *            The path to be used for generating view fields base on the element path 
	 */
	public void delete(APDataCollection apData, int[] idArray, String associatedElementPath) {
		
		Field[] fields = getAggregateFields(associatedElementPath, true);
		for (int ix = 0; ix < fields.length; ix++) {
			String fieldId = fields[ix].getFieldId();
			apData.deleteElement(fieldId, idArray);
		}
	}

	@Override
	public boolean isEmptyValue(String value) {
		// Every value that is not the true value counts as empty, so the false value is empty too.
		return !isTrueValue(value);
	}
}
