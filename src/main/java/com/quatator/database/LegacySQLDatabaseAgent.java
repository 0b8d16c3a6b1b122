/*
 * Creates ids by calling the prefixed GetNextKeyValue stored procedure, passing the key name as
 * input and reading a BIGINT output, instead of running a sequence query, so the
 * sequence-statement hook always throws. The call text is normalized once per instance as a field
 * initializer, which runs after the DatabaseAgent constructor has filled the substitution
 * properties it depends on.
 */
package com.quatator.database;

import com.quatator.shared.APException;
import com.quatator.shared.LoggableStackTrace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An implementation of the DatabaseAgent mimicking the legacy behavior for sql server
 */
public class LegacySQLDatabaseAgent extends SQLDatabaseAgent {
    /** 
     * The GET_NEXT_KEY_VALUE sql.
     * 
     * Calls the GetNextKeyValue stored procedure
     */
    private static final String GET_NEXT_KEY_VALUE_SQL_TEMPLATE =
            "{ call ${db_table_prefix}GetNextKeyValue(?,?) } ";

    /**
     * The call template (above) normalized with the configured substitutions.
     */
    private final String getNextKeyValueSQL = normalizeSQLStatement(GET_NEXT_KEY_VALUE_SQL_TEMPLATE);

    /* (non-Javadoc)
     * @see com.quatator.database.DatabaseAgent#createId(java.sql.Connection, java.lang.String)
     */
    @Override
    public Long createId(Connection dbConnection, String keyName) throws APException
    {
        CallableStatement cstmt = null;
        
        try
        {
            cstmt = dbConnection.prepareCall(getNextKeyValueSQL);
            cstmt.setString(1, keyName);
            cstmt.registerOutParameter(2, Types.BIGINT, 1);
            cstmt.executeUpdate();

            // getLong yields 0 for a SQL NULL output, so a null result and a zero result both fail
            // the check below.
            long id = cstmt.getLong(2); 
            
            Long idAsLong = id;
    
            if (id == 0)
            {
                // This unchecked exception is not caught by the SQLException handler, so it
                // reaches the caller unchanged; the finally block still closes the statement.
                throw new IllegalArgumentException(this.getClass().getSimpleName() + ": No sql support for keyName of: " + keyName);
            }
            
            LOGGER.info("Created key for: " + keyName + ": " + id);
            return idAsLong;
        }
        catch (SQLException sqlex)
        {
            // SQL failures are logged with message and stack trace before being wrapped in an
            // APException.
            LOGGER.severe(sqlex.getMessage());
            LOGGER.severe(LoggableStackTrace.getStackTrace(sqlex));
            throw new APException(sqlex);
        }
        finally
        {
            DBCloseObjectMgr.closeStatement(cstmt);
        }
    }

    /* (non-Javadoc)
     * @see com.quatator.database.SQLDatabaseAgent#generateSequenceStatement(java.lang.String)
     */
    @Override
    protected String generateSequenceStatement(String keyName) {
        throw new UnsupportedOperationException("The DatabaseAgent.createId(...) impementation for legacy sqlserver support doesn't use database sequences");
    }
}
