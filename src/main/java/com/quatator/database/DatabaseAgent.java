package com.quatator.database;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.locale.Locales;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.paging.IParameters;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.text.StringUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * An abstract implementation of a DatabaseAgent containing abstract LOB methods, common xml methods, etc.
 */
public abstract class DatabaseAgent {

    /* ===============================================
     * LOB types
     * =============================================== */

    /** A Text Lob to retrieve. */
    public static final int LOB_TEXT_TYPE = 1;
    /** A Binary Lob to retrieve. */
    public static final int LOB_BINARY_TYPE = 2;
    /** A Clob Text to retrieve. */
    public static final int LOB_CLOBTEXT_TYPE = 3;

    /** The common Logger. */
    protected static final Logger LOGGER = LoggingManager.getLogger(DatabaseAgent.class.getPackage().getName());
    /** The class name for logging purposes. */
    private final String className = this.getClass().getName();

    /**
     * The AppProperties name for the class name of the database agent name/value pair.
     */
    public static final String DATABASE_AGENT_CLASS_NAME = "database_agent_class_name";

    /**
     * The default concrete implementation Database Agent name value pair
     */
    private static final String DEFAULT_CONCRETE_DATABASE_AGENT_CLASSNAME = "com.quatator.database.SQLDatabaseAgent";
    /**
     * name for variable containing the current date function
     */
    private static final String DB_CURRENT_DATE_FUNCTION = "db_current_date_function";
    /**
     * name for variable containing the current time function
     */
    private static final String DB_CURRENT_TIME_FUNCTION = "db_current_time_function";
    /**
     * The string name of the application properties db_table_prefix
     */
    private static final String DB_TABLE_PREFIX = "db_table_prefix";
    /**
     * The table prefix as defined by configuration value db_table_prefix
     */
    private final Map<String, String> tablePrefixes = loadTablePrefixes();
    /**
     * The DatabaseAgent singleton instance, loaded via the Generic Factory behavior.
     */
    private static  DatabaseAgent singleton = loadDatabaseAgent();

    /**
     * Load the concrete class represented by {@link #DATABASE_AGENT_CLASS_NAME}, or return null
     * if not defined in configuration
     *
     * @return The DatabaseAgent instance
     * @throws IllegalArgumentException if class can not be loaded from configuration value
     */
    private static DatabaseAgent loadDatabaseAgent() {
        // This runs as the initialiser of the static singleton field, so the constants and LOGGER
        // declared above are already set. An exception escaping here fails class initialisation.
        DatabaseAgent databaseAgent = null;
        try {
            // search for an implementation class setting, and construct it
            databaseAgent = (DatabaseAgent) GenericFactory.create(
                    DATABASE_AGENT_CLASS_NAME, DEFAULT_CONCRETE_DATABASE_AGENT_CLASSNAME);
            // Null is returned quietly only when the factory produced nothing and the property
            // reads as an empty string. getDatabaseInstance then throws until reinitialize
            // succeeds.
            if (databaseAgent == null && "".equals(AppProperties.getAppProperties().getStringProperty(DATABASE_AGENT_CLASS_NAME))) {
                // ignore undefined database agent if not explicitly defined in configuration
                return null;
            }

            LOGGER.info("Using database agent class: '" + databaseAgent.className
                    + " for all db vendor specific processing");
         } catch (APException ex) {
            ExceptionLogger.log(ex, DatabaseAgent.class, "loadDatabaseAgent");
            // This is unchecked because a static initialiser cannot throw a checked exception.
            throw new IllegalArgumentException(ex);
        }
        return databaseAgent;
    }

    /**
     * Load table name prefixes to be substituted in SQL statements
     *
     * @return The table prefixes
     */
    private static Map<String, String> loadTablePrefixes() {
        // This is called from an instance field initialiser, once per agent. The map always holds
        // db_table_prefix, defaulting to "", so the prefix lookup below does not return null.
        AppProperties globalProperties = AppProperties.getAppProperties();
        String propertyTablePrefixValue = globalProperties.getStringProperty(DB_TABLE_PREFIX, "");
        Map<String, String> tblPrefixes = new HashMap<>();
        tblPrefixes.put(DB_TABLE_PREFIX, propertyTablePrefixValue);
        if (StringUtilities.isEmptyOnTrim(propertyTablePrefixValue)) {
            LOGGER.info("No " + DB_TABLE_PREFIX + " found in application properties. A null table prefix will be used.");
        }
        else {
            LOGGER.info("Using " + DB_TABLE_PREFIX + " value of '" + propertyTablePrefixValue + "'");
        }

        List<String> additionalDBSubstitutionProps =
                globalProperties.getPropertyAsTokens("application.additional_db_substitution_props", null, false);
        for (String additionalDBSubstitutionProp : additionalDBSubstitutionProps) {
            // Each token has the form name=value, and only the text between the first and second
            // '=' is kept. A later token, or one named db_table_prefix, replaces the earlier entry
            // of the same name.
            // A token with no '=' gets an empty value.
            String[] nameValuePair = additionalDBSubstitutionProp.split("=", -1);
            String substitutionValue = nameValuePair.length > 1 ? nameValuePair[1] : "";
            LOGGER.info(String.format("Loading additional DB substitution prop name of '%s' with value of '%s'", nameValuePair[0], substitutionValue));
            tblPrefixes.put(nameValuePair[0], substitutionValue);
        }
        return tblPrefixes;

    }

    /**
     * Allows for re-initialization of the database agent.  Only permitted when the initial initialization did not produce an instance.
     */
    public static void reinitialize(){
        // This is allowed only after a failed or empty first load, so a working agent is never
        // replaced.
        if(singleton != null){
            throw new IllegalStateException("Reinialization of the DatabaseAgent is not allowed in cases where the initial initialization was successful");
        }
        singleton = loadDatabaseAgent();
    }

    /**
     * Gets a concrete implementation of a DatabaseAgent.
     *
     * @return DatabaseAgent
     *            A concrete implementation of a DatabaseAgent.
     */
    public static DatabaseAgent getDatabaseInstance() {
        // A null singleton means loading produced no agent; see loadDatabaseAgent.
        if(singleton == null){
            throw new IllegalStateException(String.format("The DatabaseAgent instance was not initalized correctly. This is most likely due to an empty %s property. ", DATABASE_AGENT_CLASS_NAME));
        }
        return singleton;
    }

    /**
     * The database substitution Props.
     */
    private final Properties substitutionProps = new Properties();

    /**
     * Builds the substitution properties from the vendor specific date/time functions and the table prefixes.
     */
    protected DatabaseAgent() {
        // Field initialisers, including tablePrefixes, run before this body. The two abstract
        // calls run before any subclass field is initialised.
        String dbSpecificCurrentDateSubstitute = getCurrentDateFunctionSubstitute();
        String dbSpecificCurrentTimeSubstitute = getCurrentTimeFunctionSubstitute();
        substitutionProps.put(DB_CURRENT_DATE_FUNCTION, dbSpecificCurrentDateSubstitute);
        substitutionProps.put(DB_CURRENT_TIME_FUNCTION, dbSpecificCurrentTimeSubstitute);
        // Added after the date/time entries, so an additional substitution prop named
        // db_current_date_function or db_current_time_function overrides the vendor value.
        substitutionProps.putAll(tablePrefixes);
    }

    /**
     * Normalize SQL Statement.
     *
     * @param sqlStatementTemplate The sql statement template variable to be normalized.
     *
     * @return Normalized SQL Statement.
     */
    public static String databaseNormalizeSQLStatement(String sqlStatementTemplate){
        // Same guard as getDatabaseInstance, for static callers.
        if(singleton == null){
            throw new IllegalStateException(
                    String.format("The DatabaseAgent instance was not initalized correctly. This is most likely due to an empty %s property. ", DATABASE_AGENT_CLASS_NAME)
                    );
        }
        return singleton.normalizeSQLStatement(sqlStatementTemplate);
    }

    /**
     * Normalize SQL Statement.
     *
     * @param sqlStatementTemplate The sql statement to be normalized.
     *
     * @return Normalized SQL Statement.
     */
    public String normalizeSQLStatement(String sqlStatementTemplate) {
        return normalizeSQLStatement(null, sqlStatementTemplate);
    }

    /**
     * Normalize SQL Statement.
     *
     * @param dra The DatabaseResourceAgent from which to obtain common substitution value(s).
     * @param sqlStatementTemplate The sql statement to be normalized.
     *
     * @return Normalized SQL Statement.
     */
    public String normalizeSQLStatement(DatabaseResourceAgent dra, String sqlStatementTemplate) {
        // Configured substitutions are applied first, then the locale step. dra may be null, as
        // the single-argument overload passes.
        String sql = AppProperties.checkForSubstitutions(sqlStatementTemplate, substitutionProps);

        return Locales.get().applyLocaleIdToSQL(dra, sql);
    }

    /**
     * Normalize SQL statement.
     *
     * @param dra the DatabaseResourceAgent from which to obtain common substitution value(s).
     * @param sqlStatementTemplate the statement template, containing any additional substitution value(s).
     * @param additionalSubstitutions A list of Key/Value pairs to be used for substitution.
     *
     * @return Normalized SQL Statement.
     */
    @SafeVarargs
    public final String normalizeSQLStatement(DatabaseResourceAgent dra, String sqlStatementTemplate,
            NameValuePair<String, String> ... additionalSubstitutions) {
        // Configured values are substituted before the caller's pairs. A pair only affects
        // placeholders still left after that first pass.
        String sql = normalizeSQLStatement(dra, sqlStatementTemplate);

        Properties additionalProps = new Properties();
        for(NameValuePair<?,?> nameValuePair : additionalSubstitutions) {
            Object name = nameValuePair.getName();
            Object value = nameValuePair.getValue();
            // Generic types are erased at run time, so each pair is checked here. A non-String or
            // null name or value is rejected.
            if(name instanceof String && value instanceof String) {
                additionalProps.put(name, value);
            } else {
                throw new IllegalArgumentException("Invalid NameValuePair argument provided to DatabaseAgent.normalizeSQLStatement, the name and value must be instanceof String");
            }
        }
        return AppProperties.checkForSubstitutions(sql, additionalProps);
    }

    /**
     * @return The {@link #DB_TABLE_PREFIX} value
     */
    private String getStandardTablePrefix() {
        return tablePrefixes.get(DB_TABLE_PREFIX);
    }

    /**
     * Return the table name, prefixed by the table name prefix defined in {@link #DB_TABLE_PREFIX}.  If there is no table prefix, return the tableName argument.
     *
     * Note: the prefix will be added only if the column value does not already start with the prefix name.
     *
     * @param tableName The table name.
     *
     * @return The table name, prefixed the table name prefix if one is defined in {@link #DB_TABLE_PREFIX}.  If there is no table prefix, return the tableName argument.
     */
    public String prefixTableName(String tableName) {
        String tablePrefix = getStandardTablePrefix();
        // An empty prefix leaves the name unchanged, and a name that already starts with the
        // prefix is not prefixed twice. With prefix ap_, both "work" and "ap_work" give "ap_work".
        // The comparison is case-sensitive.
        if (tablePrefix.length() == 0) {
            return tableName;
        } else if (tableName.startsWith(tablePrefix)) {
            return tableName;
        } else {
            return tablePrefix + tableName;
        }
    }

    /**
     * Gets the current date substitution value.
     *
     * @return The current date substitution value.
     */
    protected abstract String getCurrentDateFunctionSubstitute();

    /**
     * Gets the current time substitution value.
     *
     * @return The current time substitution value.
     */
    protected abstract String getCurrentTimeFunctionSubstitute();

    /**
     * Gets the LOB as an InputStream.
     *
     * @param rs
     *            a ResultSet
     * @param columnNumber
     *            an integer value representing the column number to retrieve
     * @param lobType
     *            an integer value representing a LOB type.
     *
     * @return the lOB as an InputStream
     *
     * @throws SQLException
     *             if one occurs
     */
    public abstract InputStream getLOB(ResultSet rs, int columnNumber, int lobType)
    throws SQLException;

    /**
     * Update a LOB column.
     * <br><br>
     * The supplied InputStream is fully consumed but not closed (the caller must close it).
     *
     * @param con
     *            The jdbc Connection
     * @param tableName
     *            The table containing the LOB data
     * @param columnName
     *            The name of the column with the LOB data (example "data_text")
     * @param key
     *            A DatabaseKey representing the row to be updated
     * @param lobInputStream
     *            an InputStream containing the data to update.
     * @param lobType
     *            The lob validType.
     * @param additionalKeys the additional table/column key/value pairs representing the row to be updated
     *
     * @throws SQLException
     *             If a SQL exception occurs
     * @throws IOException  if the InputStream is malformed in some way.
     */
    public abstract void updateLOB(Connection con, String tableName, String columnName,
            DatabaseKey key, InputStream lobInputStream, int lobType, Map<String,Object> additionalKeys)
    throws SQLException, IOException;

    /**
     * Convert an InputStream to a string data.
     *
     * @param is
     *            An InputStream
     *
     * @return The InputStream data expressed as a String
     *
     * @throws IOException
     *             If an IO exception occurs
     */
    public static String streamToString(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        return new String(streamToByteArray(is));
    }

    /**
     * Converts an InputStream to a string data.
     *
     * @param is
     *            An InputStream
     * @param encoding
     *            the encoding for this conversion
     *
     * @return An encoded data stream
     *
     * @throws IOException
     *             If one occurs
     */
    public static String streamToString(InputStream is, String encoding) throws IOException {
        return new String(streamToByteArray(is), encoding);
    }

    /**
     * Converts an InputStream to an array of bytes that represents the same data.
     *
     * @param is
     *            An InputStream
     *
     * @return a byte array
     *
     * @throws IOException
     *             if the InputStream could not be read
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Convert a string of data to an InputStream.
     *
     * @param strData
     *            string data, typically xml.
     * @return an InputStream.
     * @throws IOException
     *             If an I/O exception occurs
     */
    public static InputStream stringToInputStream(String strData) throws IOException {
        // Encodes with the platform default charset, unlike getXmlLOBAsString, which uses UTF-8.
        return new ByteArrayInputStream(strData.getBytes());
    }

    /**
     * validate LOB type.
     *
     * @param lobType
     *            The lob validType.
     */
    protected static void validateLOBType(int lobType) {
        // The three known types fall through to break; anything else is rejected.
        switch (lobType) {
            case LOB_TEXT_TYPE:
            case LOB_BINARY_TYPE:
            case LOB_CLOBTEXT_TYPE:
                break;
            default:
                throw new IllegalArgumentException("LOB type of: " + lobType
                    + " not recognized. Recheck code.");
        }
    }

    /**
     * Appends a variable number of table column names/values to sqlStatement.
     * <br><br>
     * Each key/value pair in the map is appended in the form of an AND/= table.column='value'.
     * <br><br>
     * The generated WHERE clause will have the form:
     * <br>
     * " AND tablename.<column1 name> = '<column1 value>' AND tablename.<column2 name> = '<column2 value>'"
     *
     * @param sqlStatement  the WHERE portion of the SQL statement to append to
     * @param additionalKeys  A Map of table column name/value pairs to append to the WHERE clause as and AND clause
     */
    protected static void appendAdditionalKeys(StringBuffer sqlStatement, Map<String,Object> additionalKeys) {
        // A null map adds no conditions.
        if (additionalKeys == null)
            return;
        for (Iterator<Entry<String,Object>> iter = additionalKeys.entrySet().iterator(); iter.hasNext();) {
            Entry<String,Object> entry = iter.next();
            String tableColumnName = entry.getKey();
            // escape embedded quotes so the value stays a single SQL literal
            String tableColumnValue = entry.getValue().toString().replace("'", "''");
            // Every condition starts with AND, so sqlStatement must already end in a WHERE clause
            // with at least one condition.
            sqlStatement.append(" AND " + tableColumnName + " = '" + tableColumnValue + "'");
        }
    }

    /**
     * Utilizing the supplied connection and sequence/key name, create a previously unused value.
     *
     * @param dbConnection The jdbc connection environment.
     * @param keyName The name of the key/sequence for which a new Id is being generated.
     *
     * @return the newly created id
     *
     * @throws APException if one occurs
     */
    public Long createId(Connection dbConnection, String keyName) throws APException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sequenceNumberGeneratingSQL = generateSequenceStatement(keyName);
            pstmt = dbConnection.prepareStatement(sequenceNumberGeneratingSQL);
            rs = pstmt.executeQuery();
            long id = 0L;
            // Zero stands for "no id": an empty result and a sequence value of 0 are both
            // rejected.
            if(rs.next()){
                id = rs.getLong(1);
            }
            // This is not caught by the SQLException handler below. It reaches the caller
            // unwrapped, and the resources are still closed in finally.
            if (id == 0L) {
                throw new IllegalArgumentException(getClass().getName() + ": No sequence exists for keyName of: " + keyName);
            }
            Long idAsLong = id;
            LOGGER.fine("Created key for: " + keyName + ": " + id);
            return idAsLong;
        } catch (SQLException sqlex) {
            ExceptionLogger.log(sqlex, DatabaseAgent.class, "createId");
            throw APException.create(sqlex);
        } finally {
            // Result set first, then statement; both may be null if preparation failed.
            DBCloseObjectMgr.closeResultSet(rs);
            DBCloseObjectMgr.closeStatement(pstmt);
        }
    }

    /**
     * Generate sequence statement.
     *
     * @param keyName the key name
     *
     * @return the sequence statement for a given keyName
     */
    protected abstract String generateSequenceStatement(String keyName);

    /**
     * Converts the incoming type into the correct form for string conversion.
     *
     * @param value The incoming type.
     *
     * @return The incoming type in the correct string conversion form.
     */
    protected abstract String convertToString(String value);

    /**
     * Gets the xml lob as a string.
     *
     * @param rs The ResultSet that contains the lob.
     * @param columnNumber The columnNumber from which to retrieve the string.
     *
     * @return the xml lob as a string.
     *
     * @throws SQLException If one occurs.
     */
    protected static InputStream getXmlLOBAsString(ResultSet rs, int columnNumber)
    throws SQLException {
        String strData = rs.getString(columnNumber);
        if(strData == null){
        	return null;
        }
        try {
            // UTF-8 matches the encoding used for CLOB text in DB2DatabaseAgent.getLOB.
            return new ByteArrayInputStream(strData.getBytes("UTF-8"));
        } catch (IOException uee) {
            ExceptionLogger.log(uee, DatabaseAgent.class, "getXmlLOBAsString");
            throw new SQLException(uee.getMessage());
        }
    }

    public abstract String getPagingSql(String sql, IParameters parameter);

    public abstract String getDatabaseType();

    /**
     * Set a string parameter index safely by abiding by the maximum string length for the column to be set
     * 
     * @param tableName The table name containing the column to be set
     * @param columnNames The column names of the statement, in parameter order
     * @param pstmt The prepared statement connection
     * @param parameterIndex The index being set
     * @param value The incoming value
     * @return The number of characters truncated from the incoming value, or zero indicating no change. 
     * @throws APException if a database error occurs
     */
    public int safeSetString(final String tableName, final String[] columnNames, final PreparedStatement pstmt, 
            final int parameterIndex, final String value) throws APException {
        // parameterIndex is JDBC 1-based, while columnNames is 0-based, so index 1 maps to
        // columnNames[0].
        final int columnNameIndex = parameterIndex - 1;
        
        // The valid range is 1..columnNames.length.
        if (columnNameIndex < 0 || columnNames.length < parameterIndex) {
            throw new IndexOutOfBoundsException(String.format(
                    "Illegal parameter index value of %d passed for safeSetString(%s, %s)", parameterIndex,
                    tableName, ArrayHelper.stringArrayAsString(columnNames, ",")));
        }

        try {
            String adjustedValue = value;
            int adjustment = 0;
            // Null and empty values skip the metadata lookup and are never truncated.
            if(StringUtilities.isEmpty(value)) {
                //
                // Performance shortcut: null and empty values can be trivially set
                //
            } else {
                Map<String, ColumnInfo> columnInfoMap = TableMetadataStore.get().getColumnInfo(tableName,
                        pstmt.getConnection());
                ColumnInfo columnInfo = ColumnInfo.getColumnInfo(columnNames[columnNameIndex], columnInfoMap);
                int incomingLength = value.length();
                // Without metadata the value is set in full and the return value stays 0.
                if (columnInfo == null) {
                    //
                    // Notify anybody who might care there is an internal processing error, and that the metadata of
                    // the table cannot be obtained
                    //
                    LOGGER.info(String.format(
                            "Unable to acquire database meta data for index value of %d passed for safeSetString(%s, %s)",
                            parameterIndex, tableName, ArrayHelper.stringArrayAsString(columnNames, ",")));
                } else {
                    // Example: column size 10 and a 14-character value. The first 10 characters
                    // are set and 4 is returned.
                    if (incomingLength > columnInfo.getSize()) {
                        // 
                        // Remember how much was removed from the string being set
                        //
                        adjustment = incomingLength - columnInfo.getSize();
                        adjustedValue = value.substring(0, columnInfo.getSize());
                        LOGGER.warning(String.format(
                                "Truncating value for table %s column %s from %d down to %d characters in order to fit within the constraints of the column width",
                                tableName, columnNames[columnNameIndex], incomingLength, columnInfo.getSize()));
                    }
                }
            }
            
            pstmt.setString(parameterIndex, adjustedValue);
            return adjustment;
        } catch (SQLException sqlException) {
            // Any SQLException, from the metadata lookup or from setString, is wrapped.
            throw new APException(sqlException);
        }
    }

    /**
     * Create a {@link TableMetadataStore}, which is used for obtaining information about tables from the database.
     * 
     * @return The newly created TableMetadataStore
     */
    public TableMetadataStore createTableMetadataStore(){
        // The default store. DB2DatabaseAgent overrides this to return a DB2TableMetadataStore.
        return new SQLTableMetadataStore();
    }
}
