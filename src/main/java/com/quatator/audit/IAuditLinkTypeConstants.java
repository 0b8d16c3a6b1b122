/*
 * Type labels for AuditLink.setType, stored in the audit log's link type columns beside each
 * link's key and short name.
 */
package com.quatator.audit;

public interface IAuditLinkTypeConstants {
    public static final String BOOK_ID = "bookId";

    public static final String WORKITEM_ID = "workItemId";

    public static final String DATA_ID = "dataItemId";

    /**
     * AuditLink.createSystemLink uses this value as both the type and the short name of a link
     * whose key is Id 0.
     */
    public static final String SYSTEM_ID = "system";

    public static final String SUBJECT_ID = "subjectId";

    public static final String GROUP_BASED_ROLE_ID = "groupBasedRoleId";

    public static final String USER_BASED_ROLE_ID = "userBasedRoleId";

    public static final String MENU_ID = "menuId";

    /**
     * Distinct from the user group id and name that AuditProvider stores from the actor link.
     */
    public static final String USERGROUP_ID = "userGroupId";

    public static final String PERMISSION_ID = "permissionId";
    
    public static final String TRANSACTION_ID = "transactionId";
    
    public static final String URL_ID = "urlId";
    
    public static final String RULE_TITLE = "ruleTitle";
    
    public static final String PRODCUCT_ID = "productId";
    
    public static final String ARTIFACT_ID = "artifactId";
    
    public static final String PRODUCT_NAME = "productName";
    
    public static final String STATUS = "status";

    public static final String OWNER = "owner";
}
