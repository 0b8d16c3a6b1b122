package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.IXMLConstants;
import com.quatator.shared.APException;

import org.jdom2.Element;

/**
 * The purpose of this class is to persist the data in a remarks field element
 * that has an (mandatory) IdRef attribute using a standard view.  This is different
 * than a display view because it updates a section of the domDocument data collection.
 * 
 * This is different to an append view in that it updates the same remarks element.
 *  
 */
public class RemarksView extends View {

   private static final long serialVersionUID = 1522770596581278707L;

   private String relatedAggregateId;

   /**
    * Defaults to 0 when the view element has no 'index' attribute or an empty one. The value is
    * written unchanged into the position() predicate.
    */
   private int index = 0;
   
   private String apType;

   /**
    * Constructor
    */
   public RemarksView()
   {
      super();
   }
      
   /**
    * Initializes the View with the information stored in the view element. The view element is required
    * to have a 'relatedAggregateId' attribute which holds the path to the IdRef value of the referencing
    * aggregate. The optional 'index' attribute sets the position of the remarks element and the optional
    * 'apType' attribute further restricts the matching remarks element.
    * 
    * @param   viewElement     contains the definition of the view
    * @throws  APException if view is not well-formed or parsing error
    */
   public void init(Element viewElement) throws APException
   {
      super.init(viewElement);
      relatedAggregateId = viewElement.getAttributeValue("relatedAggregateId");
      // Only a missing attribute is rejected. An empty string passes and is later used as the path
      // to read the IdRef value from.
      if(relatedAggregateId == null )
      {
         throw new APException("Required 'relatedAggregateId' attribute missing on remarks view");
      }
      final String strIndex = viewElement.getAttributeValue("index");
      if(strIndex != null && strIndex.length() > 0)
      {
         // A non-numeric index throws NumberFormatException here, not APException.
         index = Integer.parseInt(strIndex);
      }
      // Null means no apType condition is added to the remarks expression.
      apType = viewElement.getAttributeValue("apType");
   }

   /**
    * Updates the remarks element referencing the related aggregate with the input value.
    *
    * Note: The view depends on the fact that the field set contains only one field to do a direct
    * mapping between the display value the augmented value. If the field set contains more than one
    * field, then only the first one will be used in the mapping.
    *
    * @param apData       Content repository containing APFields with data
    * @param idArray      An index array for element expressions containing indexed predicates.
    * @param inputValue   A new value for the remarks element.
    * @param associatedElementPath XPath expression representing the element pointer
    *                      corresponding to the element path fields
    */
   public void update(final APDataCollection apData, final int[] idArray, final String inputValue, final String associatedElementPath)
   {
      final String remarksFieldXPath = createRemarksXPathExpression(apData, idArray);
      
      // An empty input removes the remarks element only when deleteMode is 'onEmptyValue'.
      // Otherwise the empty value is written.
      if(isEmptyValue(inputValue) && deleteOnEmptyValue)
      {
         apData.deleteElement(remarksFieldXPath, idArray);
      }
      else
      {
         apData.setFieldValue(remarksFieldXPath, idArray, inputValue);
      }
   }
      
   /**
    * Reads the value of the remarks element referencing the related aggregate.
    * 
    * @return the value of the remarks element, or <code>defaultValue</code> if none is found.
    * @throws APException must be thrown when the data is viewed in a form that violates the
    * rules of this view.     
    */    
   public String read(
      final APDataCollection apData,
      final int[]            idArray,
      final String           defaultValue,
      final String       associatedElementPath)
   throws APException
   {
      final String remarksFieldXPath = createRemarksXPathExpression(apData, idArray);
      return apData.getFieldValue(remarksFieldXPath, idArray, defaultValue);
   }
   
   /**
    * Creates xpath for the related aggregate which references this remarks element
    * @param apData     content repository
    * @param idArray    index array in case we need to expand the xpath for repeated fieldset elements
    * @return           the xpath for the related remarks field referencing the passed in idRef
    */
   private String createRemarksXPathExpression(final APDataCollection apData, final int[] idArray)
   {
      // If the related aggregate holds no id value, "" is used, which produces the predicate
      // @IdRef=''.
      final String relatedAggregateIdValue = apData.getFieldValue(relatedAggregateId, idArray, "");      
      return createRemarksXPathExpression(relatedAggregateIdValue);
   }

   /**
    * Creates an xpath expression to retrieve/save data from an remark element with an idRef attribute
    * @param relatedAggregateIdValue  the value of the attribute idRef 
    * @return the xpath expression to retrieve/save data from an remark element with a matching idRef attribute
    */
   private String createRemarksXPathExpression(final String relatedAggregateIdValue)
   {
      // Throws if the view has no field sets or the first field set has no fields.
      String remarksFieldId = getFirstFieldId();
      
      // Example: with first field "Remarks", id value "A1", apType "x" and index 1, the result is
      // Remarks[@IdRef='A1' && @apType='x' && position()=1].
      remarksFieldId += "[@IdRef='"+relatedAggregateIdValue+"'";
      if(apType != null){
         remarksFieldId += " && @apType='"+apType+"'";
      }
      remarksFieldId += " && position()=" + index + "]";
      
      return remarksFieldId;
   }
   
   /**
    * Deletes the remarks element referencing the related aggregate.
    * 
    * @param apData   content repository
    * @param idArray  index array of for the element we are removing
    * @param associatedElementPath    xpath expression to the entry point into the domDocument
    */
   public void delete(APDataCollection apData, int[] idArray, String associatedElementPath)
   {
      // A null default separates a missing id value from an empty one, so the standard-view retry
      // below runs only when the value is absent.
      String relatedAggregateIdValue = apData.getFieldValue(relatedAggregateId, idArray, null);
      int save = -1;
      if(relatedAggregateIdValue == null){
         // if we are deleting, we might be deleting in rollup view.  Temporarily switch
         // the view to 'standard', attempt to read the relatedAggregateId value, and then restore.
         save = apData.changeViewType(IXMLConstants.VIEW_PREVIOUS_DOCUMENT);
         try{
            relatedAggregateIdValue = apData.getFieldValue(relatedAggregateId, idArray, null);
         }
         finally{
            apData.changeViewType(save);
         }
      }
      
      // With no id value there is nothing to build a predicate from, so nothing is deleted.
      if(relatedAggregateIdValue == null){
         return;  // if we still don't have a valid value, then bail -- this would probably indicate
                  // that the referenced aggregate was probably deleted but the reference was not
      }
      
      // The id value is already resolved here, so the single-argument builder is used and idArray
      // is not applied to the delete.
      String remarksFieldXPath = createRemarksXPathExpression(relatedAggregateIdValue);
      // Deletes only when at least one element matches.
      if(apData.getCount(remarksFieldXPath) > 0){
         apData.deleteElement(remarksFieldXPath);
      }
   }
}
