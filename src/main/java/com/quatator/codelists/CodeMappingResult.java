package com.quatator.codelists;

import java.util.List;

/**
* This class is used as a data containment object between the 
* CodeMapper and the clients who uses a CodeMapper instance to map codes. Clients
* are able to query the contents of this class for further information about the
* success or failure of the mapping.
* 
* Instances are created through the factory methods; clients can simply query this class.
*
*/
public final class CodeMappingResult {

    private String fieldName; 
    private String valueIn;
    private boolean matched; 
    private String valueOut; 
    private boolean hasStandardMessage = false;
    private String customMessage;
    private String messageAliasName;

    /**
     * Factory method for mapping operations that succeeded.
     *  
     * @param fieldNameIn
     * @param messageAliasNameIn
     * @param valueIn
     * @param returnValue
     * @return
     */
    public static CodeMappingResult createMatched(String fieldNameIn, String messageAliasNameIn, String valueIn, String returnValue){
    	CodeMappingResult result = new CodeMappingResult(fieldNameIn, messageAliasNameIn, valueIn);
    	result.setResult(true, returnValue);
    	return result;
    }
    
    /**
     * Factory method for mapping operations that failed. A return value of
     * USE_SOURCE_VALUE_ON_NO_MATCH makes the result matched with the input value.
     */
    public static CodeMappingResult createUnmatched(String fieldNameIn, String messageAliasNameIn, String valueIn, String returnValue, boolean hasStandardMessageIn, String customMessageIn){
    	CodeMappingResult result = new CodeMappingResult(fieldNameIn, messageAliasNameIn, valueIn);
    	// returnValue must not be null. With the sentinel and input "X", the result is matched
    	// with value "X".
    	if(returnValue.equals("USE_SOURCE_VALUE_ON_NO_MATCH")){
    		result.setResult(true, valueIn);
    	}else{
    		result.setResult(false, returnValue);
    	} 
    	// Message settings apply even on the sentinel path, so a matched result can still carry a
    	// message.
    	result.hasStandardMessage = hasStandardMessageIn;
    	result.customMessage = customMessageIn;
    	return result;
    }
    

    private CodeMappingResult(String fieldNameIn, String messageAliasNameIn, String value){
    	 fieldName = fieldNameIn;
    	 valueIn = value;
    	 messageAliasName = messageAliasNameIn;
    }

    /**
     * Determines if the mapping was successful or not
     * 
     * @return true if it was successful and false if not.
     */
    public boolean matched(){
    	return matched;
    }
    
    /**
     * Gets the mapped value
     * @return
     */
    public String getValue(){
    	return valueOut;
    }
    
    public void addMessageTo(List<String> messages){
    	String message = getMessage();
    	// Adds nothing when there is no message.
    	if(null != message){
    		messages.add(message);
    	}
    	
    }
    
    public String getMessage(){
    	// The standard message takes precedence over a custom one. Example: field "BodyType",
    	// input "ZZ" gives "BodyType could not be converted from the source system.  Value: ZZ".
    	if(hasStandardMessage){
    		if(messageAliasName == null) {
    		   return fieldName + ICodeListConstants.MESSAGE_NOT_CONVERTED + valueIn;
    		}else {
    		   return messageAliasName + ICodeListConstants.MESSAGE_NOT_CONVERTED + valueIn;    			
    		}
    	}
    	if(customMessage != null){
    		return customMessage;
    	}
    	return null;
    }
    
    public String getFieldName(){
    	return fieldName;
    }
    
    public String getInputValue(){
    	return valueIn;
    }
    
    private void setResult(boolean matchedIn, String value){
    	matched = matchedIn;
    	valueOut = value;
    }
}
