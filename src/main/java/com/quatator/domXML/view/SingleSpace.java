package com.quatator.domXML.view;

import com.quatator.domXML.APDataCollection;

/**
 * A field that always reads as a single space and never changes the data collection.
 */
public class SingleSpace extends Field
{
   private static final long serialVersionUID = -8417432171653221569L;

   /**
    * 
    * @param theFieldId the field identifier
    */
   public SingleSpace(String theFieldId)
   {
      // Reads always return a single space, and delete and update leave the data collection
      // unchanged. The stored value is never consulted.
      super(theFieldId);
   }
   
   /**
    * @see com.quatator.domXML.view.Field#delete(com.quatator.domXML.APDataCollection, int[])
    */
   public void delete(APDataCollection apDataToUpdate, int[] idArray)
   {
      
   }

   /**
    * @see com.quatator.domXML.view.Field#read(com.quatator.domXML.APDataCollection, int[])
    */
   public String read(APDataCollection apDataToRead, int[] idArray)
   {
      // Returned for every data collection and index array. An empty field would read as a space,
      // not as empty.
      return " ";
   }

   /**
    * @see com.quatator.domXML.view.Field#update(com.quatator.domXML.APDataCollection, int[], java.lang.String)
    */
   public void update(APDataCollection apDataToUpdate, int[] idArray, String updateValue)
   {
      
   }

   /**
    * @see com.quatator.domXML.view.Field#getType()
    */
   public int getType()
   {
      // space field type
      return Field.SINGLESPACE;
   }
}
