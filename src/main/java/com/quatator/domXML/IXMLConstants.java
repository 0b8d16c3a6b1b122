package com.quatator.domXML;

import com.quatator.utils.ArrayHelper;

import java.util.List;

/**
 * The Interface IXMLConstants.
 */
public interface IXMLConstants {

	/**
	 * The Constant ID_BASE.
	 */
	public static final int ID_BASE = 0;

	/**
	 * The Constant FORCE_NEW_OCCURENCE.
	 */
	public static final int FORCE_NEW_OCCURENCE = -1;

	/**
	 * The Constant VIEW_CURRENT_DOCUMENT.
	 */
	public static final int VIEW_CURRENT_DOCUMENT = 0;

	/**
	 * The Constant VIEW_PREVIOUS_DOCUMENT.
	 */
	public static final int VIEW_PREVIOUS_DOCUMENT = 1;

	/**
	 * The Constant VIEW_ORIGINAL_DOCUMENT.
	 */
	public static final int VIEW_ORIGINAL_DOCUMENT = 2;

	/**
	 * The Constant VIEW_MERGED_DOCUMENT.
	 */
	public static final int VIEW_MERGED_DOCUMENT = 3;

	/**
	 * The Constant MAX_DOCUMENTS_IN_TARGET_TYPE.
	 */
	public static final int MAX_DOCUMENTS_IN_TARGET_TYPE = 4;

	/**
	 * The Constant VIEW_CURRENT_ACORD_STANDARD_DOCUMENT.
	 */
	public static final int VIEW_CURRENT_ACORD_STANDARD_DOCUMENT = 4;

	/**
	 * The Constant VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT.
	 */
	public static final int VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT = 5;

	/**
	 * The Constant VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT.
	 */
	public static final int VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT = 6;

	/**
	 * The Constant VIEW_MERGED_ACORD_STANDARD_DOCUMENT.
	 */
	public static final int VIEW_MERGED_ACORD_STANDARD_DOCUMENT = 7;

	/**
	 * All document views.
	 */
	public static final List<Integer> ALL_VIEWS = ArrayHelper.createImmutableList(
			Integer.valueOf(VIEW_CURRENT_DOCUMENT),
			Integer.valueOf(VIEW_PREVIOUS_DOCUMENT),
			Integer.valueOf(VIEW_ORIGINAL_DOCUMENT),
			Integer.valueOf(VIEW_MERGED_DOCUMENT),
			Integer.valueOf(VIEW_CURRENT_ACORD_STANDARD_DOCUMENT),
			Integer.valueOf(VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT),
			Integer.valueOf(VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT),
			Integer.valueOf(VIEW_MERGED_ACORD_STANDARD_DOCUMENT));

	/**
	 * The Constant VIEW_CURRENT_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_CURRENT_DOCUMENT_DESCRIPTION = "VIEW_CURRENT_DOCUMENT";

	/**
	 * The Constant VIEW_PREVIOUS_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_PREVIOUS_DOCUMENT_DESCRIPTION = "VIEW_PREVIOUS_DOCUMENT";

	/**
	 * The Constant VIEW_ORIGINAL_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_ORIGINAL_DOCUMENT_DESCRIPTION = "VIEW_ORIGINAL_DOCUMENT";

	/**
	 * The Constant VIEW_MERGED_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_MERGED_DOCUMENT_DESCRIPTION = "VIEW_MERGED_DOCUMENT";

	/**
	 * The Constant VIEW_CURRENT_ACORD_STANDARD_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_CURRENT_ACORD_STANDARD_DOCUMENT_DESCRIPTION = "VIEW_CURRENT_ACORD_STANDARD_DOCUMENT";

	/**
	 * The Constant VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT_DESCRIPTION = "VIEW_PREVIOUS_ACORD_STANDARD_DOCUMENT";

	/**
	 * The Constant VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT_DESCRIPTION = "VIEW_ORIGINAL_ACORD_STANDARD_DOCUMENT";

	/**
	 * The Constant VIEW_MERGED_ACORD_STANDARD_DOCUMENT_DESCRIPTION.
	 */
	public static final String VIEW_MERGED_ACORD_STANDARD_DOCUMENT_DESCRIPTION = "VIEW_MERGED_ACORD_STANDARD_DOCUMENT";

	/**
	 * The Constant USE_JNDI_FOR_DB_CONNECTION.
	 */
	public static final int USE_JNDI_FOR_DB_CONNECTION = 1;

	/**
	 * The Constant USE_JDBC_PARMS_FOR_DB_CONNECTION.
	 */
	public static final int USE_JDBC_PARMS_FOR_DB_CONNECTION = 2;

	/**
	 * The Constant DEFAULT_ELEMENT_PATH_DELIMITER.
	 */
	public static final String DEFAULT_ELEMENT_PATH_DELIMITER = ".";

	/**
	 * The Constant DATA_SCHEMAS.
	 */
	public static final String DATA_SCHEMAS = "DATA_SCHEMAS";

	/**
	 * The Constant DATA_SCHEMA_RESOURCES.
	 */
	public static final String DATA_SCHEMA_RESOURCES = "DATA_SCHEMA_RESOURCES";

	/**
	 * The Constant WORKITEM_ID_NOT_SET.
	 */
	public static final int WORKITEM_ID_NOT_SET = -1;

	/**
	 * The Constant WORKITEM_ID_ZERO.
	 */
	public static final int WORKITEM_ID_ZERO = 0;

	/**
	 * The Constant DATA_SCHEMA_DIRECTORY.
	 */
	public static final String DATA_SCHEMA_DIRECTORY = "DATA_SCHEMA_DIRECTORY";

	/**
	 * The Constant ELEMENT_NOT_FOUNG_MSG.
	 */
	public static final String ELEMENT_NOT_FOUNG_MSG = ": e101" + " - Element is defined, but not present in the runtime data collection: ";

	/**
	 * The Constant ADD_ACTION.
	 */
	public static final int ADD_ACTION = 0x01;
	
	/**
	 * Action codes are distinct single bits, so they can be OR-ed into one mask and tested with &.
	 * CHANGE_ACTION is bit 0x02.
	 */
	public static final int CHANGE_ACTION = 0x02;
	
	/**
	 * DELETE_ACTION is bit 0x04, set apart from the add and change bits so a mask can carry any
	 * mix of the three.
	 */
	public static final int DELETE_ACTION = 0x04;
	
	/**
	 * bit set to indicate that a change in the relationship between two entities was made.
	 */
	public static final int RELATIONSHIP_CHANGE_ACTION = 0x08; 
	
	/**
	 * bit set to indicate that all aggregate members (notably childen of a common parent)
	 * have been moved and inserted at a new position.  This differs from the ADD and DELETE
	 * operations in that it is used to identify those collection items that were actually
	 * not added and deleted but rather simply relocated.
	 */
	public static final int AGGREGATE_MOVE_ACTION = 0x10;
	
	/**
	 * 0x20 is outside every action bit and outside ALL_ACTIONS. It can be OR-ed into a filter mask
	 * as a flag without being read as an action.
	 */
	public static final int RETURN_ONLY_EXACT_MATCHES_ACTION_FILTER_MASK = 0x20;

	/**
	 * Equals 0x0F (15). It does not include AGGREGATE_MOVE_ACTION (0x10) or the 0x20 filter bit,
	 * so a mask of ALL_ACTIONS selects no moves.
	 */
	public static final int ALL_ACTIONS = ADD_ACTION | CHANGE_ACTION | DELETE_ACTION | RELATIONSHIP_CHANGE_ACTION;

	/**
	 * No bits set. Any mask AND-ed with it gives 0.
	 */
	public static final int NO_ACTION = 0x00;

	/**
	 * The two characters backslash and period. Inside an element name this marks a period that
	 * belongs to the name rather than a path delimiter. XPathParser swaps it for "@@" before
	 * tokenizing and restores it on each token.
	 */
	public static final String ELEMENT_DOT_ESCAPE_SEQUENCE = "\\.";
	
	/**
	 * The Constant SAVED_ATTRIBUTE_NAME.
	 */
	public static final String SAVED_ATTRIBUTE_NAME = "saved";
	
	/**
	 * The Constant ACTION_CODE_ATTRIBUTE_NAME.
	 */
	public static final String ACTION_CODE_ATTRIBUTE_NAME = "action_code";
	
	/**
	 * The Constant ENCRYPT_ATTRIBUTE_NAME.
	 */
	public static final String ENCRYPT_ATTRIBUTE_NAME = "encrypt";
	
	/**
	 * The Constant SYSTEM_ATTRIBUTE_NAME.
	 */
	public static final String SYSTEM_ATTRIBUTE_NAME = "SystemValue";
	
}
