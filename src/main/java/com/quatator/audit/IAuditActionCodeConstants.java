/*
 * String codes for an audit record's action, written as they are to the action_code column; LOG_IN
 * contains a space while EXECUTE_RULE uses an underscore.
 */
package com.quatator.audit;

public interface IAuditActionCodeConstants {
    public static final String ADD = "add";

    public static final String UPDATE = "update";

    public static final String DELETE = "delete";

    public static final String ACCESS = "access";

    public static final String LOG_IN = "log in";

    public static final String EXECUTE_RULE = "execute_rule";

    public static final String IMPORT = "import";

    public static final String EXPORT = "export";
    
    public static final String COPY = "copy";
}
