package com.quatator.audit;

/**
 * This interface defines constants used as realm id values for persistent audit records.
 * It effectively is a logical grouping mechanism. An external application can use the realm
 * value to select the appropriate records for reporting purposes. They provide a way to organize
 * records according to feature.
 */
public interface IAuditRealmIdConstants {

    /**
     * Realm for all Login tracking transactions.
     */
    public static final String LOGIN_TRACKING = "login_tracking";
    
    /**
     * Realm for all Security Administration realm tracking transactions..
     */
    public static final String SECURITY_ADMIN_TRACKING = "security_admin_tracking";
    
    /**
     * Realm for all Settings Administration realm tracking transactions.
     */
    public static final String SETTINGS_ADMIN_TRACKING = "settings_admin_tracking";
    
    /**
     * Realm for all Workitem Status tracking transactions.
     */
    public static final String WORKITEM_STATUS_TRACKING = "workitem_status_tracking";

    /**
     * Realm for all Workitem tracking transactions.
     */
    public static final String WORKITEM_TRACKING = "workitem_tracking";
    
    /**
     * Realm for all Front Door Access tracking transactions.
     */
    public static final String FRONTDOOR_ACCESS_TRACKING = "front_door_access_tracking";
    
    /**
     * Realm for all Rules Execution tracking transactions.
     */
    public static final String RULES_EXECUTION_TRACKING = "rules_execution_tracking";
    
    /**
     * Realm for all toolkit save tracking transactions.
     */
    public static final String TOOLKIT_SAVE_TRACKING = "toolkit_save_tracking";
    
    /**
     * Realm for all toolkit import tracking transactions.
     */
    public static final String TOOLKIT_IMPORT_TRACKING = "toolkit_import_tracking";
    
    /**
     * Realm for all toolkit create tracking transactions.
     */
    public static final String TOOLKIT_CREATE_TRACKING = "toolkit_create_tracking";
    
    /**
     * Realm for all toolkit delete tracking transactions.
     */
    public static final String TOOLKIT_DELETE_TRACKING = "toolkit_delete_tracking";
    
    /**
     * Realm for all toolkit export tracking transactions.
     */
    public static final String TOOLKIT_EXPORT_TRACKING = "toolkit_export_tracking";
}
