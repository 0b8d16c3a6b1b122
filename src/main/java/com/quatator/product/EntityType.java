package com.quatator.product;

/**
 * Defines product entity types used in the Asset model.
 */
public enum EntityType {
	/**
	 * Represents the entire transaction
	 */
	TRANSACTION,
	
	/**
	 * Represents a page library
	 */
	PAGE_LIBRARY,
	
	/**
	 * Represents a page
	 */
	PAGE,
	
	/**
	 * Represents a page element
	 */
	PAGE_ELEMENT,
	
	/**
	 * Represents a field element
	 */
	FIELD_ELEMENT,
	
	/**
	 * Represents an option list
	 */
	OPTION_LIST,
	
	/**
	 * Represents a dynamic list
	 */
	DYNAMIC_LIST,
	
	/**
	 * Represents a hot field
	 */
	HOT_FIELD,
	
	/**
	 * Represents a behavior
	 */
	BEHAVIOR,
	
	/**
	 * Represents a view
	 */
	VIEW,
	
	/**
	 * Represents a rule library
	 */
	RULE_LIBRARY,
	
	/**
	 * Represents a rule
	 */
	RULE,
	
	/**
	 * Represents connectors library
	 */
	CONNECTORS,
	
	/**
	 * Represents a connector
	 */
	CONNECTOR,
	
	/**
	 * Represents an embedded instruction leaf on a page element or field element
	 */
	INSTRUCTION,

	/**
	 * Represents a workitem assistant type.
	 */
	WORK_ITEM_ASSISTANT
	
}
