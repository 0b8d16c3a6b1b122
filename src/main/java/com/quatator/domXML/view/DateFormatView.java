package com.quatator.domXML.view;

import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.text.DateFormat;
import java.text.ParseException;

import org.jdom2.Element;

/**
 * Formats the raw date values with the display and storage formats defined by this view.
 * 
 */
public class DateFormatView extends TransformSingleValueView {

	private static final long serialVersionUID = 5100407513704402057L;
	/**
	 * Default constructor
	 */
	public DateFormatView() {
		// These defaults apply until init overrides them.
		displayFormat = "MM-dd-yyyy";
		storageFormat = "yyyy-MM-dd";
	}

	private String displayFormat;
	
	/**
	 * Get the display format used to format the date value in the field element.
	 * 
	 * @return Returns the format used to format the date value in the field element.
	 */
	public String getDisplayFormat() {
		 // In locale-sensitive mode the configured format is handed to the resource bundle
		 // manager, and its result is used instead. The storage format is never localized, so
		 // stored values keep one fixed pattern.
		 return APDate.usesLocaleSensitiveDateFormats() ? ResourceBundleManager.get().getDefaultDateDisplayFormat(displayFormat) : displayFormat;
	}

	private String storageFormat;

	/**
	 * Get the format of the data when it is stored to the data collection. Value is used to parse
	 * the storage date string.
	 * 
	 * @return Returns the format of the data when it is stored to the data collection.
	 */
	public String getStorageFormat() {
		 return storageFormat;
	}

	/**
	 * Initialization method. Used to parse a view definition into a view object that is used to
	 * parse, load, and store data in a data collection.
	 * <p>
	 * The optional displayFormat and storageFormat attributes of the view element override the
	 * default display format "MM-dd-yyyy" and storage format "yyyy-MM-dd".
	 * </p>
	 * @param viewElement
	 *               The configuration definition representation (a parsed view file/viewElement) the
	 *               the data collection to structure the view.
	 * @throws APException
	 *               Thrown if the View object can not be created.
	 */
	public void init(Element viewElement) throws APException {
		super.init(viewElement);

		String viewDisplayFormat = viewElement.getAttributeValue("displayFormat");
		// Only a missing attribute keeps the default. An empty attribute value replaces it.
		if (viewDisplayFormat != null) {
			displayFormat = viewDisplayFormat;
		}

		String viewStorageFormat = viewElement.getAttributeValue("storageFormat");

		if (viewStorageFormat != null) {
			storageFormat = viewStorageFormat;
		}
	}

	/**
	 * Get the formatted value for a given raw value to be stored in the data collection.
	 *
	 * @see com.quatator.domXML.view.TransformSingleValueView#formatForUpdate(java.lang.String)
	 * 
	 * @param externalValue which is the date in display format
	 * @return formatted value which is the date in storage format
	 */
	protected String formatForUpdate(String externalValue) {
		
		// Null and empty values pass through without parsing.
		if (externalValue == null || externalValue.length() == 0) {
			return externalValue;
		} 

		// New formatters are built on every call because java.text.DateFormat instances are not
		// thread-safe.
		DateFormat dFormatter = getDateFormatter(this.getDisplayFormat());
		DateFormat sFormatter = getDateFormatter(this.storageFormat);
		
		try {
			// Parses with the display pattern and re-emits with the storage pattern. With the
			// defaults, month-day-year text becomes year-month-day text.
			APDate date = new APDate(externalValue, dFormatter);
			return date.getStringDate(sFormatter);
		} catch (ParseException parseException) {
			// A parse failure does not throw. The raw value is logged and stored unchanged.
			LOGGER.warning("Date parse error: '" + parseException.getMessage() + "' on raw date value: '" + externalValue +
					 "'. Using raw value to update target.");
		}
		return externalValue;
	}

	/**
	 * Get the formatted value for a given value read from the data collection.
	 * 
	 * @see com.quatator.domXML.view.TransformSingleValueView#formatForDisplay(java.lang.String)
	 * 
	 * @param internalValue   which is the date in storage format
	 * @return formatted value which is the date in display format
	 */
	public String formatForDisplay(String internalValue) {
		// Null and empty values pass through without parsing.
		if (internalValue == null || internalValue.length() == 0) {
			return internalValue;
		}

		DateFormat dFormatter = getDateFormatter(this.getDisplayFormat());
		DateFormat sFormatter = getDateFormatter(this.storageFormat);
			
		try {
			// This is the reverse of formatForUpdate: it parses with the storage pattern and emits
			// with the display pattern. Unparseable stored text is returned unchanged.
			APDate date = new APDate(internalValue, sFormatter);
			return date.getStringDate(dFormatter);
		} catch (ParseException parseException) {
			LOGGER.warning("Date parse error: '" + parseException.getMessage() + "' on raw date value: '" + internalValue +
									 "'. Returning raw value to application.");
		}
		return internalValue;
	}

	/**
	 * Returns a date format corresponding to the specified pattern.
	 * 
	 * @param pattern
	 *            the date pattern
	 * @return a date format
	 */
	private DateFormat getDateFormatter(String pattern) {

		return APDate.createDateFormat(pattern, false, LocaleStore.getLocale());
	}
}
