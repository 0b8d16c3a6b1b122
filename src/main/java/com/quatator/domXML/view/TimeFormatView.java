package com.quatator.domXML.view;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom2.Element;

/**
 * The purpose of this class is to persist the data in a time only property
 * in the XML data store, converting between the display format and the
 * storage format of the time value.
 * 
 */
public class TimeFormatView extends TransformSingleValueView
{
   private static final long serialVersionUID = 5100407513704402057L;   
   /**
    * Both formats default to this pattern, so a view without format attributes stores and displays
    * HH:mm.
    */
   public static final String DEFAULT_TIME_DISPLAY_FORMAT_PATTERN = "HH:mm"; // time format without seconds
   
   private String displayFormat = DEFAULT_TIME_DISPLAY_FORMAT_PATTERN;   
   private String storageFormat = DEFAULT_TIME_DISPLAY_FORMAT_PATTERN;
   
   /**
    * 
    */
   public TimeFormatView()
   {
      super();
   }
   
   /**
    * Return the display format of the view.
    * @return the display format pattern
    */
   public String getDisplayFormat()
   {
      // If locale sensitive date formats are to be used, look up the pattern from the resource bundle.
      if(APDate.usesLocaleSensitiveDateFormats())
      {
         // In locale-sensitive mode the bundle's time format replaces the configured display
         // format, with displayFormat passed as the fallback. The storage format never comes from
         // the bundle.
         return ResourceBundleManager.get().getString(ILocaleConstants.TIME_FORMAT_PROPERTY, displayFormat);
      }
      else
      {
         return displayFormat;
      }
   }
   
   /**
    * Return the storage format of the view.
    * @return the storage format pattern
    */
   public String getStorageFormat()
   {
      return storageFormat;
   }

   /**
    * Initializes the View with the information stored in the view element.
    * The contract for this view is that there is always a single mapping expression.  
    * 
    * The viewElement is required to have a 'id' attribute which is used for 
    * the actual XML data store and isEmptyValue method.
    *
    * If the viewElement has the displayFormat attribute, then it will be used to 
    * parse incoming data to create the time element in the domDocument.  If not
    * then the HH:mm format will be assumed. The storageFormat attribute likewise
    * sets the format of the stored value.
    * 
    * @param   viewElement     contains the definition of the view
    * @throws  APException if view is not well-formed or parsing error
    */
   public void init(Element viewElement) throws APException
   {
      super.init(viewElement);

      final String viewDisplayFormat = viewElement.getAttributeValue("displayFormat");

      if(viewDisplayFormat != null)
      {
         displayFormat = viewDisplayFormat; 
      }
      
      final String viewStorgeFormat = viewElement.getAttributeValue("storageFormat");
      
      if(viewStorgeFormat != null)
      {
         storageFormat = viewStorgeFormat;
      }
   }

   /**
    * Formats the time for update into the data collection.  An input time value 
    * in the display format will be translated to a time in the storage format.  
    * For example, a storage format that does not include seconds, i.e. "hh mm", would
    * not store seconds.  
    * 
    * The date form when parsing is assumed to be MM-dd-yyyy.
    * 
    * @param displayValue the time value to persist to the data collection.
    * @see com.quatator.domXML.view.TransformSingleValueView#formatForUpdate(java.lang.String)
    */
   protected String formatForUpdate(String displayValue)
   {
      String rv = displayValue;
      
      // compare for null or it's possible we can have empty time info stored
      if(null != displayValue && displayValue.length() > 0)
      {
         // APDate parses a date-time, so today's date is prefixed. Example: "14:30" becomes
         // "<today as MM-dd-yyyy> 14:30", parsed with "MM-dd-yyyy HH:mm".
         final DateFormat dateFormat = getTimeFormatter("MM-dd-yyyy");
         
         /*
          * must construct a date-time formatted value to instantiate 
          * the APDate.  We'll use a default date of today + the time value
          * to create a value for the APDate initialization.
          */
         final String value = dateFormat.format(new Date()) + " " + displayValue;
         final String format = "MM-dd-yyyy " + getDisplayFormat();
         
         try
         {
            final APDate date = new APDate(value, getTimeFormatter(format));
            // Formatting with the storage pattern alone drops the placeholder date.
            rv =  date.getStringDate(getTimeFormatter(storageFormat));            
         } 
         catch(ParseException pe)
         {
            // On a parse failure the raw display value is stored unchanged.
            LOGGER.warning("Date parse error: '" + pe.getMessage() + "' on raw date value: '" + displayValue + "'. Using raw value to update target.");
         }                  
      }
            
      return rv;
   }
   
   /**
    * Formats the raw data in the XML data store to a time in the requested display format.
    * 
    * @param storedValue the raw value, in the storage format stored in the XML data store.
    * @see com.quatator.domXML.view.TransformSingleValueView#read(com.quatator.domXML.APDataCollection, int[], java.lang.String, java.lang.String)
    */
   public String formatForDisplay(String storedValue)
   {
      String rv = storedValue;
                  
      if(null != storedValue && storedValue.length() > 0)
      {
         // Uses a different date pattern than formatForUpdate. Each method applies its own pattern
         // to both the prefix and the parse format, so the two agree.
         final DateFormat dateFormat = getTimeFormatter("yyyy-MM-dd");
         
         /*
          * must construct a date-time formatted value to instantiate 
          * the APDate.  We'll use a default standard date of today + the time value
          * to create a value for the APDate initialization.
          */
         final String value = dateFormat.format(new Date()) + " " + storedValue;
         final String format = "yyyy-MM-dd " + storageFormat;
         
         try
         {
            final APDate date = new APDate(value, getTimeFormatter(format));
            // In locale-sensitive mode this pattern can differ from the configured displayFormat.
            rv = date.getStringDate(getTimeFormatter(getDisplayFormat()));            
         } 
         catch(ParseException pe)
         {
            // On a parse failure the stored value is returned unchanged.
            LOGGER.warning("Time parse error: '" + pe.getMessage() + "' on raw time value: '" + storedValue + "'. Returning raw value to application.");
         }         
      }
            
      return rv;
   }   
         
   /**
    * Creates a non-lenient date formatter from the format parameter using the locale from the LocaleStore
    */
   private SimpleDateFormat getTimeFormatter(final String pattern)
   {
      // A new formatter is built per call because SimpleDateFormat instances are not thread-safe.
      final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, LocaleStore.getLocale()); 
      // Non-lenient parsing rejects values such as 25:00 instead of rolling them over, so they
      // take the raw-value fallback.
      dateFormat.setLenient(false);
      return dateFormat;
   }
}
