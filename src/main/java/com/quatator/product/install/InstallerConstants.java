/*
 * Holds the property keys that the installer code reads and an ordered list of datasource lookup
 * prefixes; the private constructor keeps the class from being instantiated.
 */
package com.quatator.product.install;

public final class InstallerConstants {

    public static final String INSTALLER_ENABLED_PROPERTY = "web_installer_enabled";
    public static final String BASE_SQL_DIRECTORY = "base_sql_directory";
    public static final String STRICT_DATASOURCE_LOOKUP = "strict_datasource_lookup";
    public static final String ORDERED_SQL_PACKAGE_LIST = "ordered_sql_package_list";
    /**
     * SqlScriptManager removes these three keys and then reloads them from each package's
     * sqlOrder.properties before running that package.
     */
    public static final String ORDERED_SQL_SCRIPT_LIST = "orderedSqlScriptList";
    public static final String ORDERED_DROP_SEQUENCE_LIST = "orderedDropSequence";
    public static final String PROCEDURE_FILES = "procedureFiles";
    public static final String DATASOURCE_PREFIX_PROPERTY = "datasource_prefix";
    public static final String AUTOMATIC_DATABASE_INSTALLER_ENABLED = "automatic_database_installer_enabled";

    public static final String[] DEFAULT_DATASOURCE_PREFIXES = {
        "java:comp/env/",
        "java:/",
        ""
    };

    private InstallerConstants() {
    }
}
