package com.quatator.codelists;

/**
 * This interface describes that behavior that a code mapper should have.
 */

public interface ICodeMapper {
	
	/**
	 * Identifies whether a match exists for <code>targetValueIn</code> with the source value list.
	 *
	 * @param targetValueIn A target value.
	 * @return boolean <code>true</code> if a match is found; <code>false</code> otherwise.
	 */
	boolean hasSourceMatch(String targetValueIn);

	/**
	 * Identifies whether a match exists for <code>sourceValueIn</code> with the target value list.
	 *
	 * @param sourceValueIn A source value.
	 * @return boolean <code>true</code> if a match is found; <code>false</code> otherwise.
	 */
	boolean hasTargetMatch(String sourceValueIn);

	/**
	 * Returns the source value matching the <code>targetValueIn</code>.
	 * @param targetValueIn A target value.
	 * @return The CodeMappingResult represents results that matched, failed to match, or failed with errors. it also
	 * may hold on to any error messages.  
	 */
	CodeMappingResult getSourceValue(String targetValueIn);
	
	/**
	 * Returns the source value matching the <code>targetValueIn</code>.
	 * @param targetValueIn A target value.
	 * @param messageAliasNameIn The name used in the standard message instead of the element name.
	 * @return CodeMappingResult The CodeMappingResult represents results that matched, failed to match, or failed with errors. it also
	 * may hold on to any error messages.  
	 */
	CodeMappingResult getSourceValue(String targetValueIn, String messageAliasNameIn);

	/**
	 * Returns the target value matching the <code>sourceValueIn</code>.
	 *
	 * @param sourceValueIn A source value.
	 * @return CodeMappingResult The CodeMappingResult represents results that matched, failed to match, or failed with errors. it also
	 * may hold on to any error messages.  
	 */
	CodeMappingResult getTargetValue(String sourceValueIn);

	/**
	 * Returns the target value matching the <code>sourceValueIn</code>.
	 *
	 * @param sourceValueIn A source value.
	 * @param messageAliasNameIn The name used in the standard message instead of the element name.
	 * @return CodeMappingResult The CodeMappingResult represents results that matched, failed to match, or failed with errors. it also
	 * may hold on to any error messages.  
	 */
	CodeMappingResult getTargetValue(String sourceValueIn, String messageAliasNameIn);

	
	/**
	 * Returns whether or not the code mapper is stateless (thread safe). 
	 * @return True if we are stateless.
	 */
	boolean isStateless();
	
	/**
	 * Allows for a further delegation if you need to perform scripted mapping.
	 * @param relatedBasicMapper Another ICodeMapper that can perform basic mapping functionality
	 */
	void setRelatedBasicCodeMapper(ICodeMapper relatedBasicMapper);
    
}
