package com.quatator.domXML.view;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.TypeStringAssociation;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

import org.jdom2.Element;

/**
 * A view establishes the one-to-many mapping between the elements to search for
 * within a {@link com.quatator.domXML.APDataCollection} and displayable 
 * data objects called {@link com.quatator.domXML.APField}.
 * <p>
 * A simple view contains a single {@link com.quatator.domXML.view.FieldSet}
 * and {@link com.quatator.domXML.APField} elements. Mutually exclusive field sets 
 * (OR) can be specified using the 'mutuallyExclusiveFieldSets' type.
 * <p>
 * The evaluation logic for views containing multiple {@link com.quatator.domXML.view.FieldSet}
 * is based on the following rules and behaviors:
 * 
 * Data exists in two (2) or more field sets, an error MUST be thrown to the application.  Data represents mutually exclusive 
 * field sets and this is considered a consistency error since when given to the XML by an application only one of the 
 * two (or more) sets are supposed to have data in them.  Example: Surcharge and Debit or Credit discount is not allowed
 *
 */
public class View implements IView {
   private static final long serialVersionUID = 1178108453397897511L;

   protected static final Logger LOGGER = LoggingManager.getLogger(View.class.getPackage()
         .getName());

   /**
    * The view has standard behavior
    */
   protected static final int STANDARD_TYPE = 1;

   /**
    * The view is composed of one or more field sets and only one of field sets has values.
    * When a field set has values all other non-containing fields in all other field sets are
    * removed from the data object.
    */
   protected static final int MUTUALLY_EXCLUSIVE_FIELDSET_TYPE = 2;

   /**
    * Display only type
    */
   protected static final int DISPLAY_TYPE = 3;

   /**
    * Maps the 'type' attribute strings to the constants above. An unrecognised string yields -1,
    * which init rejects.
    */
   private static final TypeStringAssociation[] TRANSLATE_TYPE_TBL = {
         new TypeStringAssociation(STANDARD_TYPE, "standard"),
         new TypeStringAssociation(MUTUALLY_EXCLUSIVE_FIELDSET_TYPE, "mutuallyExclusiveFieldSets"),
         new TypeStringAssociation(DISPLAY_TYPE, "display") };

   /**
    * Integer type constant
    */
   protected int                type;

   /**
    * Identifier of the view
    */
   protected String             id;

   /**
    * Display only title of the view
    */
   protected String             title;

   /**
    * A list of {@link com.quatator.domXML.view.FieldSet} associated with
    * this view. Only one field set should possess field values at any one time
    */
   protected FieldSet[]         fieldSets;

   /**
    * Set only when deleteMode is 'onEmptyValue'. An empty value then clears every field set.
    */
   protected boolean            deleteOnEmptyValue;

   /**
    * Returns the identifier of this view.
    * 
    * @return the identifier of this view.
    */
   public String getId() {
      return id;
   }

   /**
    * Returns the title of this view. The title is used for display purposes in a user
    * interface.
    * 
    * @return the title of this view.
    */
   public String getTitle() {
      return title;
   }

   /**
    * Initializes the View with the information stored in the view element.
    * 
    * @param viewElement a JDOM representation of the View as found in the view transform
    *          document
    * @throws com.quatator.shared.APException if view is not well-formed or if an xPath
    *           parse error
    */
   @Override
   public void init(final Element viewElement) throws APException {
      // view element id attribute supplied by the library developer
      id = viewElement.getAttributeValue("id");
      if (id == null) {
         throw new APException("Required 'id' attribute missing on view");
      }
      // view element title attribute supplied by the library developer

      title = viewElement.getAttributeValue("title");
      if (title == null) {
         title = ""; // no error return empty string instead
      }

      // view type attribute supplied by the library developer
      final String typeValue = viewElement.getAttributeValue("type");

      if (typeValue == null) {
         // There is no default type. A view without 'type' fails to load.
         throw new APException("Required type attribute is missing for view with id: '" + id
               + "'");
      }

      type = TypeStringAssociation.getType(TRANSLATE_TYPE_TBL, typeValue);

      if (type == TypeStringAssociation.NOT_FOUND) {
         throw new APException("type attribute value: '" + typeValue
               + "' is not recognized for view with id: '" + id + "'");
      }

      final List<Element> fieldSetElements = viewElement.getChildren("fieldSet");

      final int numberOfFieldSets = fieldSetElements.size();

      // Counts of 2 or more field sets are only allowed for mutually exclusive view types.
      switch (numberOfFieldSets) {

         // A view without field sets is accepted. read then returns defaultValue.
         case 0: {
            break;
         }
         case 1: {
            if (type == MUTUALLY_EXCLUSIVE_FIELDSET_TYPE) {
               throw new APException(
                     "Mutually exclusive view types require 2 or more field sets."
                           + " Non conforming view with id: '" + id + "'");
            }
            break;
         }
         default: {
            if (type != MUTUALLY_EXCLUSIVE_FIELDSET_TYPE) {
               throw new APException(
                     "Only mutually exclusive view types can have 2"
                           + " or more field sets. Non conforming view with id: '" + id
                           + "'");
            }
         }
      }

      // Array order follows document order, which sets read priority and the fallback in
      // determineFieldSetFromInputValue.
      fieldSets = new FieldSet[numberOfFieldSets];

      int ix = 0;

      for (final Element fieldSetElement : fieldSetElements) {
         fieldSets[ix++] = new FieldSet(fieldSetElement);
      }

      final String deleteMode = viewElement.getAttributeValue("deleteMode");
      if (deleteMode != null && deleteMode.equals("onEmptyValue")) {
         deleteOnEmptyValue = true;
      }
   }

   /**
    * Updates the data in {@link APDataCollection} at the designated points using
    * the value. Note in some cases the entire data set  may be overwritten
    * as in the case of 'onEmptyValue' attribute present an whenever the update mechanism passes
    * an empty value
    * 
    * @param apData containment object for the APField data
    * @param idArray an index array for element expressions containing indexed predicates.
    * @param value the value to be inserted in the collection
    * @param associatedElementPath XPath expression representing the element pointer
    *          corresponding to the element path fields
    */
   @Override
   public void update(final APDataCollection apData, final int[] idArray, final String value,
         final String associatedElementPath) {
      // The value itself serves as the search id.
      update(apData, idArray, value, value, associatedElementPath);
   }

   /**
    * Updates the data in {@link APDataCollection} at the designated points using
    * the inputValue. For mutually exclusive fieldSets. This method is useful when the update
    * could not be keyed of the inputValue but of another set of fields (e.g. restore of a
    * saved data object where more than once space delimited value is stored in the field)
    * 
    * @param apData containment object for the APField data
    * @param idArray an index array for element expressions containing indexed predicates.
    * @param inputValue the value to be inserted in the collection
    * @param searchId representation of the inputValue that is used to determine the set
    *           fieldsets to deal with
    * @param associatedElementPath XPath expression representing the element pointer
    *          corresponding to the element path fields
    */
   protected final void update(final APDataCollection apData, final int[] idArray,
         final String inputValue, final String searchId,
         final String associatedElementPath) {

      // An empty value clears every field set, not just the one the value would map to.
      if (isEmptyValue(inputValue) && deleteOnEmptyValue) {
         for (int fieldSetIndex = 0; fieldSetIndex < fieldSets.length; fieldSetIndex++) {
            fieldSets[fieldSetIndex].delete(apData, idArray);
         }
      } else if (fieldSets.length > 0) {
         // A view without field sets has nowhere to write, so only a view with sets updates.

         final int fieldSetIndex = determineFieldSetFromInputValue(searchId);

         if (type == MUTUALLY_EXCLUSIVE_FIELDSET_TYPE) {
            // Clearing the other sets before writing leaves data in only one set, so
            // verifyReferentialIntegrity keeps passing on later reads.
            final int[] otherFieldSetIndeces = determineMutuallyExclusiveOtherFieldSets(fieldSetIndex);
            for (int ix = 0; ix < otherFieldSetIndeces.length; ix++) {
               fieldSets[otherFieldSetIndeces[ix]].delete(apData, idArray);
            }
         }

         fieldSets[fieldSetIndex].update(apData, idArray, inputValue);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String read(final APDataCollection apData, final int[] idArray,
         final String defaultValue, final String associatedElementPath) throws APException {
      return read(fieldSets, apData, idArray, defaultValue, associatedElementPath);
   }

   /**
    * Provides an overloaded read operation that can fetch data based off any given
    * FieldSet[] array. The ordering of the FieldSet[] array determines which field set
    * to attempt to get data from first and so on.
    * <p>
    * If the View does not apply to the {@link com.quatator.domXML.APDataCollection}
    * the defaultValue is always returned.
    * 
    * @param theFieldSets the field sets to read from, in order
    * @param apData containment object for the APField data
    * @param index the indices array applicable to the expression indexed element
    * @param defaultValue the value to return if the view does not apply
    * @param associatedElementPath XPath expression representing the element pointer
    *          corresponding to the element path fields
    * @return the first non-empty field set value, or defaultValue
    * @throws APException if referential integrity violation
    */
   protected String read(final FieldSet[] theFieldSets, final APDataCollection apData,
         final int[] index, final String defaultValue, final String associatedElementPath)
         throws APException {
      // Runs before reading so an inconsistent collection throws instead of silently returning the
      // first set's value.
      this.verifyReferentialIntegrity(apData, index);
      String returnValue = null;
      int fieldSetIndex = 0;
      // The first non-empty value in array order wins. Later sets are not read.
      while (isEmptyValue(returnValue) && fieldSetIndex < theFieldSets.length) {
         returnValue = theFieldSets[fieldSetIndex].read(apData, index);
         fieldSetIndex++;
      }

      // if all field sets are valid, but have no data assign default
      if (isEmptyValue(returnValue)) {
         returnValue = defaultValue;
      }

      return returnValue;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void delete(final APDataCollection apData, final int[] idArray,
         final String associatedElementPath) {

      for (int fieldSetIndex = 0; fieldSetIndex < fieldSets.length; fieldSetIndex++) {
         fieldSets[fieldSetIndex].delete(apData, idArray);
      }
   }

   /**
    * Utility method that verifies that there is no inconsistency of the data collection
    * object being read by applying the current view, i.e. mutually exclusive data sets in
    * view, both containing data.
    * 
    * @param apData containment object for the APField data
    * @param idArray an index array for element expressions containing indexed predicates.
    * @throws APException if referential integrity violation
    */
   protected final void verifyReferentialIntegrity(final APDataCollection apData,
         final int[] idArray) throws APException {

      // Only mutually exclusive views can be inconsistent.
      if (type != MUTUALLY_EXCLUSIVE_FIELDSET_TYPE) {
         return;
      }

      // process mutually exclusive view types
      boolean mutuallyExclusiveDataFound = false;
      boolean dataFound = false;

      for (int ix = 0; ix < fieldSets.length; ix++) {
         // Each set is read once. Data in a second set triggers the exception.
         dataFound = !isEmptyValue(fieldSets[ix].read(apData, idArray)); // if the set
                                                                         // contains data
         if (dataFound) {
            if (mutuallyExclusiveDataFound) {
               // The whole collection is dumped into the message to help diagnose which sets hold
               // data.
               final ByteArrayOutputStream bs = new ByteArrayOutputStream();
               apData.dump(bs);
               throw new APException("A view id: '" + id
                     + "' with mutually exclusive field sets is being applied"
                     + " on a data collection instance containing data in both field sets."
                     + " Data dump: \n" + bs.toString());
            }
            // Once true, the flag stays true for the remaining sets.
            mutuallyExclusiveDataFound = dataFound;
         }
      }
   }

   /**
    * Determines the field set a given field value is applicable to. If the input value
    * cannot be uniquely identified (e.g. existence of an exhaustive or non-specific
    * search identifier) the first field set without a unique search id is used, otherwise
    * the first field set. This method is useful when the update could not be keyed off
    * the inputValue but of another set of fields (e.g. restore of a saved data object
    * where more than once space delimited value is stored in the field)
    * 
    * @param inputValue the value used to search the field sets
    * @return the index of the field set that the value must persist as
    */
   protected final int determineFieldSetFromInputValue(final String inputValue) {

      // With one set the search id is not inspected at all.
      if (fieldSets.length == 1) {
         // only one field set no need to search
         return 0;
      }

      int fieldSetIndex = 0;

      // look for unique search ids within each field set
      // if a search id is contained in the input value return the field set
      for (fieldSetIndex = 0; fieldSetIndex < fieldSets.length; fieldSetIndex++) {
         // The first set whose unique search id appears in the value wins, in array order.
         if (fieldSets[fieldSetIndex].containedIn(inputValue)) {
            return fieldSetIndex;
         }
      }

      // if no search ids are available assume that the first exhaustive search id found
      // belongs
      // to the input value field set
      for (fieldSetIndex = 0; fieldSetIndex < fieldSets.length; fieldSetIndex++) {
         // Falls back to the first set without a unique search id.
         if (!fieldSets[fieldSetIndex].hasAUniqueSearchId()) {
            return fieldSetIndex;
         }
      }

      // default to first field set
      return 0;
   }

   /**
    * Returns an array contained all other index of the field sets in the view other than
    * the one passed in as the target field set
    * 
    * @param fieldSetIndex the target field set that will not be included in the returned
    *           array
    * @return a list of indeces of non target fieldsets
    */
   protected final int[] determineMutuallyExclusiveOtherFieldSets(final int fieldSetIndex) {

      // dimension array to the number of field sets - 1
      final int[] indeces = new int[fieldSets.length - 1];
      // Example: with 3 sets and target 1, the result is {0, 2}.
      int counter = 0;

      for (int ix = 0; ix < fieldSets.length; ix++) {

         if (fieldSetIndex != ix) { // don't include the field set passed in
            indeces[counter] = ix;
            counter++;
         }
      }

      return indeces;
   }

   /**
    * @see com.quatator.domXML.view.IView#isEmptyValue(java.lang.String)
    */
   public boolean isEmptyValue(final String value) {
      return Field.isEmptyValue(value);
   }

   /**
    * Return the fieldId of the first field in the first fieldSet. Note, subclasses with
    * multiple fields should be reviewed to ensure that the first field of the first
    * field set represents the appropriate field.
    * 
    * @return fieldId of the first field in the first fieldSet. Note, an exception is
    *         thrown if there are no field sets or the field array of the first field
    *         set is empty.
    */
   protected String getFirstFieldId()
   {
      Field[] fieldSet = fieldSets[0].getFieldSet();
      
      // Note: return of fieldSet[0] may throw array
      // length indexoutofrange exception -
      // This is intended behavior.
      return fieldSet[0].getFieldId();
   }   
   
   /**
    * Returns the basis for an xPath expression. If a field set, then
    * default the following search order for an xPath expression:
    * <br>
    * one 1 - First Field in first field set if field array length is grater than zero.
    * two 2 - The associated element path. 
    * @return the xPath basis
    */
   protected String getXPathBasis(final String associatedElementPath)
   {
      // Guards the fieldSets[0] access below.
      if(fieldSets.length == 0)
      {
         return associatedElementPath;
      }
      else if(fieldSets[0].getFieldSet().length > 0)
      {
         return getFirstFieldId();
      }
      else
      {
         return associatedElementPath;
      }

   }
   
   /**
    * Default getElementPath returns the element path for the aggregate
    * @param apData apData data collection to use to determine element path expression
    * @param associatedElementPath  the associated element path used when no field is available
    * @return the expression pointing to the default aggregate.
    */
   public ElementPathExpression getElementPath(APDataCollection apData, final String associatedElementPath)
   {
      // The basis is the first field id when one exists, else the associated element path.
      return createElementPath(apData, getXPathBasis(associatedElementPath));
   }
   
   /**
    * Utility method that creates the best element path possible for the xpath expression
    * passed in.    
    * @param apData apData data collection to use to determine element path expression
    * @param xpathBasis  the xpath expression to use as the baseline for determining the best element path
    * @return  element path object
    */
   public static ElementPathExpression createElementPath(APDataCollection apData, final String xpathBasis)
   {
      
      /*
       * if there is no entry for a given expression then determine the last valid xpath back to 
       * the aggregate the field expression represents.  This logic supports rollup and views
       * where the expression has more than one element, i.e. a/b/@c.  If data cannot be found
       * at a/b/@c, then the xpath expression back to a/b must be able to be derived from the 
       * expression.
       */
      final ElementPathExpression xpathExpression = new ElementPathExpression(xpathBasis);

      /*
       * assign the last good xpath expression to the current basis, in case there is no change
       */
      ElementPathExpression lastGoodXPath =  xpathExpression;
      
      // we need both iterators to determine the open token for special expressions
      // (e.g. index array representations)
      
      ListIterator<String> iterator = xpathExpression.getElementHierarchyWithSpecialExpressionsIterator(0);
      // Both iterators advance together: one yields names with predicates, the other plain names
      // used to detect special expressions.
      ListIterator<String> plainNameIterator = xpathExpression.getElementHierarchyIterator(0);

      String parentPath = "";
      
      while(iterator.hasNext())
      {         
         final String elementNameWithPredicate = iterator.next();
         final String elementNameWOPredicate = plainNameIterator.next();
         
         /*
          * add each element of the xpath expression starting at
          * the base of the xpath expression and while there is additional path information, i.e. /a/b/c/d 
          * -> /a, /a/b, /a/b/c. Each partial expression is attempted and if successful will become
          * the most recent good expression.
          */
         parentPath =  APDOMFactory.constructElementPath(parentPath,elementNameWithPredicate);
         // Example: for /a/b/c/d with meta info only for /a and /a/b, the walk accepts /a, accepts
         // /a/b, then stops at /a/b/c.
         final ElementPathExpression attempt = new ElementPathExpression(parentPath);
         final int predicateType = attempt.getSpecialExpressionType(elementNameWOPredicate);            

         /*
          * a partial expression is only accepted when it carries no special expression
          * and meta information exists for its element hierarchy.
          */
         if(predicateType == ElementPathExpression.NO_TYPE && apData.getMetaInfo(attempt.getExpressionWithOnlyElementHierarchy()) != null  )
         {
            // The walk stops at the first rejected prefix, so later valid prefixes are never
            // considered.
            lastGoodXPath = attempt;
         }
         else
         {
            /*
             * there is no better element path than the last good one.
             */
            break;
         }
      }
      // If even the first step is rejected, the full original expression is returned, because
      // lastGoodXPath starts as it.
      return lastGoodXPath;
   }
}
