package com.quatator.product;

import com.quatator.utils.TypeStringAssociation;

/**
 * Manifests the various options available for the Asset model.
 */
public final class ProductConstants 
{
	/**
	 * A constant to indicate whether the process data object represents an
	 * update operation only.
	 */
	public final static int UPDATE_ITEM = 0;
	/**
	 * A constant to indicate whether the process data object represents an
	 * add operation only.
	 */
	public final static int ADD_ITEM = 1;
	/**
	 * A constant to indicate whether the process data object represents a general
	 * delete operation only.
	 */
	public final static int DELETE_ITEM = 2;
	/**
	 * Do not replace any products or resources.
	 */
	public static final int NO_OVERWRITE = 0x00;
	/**
	 * Overwrite products whose types match.
	 */
	public static final int OVERWRITE_PRODUCTS_ON_MATCHING_TYPES = 0x01;
	/**
	 * Removes any/all artifact resource type and resource id matches during the import operation. 
	 */
	public static final int OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS = 0x02;
	/**
	 * Overwrite other resources within the AP client distribution.
	 */
	public static final int OVERWRITE_OTHER_RESOURCES = 0x04;
	/**
	 * Validate the artifacts involved in the import operation.
	 */
	public static final int VALIDATE_ARTIFACTS_ON_IMPORT = 0x08;
	/**
	 * Script files will not be 'exec' during import.
	 */
	public static final int DEFER_EXECUTION_OF_SQL_SCRIPTS_ON_IMPORT = 0x10;
	/**
	 * Combination of all overwrite flags.
	 */
	public static final int OVERWRITE_ALL =  OVERWRITE_PRODUCTS_ON_MATCHING_TYPES | OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS | OVERWRITE_OTHER_RESOURCES;

	/**
	 * Prevents callers from constructing instances of this class
	 */
	private ProductConstants(){
		
	}
	
	/**
	 * Stores references to update mode string representations used during serialization activities.
	 */
	private static final TypeStringAssociation[] UPDATE_MODE_TXL = new TypeStringAssociation[] 
	{
		new TypeStringAssociation(UPDATE_ITEM, "UPDATE_ITEM"),
		new TypeStringAssociation(ADD_ITEM, "ADD_ITEM"),
		new TypeStringAssociation(DELETE_ITEM, "DELETE_ITEM") 
	};
	
	private static final String ADDITIONAL_DATABASE_AGENTS_TO_SUPPORT_PROPERTY = "additional_database_agents_to_support";
	public static final String DEFAULT_PRODUCT_DATABASE_XML_FILENAME = "productDatabase.xml";

	/**
	 * Translates an update mode constant to a string prefix.
	 * @param updateMode Update mode constant identifier to translate.
	 * @return String representation of the given constant
	 */
	public static String getUpdateModeDescription(int updateMode) {
		// Covers the three modes 0, 1 and 2 only.
		return TypeStringAssociation.getDescription(UPDATE_MODE_TXL, updateMode);
	}
	
	/**
	 * Returns a textual description of the overwrite flags set in the given instructions.
	 * @param instructions
	 * @return an alphanumeric description
	 */
	public static String getInstructionDescription(int instructions) {
	    // Zero is the only value that returns NO_OVERWRITE. Set flags are joined with " and ";
	    // e.g. 0x03 gives "OVERWRITE_PRODUCTS_ON_MATCHING_TYPES and
	    // OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS".
	    if (instructions == NO_OVERWRITE) {
	        return "NO_OVERWRITE";
	    }
	    
	    // Only the three overwrite bits are described, so 0x08 or 0x10 alone yields an empty
	    // string.
	    StringBuffer stateAsString = new StringBuffer();
	    
	    // The > 0 test is valid because every flag is a small positive bit.
	    if ((instructions & OVERWRITE_PRODUCTS_ON_MATCHING_TYPES) > 0) {
	        stateAsString.append("OVERWRITE_PRODUCTS_ON_MATCHING_TYPES"); 
	    }
	    if ((instructions & OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS) > 0) {
            if (stateAsString.length() > 0) {
                stateAsString.append(" and ");
            }	        
	        stateAsString.append("OVERWRITE_ARTIFACTS_ON_MATCHING_RESOURCE_IDS"); 
	    }
	    if ((instructions & OVERWRITE_OTHER_RESOURCES) > 0) {
            if (stateAsString.length() > 0) {
                stateAsString.append(" and ");
            }	        
	        stateAsString.append("OVERWRITE_OTHER_RESOURCES"); 
	    }
	    return stateAsString.toString();
	}
}
