/*
 * Supplies the DB2 dialect for the shared SQL agent: a NEXTVAL sequence query for id creation,
 * CURRENT DATE and CURRENT TIMESTAMP as the date and time substitutes, CHAR() for string
 * conversion, LOB reading, row-number paging and a DB2 table metadata store. The DatabaseAgent
 * constructor reads the date and time substitutes before this subclass's own initialization runs,
 * so they return constants and must not rely on instance fields.
 */
package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.IParameters;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An implementation of the DatabaseAgent for DB2
 */
public class DB2DatabaseAgent extends SQLDatabaseAgent {

    /**
     * The database type name of this agent.
     */
    private static final String DATABASE_TYPE = "db2";

    /**
     * A sql template used to retrieve the next key value from the
     * database sequence named by keyname.
     */
    private static final String GET_NEXT_KEY_VALUE_SQL_TEMPLATE =
            "SELECT NEXTVAL FOR ${db_table_prefix}${keyname} from SYSIBM.SYSDUMMY1";

    /* (non-Javadoc)
     * @see com.quatator.database.SQLDatabaseAgent#generateSequenceStatement(java.lang.String)
     */
    @Override
    protected String generateSequenceStatement(String keyName) {
        // Configured substitutions such as ${db_table_prefix} are applied first, then ${keyname};
        // with prefix APP_ and key ORDER_SEQ this yields SELECT NEXTVAL FOR APP_ORDER_SEQ from
        // SYSIBM.SYSDUMMY1.
        return normalizeSQLStatement(null, GET_NEXT_KEY_VALUE_SQL_TEMPLATE, new NameValuePair<String, String>("keyname", keyName));
    }

    /* (non-Javadoc)
     * @see com.quatator.database.SQLDatabaseAgent#getCurrentDateFunctionSubstitute()
     */
    @Override
    protected String getCurrentDateFunctionSubstitute() {
        return "CURRENT DATE";
    }

    /* (non-Javadoc)
     * @see com.quatator.database.SQLDatabaseAgent#getCurrentTimeFunctionSubstitute()
     */
    @Override
    protected String getCurrentTimeFunctionSubstitute() {
        return "CURRENT TIMESTAMP";
    }

    /* (non-Javadoc)
     * @see com.quatator.database.SQLDatabaseAgent#convertToString(java.lang.String)
     */
    @Override
    protected String convertToString(String value) {
        return "CHAR(" + value + ")";
    }

    @Override
	public InputStream getLOB(ResultSet rs, int columnNumber, int lobType)
	throws SQLException {
    	InputStream returnValue = null;
        // Text and CLOB text are both read through the Clob's character stream and re-encoded as a
        // UTF-8 byte stream; a SQL NULL column returns null rather than an empty stream.
        if (lobType == LOB_TEXT_TYPE || lobType == LOB_CLOBTEXT_TYPE) {
            Clob clob = rs.getClob(columnNumber);
            if (clob == null) {
                return null;
            }
            try {
                returnValue = CharacterEncoding.get().characterReaderToUTF8Stream(clob.getCharacterStream(),
                        true);
            } catch (IOException ioException) {
                ExceptionLogger.log(ioException, getClass(), "getLOB");
                // The IOException is logged and rethrown as a SQLException with its cause kept, so
                // callers handle a single checked type.
                throw new SQLException(ioException.getMessage(), ioException);
            }
        }
        else if (lobType == LOB_BINARY_TYPE) {
            Blob blob = rs.getBlob(columnNumber);
            if (blob == null) {
                return null;
            }
            returnValue = blob.getBinaryStream();
        } else {
        	// The branches above handle all three known types, so any value reaching here makes
        	// validateLOBType throw IllegalArgumentException.
        	validateLOBType(lobType);
        }
        return returnValue;
	}

   	/**
   	 * Gets the paging sql.
   	 *
   	 * @param sql the sql
   	 * @param parameter the parameter
   	 *
   	 * @return the paging sql
   	 */
   	@Override
   	public String getPagingSql(String sql, IParameters parameter) {
		String returnSQL = "";
		// Rows 1 to offset plus page size are fetched and numbered from 1, and only rows numbered
		// above the offset are kept; offset 20 and page size 10 fetch 30 rows and return rows 21
		// to 30, each with an extra ROW_NUM_ap column.
		String offSet = parameter.getOffSet() +"";
		String sumOfPageSizeAndOffset = (parameter.getPageSize() + parameter.getOffSet()) +"";
		returnSQL = "SELECT * FROM "+
		"( SELECT ROWNUMBER() OVER() AS ROW_NUM_ap, INNER_TABLE.* FROM "+
		"( "+ sql +" FETCH FIRST "+sumOfPageSizeAndOffset+" ROWS ONLY) AS INNER_TABLE "+
		") AS OUTER_TABLE "+
		"WHERE OUTER_TABLE.ROW_NUM_ap > "+ offSet +"  "+
		"OPTIMIZE FOR "+sumOfPageSizeAndOffset+" ROWS ";
		return returnSQL;
	}


	@Override
	public String getDatabaseType() {
		return DATABASE_TYPE;
	}

    @Override
    public TableMetadataStore createTableMetadataStore() {
    	return new DB2TableMetadataStore();
    }
}
