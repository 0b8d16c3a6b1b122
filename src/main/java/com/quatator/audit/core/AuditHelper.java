package com.quatator.audit.core;

import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.DatabaseAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the SQL statements used by the audit persistence per audit type
 */
public final class AuditHelper {
	
	/**
	 * private constructor 
	 */
	private AuditHelper() {} 

	/**
	 * Constant core insert statement
	 */
	private static final String CORE_INSERT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO " +
			"${db_table_prefix}audit_core (audit_id, audit_type, work_item_id, create_time, created_by, user_group_id, user_group_name) " +
			"VALUES( ?, ?, ?, ?, ?, ?, ?)");
	
	/**
	 * Constant core selector statement
	 */
	private static final String CORE_SELECT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT audit_id, audit_type, work_item_id, create_time, created_by, " +
			"user_group_id, user_group_name FROM ${db_table_prefix}audit_core WHERE audit_id=?");
	
	/**
	 * Constant status insert statement
	 */
	private static final String INSERT_STATEMENT_STATUS = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}audit_status (audit_id, old_status, " +
			"status, last_page_id ) VALUES(?, ?, ?, ?)");
	
	/**
	 * Constant rule insert statement
	 */
	private static final String INSERT_STATEMENT_RULE = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}audit_rule (audit_rule_id, audit_id, rule_name, " +
			"severity, page_id, message, message_class) VALUES( ?, ?, ?, ?, ?, ?, ?)");
	
	/**
	 * Constant workitem insert statement
	 */
	private static final String INSERT_STATEMENT_WORKITEM = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}audit_workitem (audit_id, page_id, description) " +
			"VALUES( ?,?,?)");
	
	/**
	 * Constant misc insert statement
	 */
	private static final String INSERT_STATEMENT_MISC = DatabaseAgent.databaseNormalizeSQLStatement("INSERT INTO ${db_table_prefix}audit_misc (audit_id, success_flag, actor_link_value," +
			"actor_link_type,actor_link_short_name,action_code,target_link_value,target_link_type,target_link_short_name,"+
			"target2_link_value,target2_link_type,target2_link_short_name,description) " +
			"VALUES( ?,?,?,?,?,?,?,?,?,?,?,?,?)");
	
	/**
	 * Constant status select statement
	 */
	private static final String SELECT_STATEMENT_STATUS = DatabaseAgent.databaseNormalizeSQLStatement("SELECT old_status, status, last_page_id, am.audit_id, " +
			" audit_type, work_item_id, create_time, created_by, user_group_id, user_group_name " +
			"FROM ${db_table_prefix}audit_status ast, ${db_table_prefix}audit_core am " +
			"WHERE am.audit_id  = ast.audit_id and am.audit_id = ?");
	
	/**
	 * Constant rule select statement
	 */
	private static final String SELECT_STATEMENT_RULE = DatabaseAgent.databaseNormalizeSQLStatement("SELECT audit_rule_id, rule_name, severity, page_id, message, message_class, ac.audit_id," +
			" audit_type, work_item_id, create_time, created_by, user_group_id, user_group_name " +
			"FROM ${db_table_prefix}audit_rule ar, ${db_table_prefix}audit_core ac " +
			"WHERE ac.audit_id  = ar.audit_id and ac.audit_id = ? ORDER BY rule_name ASC");
	
	/**
	 * Constant workitem select statement
	 */
	private static final String SELECT_STATEMENT_WORKITEM = DatabaseAgent.databaseNormalizeSQLStatement("SELECT page_id, description,ac.audit_id, audit_type, work_item_id, create_time, created_by, user_group_id, user_group_name " +
			"FROM ${db_table_prefix}audit_workitem aw, ${db_table_prefix}audit_core ac " +
			"WHERE ac.audit_id = aw.audit_id and ac.audit_id = ?");

	/**
	 * Constant misc select statement
	 */
	private static final String SELECT_STATEMENT_MISC = DatabaseAgent.databaseNormalizeSQLStatement("SELECT success_flag, actor_link_value, actor_link_type, " +
			"actor_link_short_name, action_code, target_link_value, target_link_type, target_link_short_name, target2_link_value, target2_link_type, " +
			"target2_link_short_name, description, ac.audit_id, audit_type, work_item_id, create_time, created_by, user_group_id, user_group_name " +
			"FROM ${db_table_prefix}audit_misc am, ${db_table_prefix}audit_core ac " +
			"WHERE ac.audit_id = am.audit_id and ac.audit_id = ?");

	/**
	 * Map of select statements used by different audit types
	 */
	private static final Map<String, String> SELECT_STATEMENT_MAP = getSelectStatementMap();
	
	/**
	 * Helper method to create map of select statements used by different audit types
	 * @return
	 */
	private static Map<String, String> getSelectStatementMap() {
		// Static fields initialize in textual order, so this builder and its call must stay below
		// the statement constants they read. Otherwise null values would be stored.
		Map<String, String> selectStatements = new HashMap<String, String>();
		// Types without an entry have no detail select, and getSelectStatement returns null for
		// them: WORKITEM_ADD.
		selectStatements.put("STATUS", SELECT_STATEMENT_STATUS); //$NON-NLS-1$
		// DATA_MODIFIED and SERVICE_DATA share the audit_workitem table and statement.
		selectStatements.put("DATA_MODIFIED", SELECT_STATEMENT_WORKITEM); //$NON-NLS-1$
		selectStatements.put("SERVICE_DATA", SELECT_STATEMENT_WORKITEM); //$NON-NLS-1$
		selectStatements.put("RULE", SELECT_STATEMENT_RULE); //$NON-NLS-1$
		for (String miscType : getAuditMiscTypes()) {
			selectStatements.put(miscType, SELECT_STATEMENT_MISC);
		}
		
		return selectStatements;
	}
	
	/**
	 * List of audit misc types
	 */
	private static final List<String> AUDIT_MISC_TYPES = getAuditMiscTypes();	
	
	/**
	 * Creates a list of audit misc types
	 * @return
	 */
	private static List<String> getAuditMiscTypes(){
		// Must list the same types that map to INSERT_STATEMENT_MISC in the insert map.
		List<String> miscTypes = new ArrayList<String>();
		miscTypes.add("FRONT_DOOR");
		miscTypes.add("LOGIN");
		miscTypes.add("SECURITY_ADMIN");
		miscTypes.add("SETTINGS_ADMIN");
		miscTypes.add("TOOLKIT_CREATE");
		miscTypes.add("TOOLKIT_DELETE");
		miscTypes.add("TOOLKIT_EXPORT");
		miscTypes.add("TOOLKIT_IMPORT");
		miscTypes.add("TOOLKIT_SAVE");
		miscTypes.add("ASSIGN");
		miscTypes.add("DELETE_ATTACHED_FILE");
		
		return miscTypes;
	}
	
	/***
	 * Get select statement for an event
	 * @param auditEvent
	 * @return
	 */
	public static String getSelectStatement(BaseAuditEvent auditEvent) {
		return getSelectStatement(auditEvent.getAuditType());
	}

	/***
	 * Get select statement for an event
	 * @param auditType
	 * @return
	 */
	public static String getSelectStatement(String auditType) {
		// Null for an unmapped or null type, since HashMap accepts a null key.
		return SELECT_STATEMENT_MAP.get(auditType);
	}
	
	/**
	 * Map of insert statements for all audit types that persist behavorial information in an alternative table
	 */
	private static final Map<String, String> INSERT_STATEMENT_MAP = getInsertStatementMap();
	
	/**
	 * create mapping of insert statements for all audit types that persist behavorial information in an 
	 * alternative table than the audit core
	 * @return
	 */
	private static Map<String, String> getInsertStatementMap() {
		Map<String, String> insertStatements = new HashMap<String, String>();
		insertStatements.put("STATUS", INSERT_STATEMENT_STATUS); //$NON-NLS-1$
		insertStatements.put("DATA_MODIFIED", INSERT_STATEMENT_WORKITEM); //$NON-NLS-1$
		insertStatements.put("SERVICE_DATA", INSERT_STATEMENT_WORKITEM); //$NON-NLS-1$
		insertStatements.put("RULE", INSERT_STATEMENT_RULE); //$NON-NLS-1$
		// Every misc type shares audit_misc.
		insertStatements.put("FRONT_DOOR", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("LOGIN", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("SECURITY_ADMIN", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("SETTINGS_ADMIN", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("TOOLKIT_CREATE", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("TOOLKIT_DELETE", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("TOOLKIT_EXPORT", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("TOOLKIT_IMPORT", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("TOOLKIT_SAVE", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("ASSIGN", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		insertStatements.put("DELETE_ATTACHED_FILE", INSERT_STATEMENT_MISC); //$NON-NLS-1$
		
		return insertStatements;
	}
	
	/**
	 * Get the insert statement for an auditEvent
	 * @param auditEvent
	 * @return
	 */
	public static String getInsertStatement(BaseAuditEvent auditEvent) {
		// Null for WORKITEM_ADD and any other type whose details live only in audit_core.
		return INSERT_STATEMENT_MAP.get(auditEvent.getAuditType());
	}

	/**
	 * Return the core insert statement
	 * @return
	 */
	public static String getCoreInsertStatement() {
		// The column order here fixes the bind order used when the core row is inserted.
		return CORE_INSERT_STATEMENT;
	}

	/**
	 * Return the core select statement
	 * @return
	 */
	public static String getCoreSelectStatement() {
		return CORE_SELECT_STATEMENT;
	}
	
	/**
	 * Method to judge is audit misc by auditType
	 * @param auditType
	 * @return
	 */
	public static boolean isAuditMisc(String auditType){
		// A null type gives false, because the list holds no null element.
		return AUDIT_MISC_TYPES.contains(auditType);
	}
}
