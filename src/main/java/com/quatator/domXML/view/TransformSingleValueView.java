package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * 
 * This class supports the storage and transformation of data
 * having a one-to-one mapping with an XML element.
 * 
 * The operative changes are due to formatting data for storage
 * and formatting data for display.
 * 
 * Because this requires a one-to-one mapping, when performing 
 * updates (when a delete is called due to empty value), no logic is
 * implemented to read in the entire set and verify that no other fields in the set
 * have an isEmptyValue.
 * 
 * Delete implemented to delete entire dataset (where isEmptyValue only has
 * one entry to delete).
 */
public class TransformSingleValueView implements IView
{
   private static final long serialVersionUID = -8364379477985223530L;

   /**
    * One logger per package, shared with subclasses such as TimeFormatView.
    */
   protected static final Logger LOGGER = LoggingManager.getLogger(
         TransformSingleValueView.class.getPackage().getName()
         );

   /**
    * Identifier of the view
    */
   protected String id;
   
   /**
    * Display only title of the view
    */
   protected String title;
   
   /**
    * False unless deleteMode is exactly 'onEmptyValue'.
    */
   protected boolean deleteOnEmptyValue;
   
   /**
    * Constructor
    */
   public TransformSingleValueView()
   {
      super();
   }
   
   /**
    * Initializes the View with the information stored in the view element.
    * The contract for this view is that there is always a single mapping expression.  
    * 
    * The viewElement is required to have a 'id' attribute. An optional 'title' attribute
    * sets the display title and a 'deleteMode' attribute of 'onEmptyValue' causes
    * empty values to delete the element.
    * 
    * @param   viewElement     contains the definition of the view
    * @throws  APException if view is not well-formed or parsing error
    */
   public void init(Element viewElement) throws APException
   {
      // Unlike View, no 'type' attribute or field sets are read. The single mapping is the
      // associatedElementPath passed to each call.
      id = viewElement.getAttributeValue("id");
      
      if(id == null)
      {
         throw new APException("Required 'id' attribute missing on view");
      }
      
      title = viewElement.getAttributeValue("title");
      if(title == null)
      {
         title = "";
      }      
      
      final String deleteMode = viewElement.getAttributeValue("deleteMode");
      // Any other deleteMode value is ignored.
      if(deleteMode != null && deleteMode.equals("onEmptyValue"))
      {
         deleteOnEmptyValue = true;
      }            
   }

   /**
    * Formats the data passed into the view in {@link #update(APDataCollection, int[], String, String)}
    * so that it will be stored in the correct format.
    * 
    * @param displayValue the value displayed in the view.
    * @return the value for storage
    */
   protected String formatForUpdate(final String displayValue)
   {
      return displayValue;
   }   
   
   /**
    * Formats the data stored in the XML data for use by the view.
    * 
    * @param storedValue the value stored in the XML data
    * @return the value to be displayed by the view.
    */
   public String formatForDisplay(final String storedValue)
   {
      return storedValue;
   }   
   
   /**
    * 
    * @param apData              content repository
    * @param idArray             index into the expression indexed element
    * @param value               new value of the element specified in the xpath of the element path 
    * @see com.quatator.domXML.view.IView#update(com.quatator.domXML.APDataCollection, int[], java.lang.String, java.lang.String)
    */
   public void update(APDataCollection apData, int[] idArray, final String value, String associatedElementPath)
   {
      // if empty value and this view treats empty value mapping to a delete, then do the delete
      if(value != null && value.length() != 0 || !deleteOnEmptyValue) {

         // && binds tighter than ||, so a write happens for a non-empty value or when delete mode
         // is off. A null value with delete mode off is passed to formatForUpdate as null. This
         // check is null/length, not isEmptyValue.
         apData.setFieldValue(associatedElementPath, idArray, formatForUpdate(value));
      }
      else {
         // Goes through delete() so subclasses that override it are used here too.
         delete(apData, idArray, associatedElementPath);
      }
   }

   /**
    * Attempts to read an element value from the data containment object (e.g. APDataCollection) based on
    * the rules defined by this view.
    * 
    * @param apData              content repository
    * @param idArray             index into the expression indexed element
    * @param defaultValue        default return value
    * @param associatedElementPath  XPath expression representing the element pointer
    *                      corresponding to the element path fields
    * @return the stored value formatted for display, or <code>defaultValue</code> if none is found.
    * @throws APException must be thrown when the data is viewed in a form that violates the
    * rules of this view.     
    * @see com.quatator.domXML.view.IView#read(com.quatator.domXML.APDataCollection, int[], java.lang.String, java.lang.String)
    */
   public String read(APDataCollection apData, int[] idArray, String defaultValue, String associatedElementPath)
   throws APException
   {
      // The default is also passed through formatForDisplay, so it should be in storage form. For
      // example, TimeFormatView tries to parse it as a stored time.
      final String value = apData.getFieldValue(associatedElementPath, idArray, defaultValue);
      
      return formatForDisplay(value);
   }

   /**
    * Deletes the element at the associated element path in the data containment object (e.g. APDataCollection)
    * 
    * @param apData              content repository
    * @param idArray             index into the expression indexed element
    * @param associatedElementPath  XPath expression representing the element pointer
    *                      corresponding to the element path fields
    */
   public void delete(APDataCollection apData, int[] idArray, String associatedElementPath)
   {
      // The count check makes delete a no-op when nothing matches.
      if (apData.getCount(associatedElementPath, idArray) > 0)
      {
         apData.deleteElement( associatedElementPath, idArray );
      }
   }
   
   /**
    * @see com.quatator.domXML.view.IView#getId()
    */
   public String getId()
   {
      return id;
   }

   /**
    * @see com.quatator.domXML.view.IView#getTitle()
    */
   public String getTitle()
   {
      return title;
   }

   /** 
    * @see com.quatator.domXML.view.IView#getElementPath(com.quatator.domXML.APDataCollection, java.lang.String)
    */
   public ElementPathExpression getElementPath(APDataCollection data, String associatedElementPath)
   {      
      // No field sets exist here, so the path is derived directly from associatedElementPath.
      return View.createElementPath(data, associatedElementPath);
   }

   /**
    * @see com.quatator.domXML.view.IView#isEmptyValue(java.lang.String)
    */
   public boolean isEmptyValue(String value)
   {
      // Used by callers; update's own emptiness check does not call this.
      return StringUtilities.isEmpty(value);
   }
}
