package com.quatator.audit.core;

/**
 * The AUDIT_TYPE values are matched with equals in AuditEventFactory, so spelling and case must
 * match exactly. AUDIT_TYPE_WORKITEM_UPDATE carries the token "DATA_MODIFIED", not its constant
 * name. A token the factory does not match is looked up as "<token>.classname". AUDIT_RULE_KEYNAME
 * is also the key AuditRuleEvent passes to IDCreator for audit_rule row ids.
 */
public interface IAuditConstants {
    
    // The token for status change audit
    public static final String AUDIT_TYPE_STATUS = "STATUS";
    // The token for a workitem rule event audit
    public static final String AUDIT_TYPE_WORKITEM_RULE = "RULE";
    // The token for an add workitem audit
    public static final String AUDIT_TYPE_WORKITEM_ADD = "WORKITEM_ADD";
    // The token for an update workitem audit
    public static final String AUDIT_TYPE_WORKITEM_UPDATE = "DATA_MODIFIED";
    // The service data update audit
    public static final String AUDIT_TYPE_SERVICE_DATA = "SERVICE_DATA";
    // The miscellaneous audit token to indicate a LOGIN
    public static final String AUDIT_TYPE_MISC_LOGIN = "LOGIN";
    // The miscellaneous audit token to indicate a security administration update
    public static final String AUDIT_TYPE_MISC_SECURITY_ADMIN = "SECURITY_ADMIN";
    // The miscellaneous audit token to indicate a settings administration table update
    public static final String AUDIT_TYPE_MISC_SETTINGS_ADMIN = "SETTINGS_ADMIN";
    // The miscellaneous audit token to indicate Front door use 
    public static final String AUDIT_TYPE_MISC_FRONTDOOR = "FRONT_DOOR";
    // The miscellaneous audit token to indicate an assign workitem action
    public static final String AUDIT_TYPE_MISC_WORKITEM_ASSIGN="ASSIGN";
    // The miscellaneous audit token to indicate a toolkit save action
    public static final String AUDIT_TYPE_MISC_TOOLKIT_SAVE = "TOOLKIT_SAVE";
    // The miscellaneous audit token to indicate a toolkit import action
    public static final String AUDIT_TYPE_MISC_TOOLKIT_IMPORT = "TOOLKIT_IMPORT";
    // The miscellaneous audit token to indicate a toolkit create action
    public static final String AUDIT_TYPE_MISC_TOOLKIT_CREATE = "TOOLKIT_CREATE";
    // The miscellaneous audit token to indicate a toolkit delete action
    public static final String AUDIT_TYPE_MISC_TOOLKIT_DELETE = "TOOLKIT_DELETE";
    // The miscellaneous audit token to indicate a toolkit export action
    public static final String AUDIT_TYPE_MISC_TOOLKIT_EXPORT = "TOOLKIT_EXPORT";
    // The miscellaneous audit token to indicate a account merge action
    public static final String AUDIT_TYPE_ACCOUNT_MERGE = "ACCOUNT_MERGE";
    // The miscellaneous audit token to indicate the action: move work item, or work item up level
    public static final String AUDIT_TYPE_MOVE_WORKITEM = "MOVE_WORKITEM";

    // audit type for deleting comments.
    public static final String AUDIT_TYPE_WORKITEM_ASSISTANT_DELETE_COMMENT = "DELETE_COMMENT";
    // audit type for deleting attached files.
    public static final String AUDIT_TYPE_WORKITEM_ASSISTANT_DELETE_FILE = "DELETE_ATTACHED_FILE";
    
    
    /*
     * audit configured sections
     */
    // audit rule
    public static final String AUDIT_RULE_KEYNAME = "audit_rule";
    // audit core
    public static final String AUDIT_CORE_KEYNAME = "audit_core";

    /**
     * This is a key name like the two section keys above, not an audit type. The factory never
     * compares an audit type against it.
     */
    public static final String TIMELINE_SUPPORTED = "timeline_supported";

}
