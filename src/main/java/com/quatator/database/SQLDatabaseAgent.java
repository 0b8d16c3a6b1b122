package com.quatator.database;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.IParameters;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * The agent that encapsulates all the database-specific methods
 */
public class SQLDatabaseAgent extends DatabaseAgent {


  /** Database type*/
  private static final String DATABASE_TYPE = "sqlserver";


  /** query to extract the next sequence value*/
  private static final String GET_NEXT_KEY_VALUE_SQL_TEMPLATE = "SELECT NEXT VALUE FOR ${db_table_prefix}${keyname}_seq;";

  /** The sql select keyword convenience */
  private static final String SELECT = "SELECT";

  /** The length of select */
  private static final int SELECT_LENGTH = SELECT.length();


  /**
   * The method for the constructor which takes no arguments
   */
  public SQLDatabaseAgent() {
    super();
  }

  /**
   * Generates an sql statement that will retrieve the next value of a sequence
   *
   * @param keyName The name of the category of work item
   * @return An sql statement that retrieves a sequence for a work item
   * (will either be type or subtype id)
   */
  @Override
  protected  String generateSequenceStatement(final String keyName) {
    // NEXT VALUE FOR reads the sequence. For example, keyName "Policy" reads Policy_seq, with the
    // table prefix in front.
    return this.normalizeSQLStatement(null, GET_NEXT_KEY_VALUE_SQL_TEMPLATE,
                                      new NameValuePair<String, String>("keyname", keyName));
  }


  /**
   *
   * @return the function to return the current date
   */
  @Override
  protected String getCurrentDateFunctionSubstitute() {
    return "getdate()";
  }

  /**
   *
   * @return the function to return the current time
   */
  @Override
  protected String getCurrentTimeFunctionSubstitute() {
    // getdate() returns both date and time, so it serves for both.
    return this.getCurrentDateFunctionSubstitute();
  }


 /**
  * Retrieves an InputStream that can be used to access LOB data.
  * @param rs the result set positioned at the row to read
  * @param columnNo the column number of the lob
  * @param retrievalType one of the LOB_TYPE_XXX values
  * @return a stream over the lob data
  * @throws SQLException if the data cannot be read
  */
 @Override
  public InputStream getLOB(final ResultSet rs, final int columnNo, final int retrievalType) throws SQLException {

    if (retrievalType == LOB_TEXT_TYPE) {
      return getXmlLOBAsString(rs, columnNo);
    } else if (retrievalType == LOB_CLOBTEXT_TYPE) {
      try {
        // The column's characters are re-encoded as UTF-8 bytes, so callers get one known
        // encoding.
        return CharacterEncoding.get().characterReaderToUTF8Stream(rs.getCharacterStream(columnNo),
            true);
      } catch (IOException ioException) {
        ExceptionLogger.log(ioException, this.getClass(), "getClobInputStream");
        throw new SQLException(ioException.getMessage(), ioException);
      }
    } else if (retrievalType == LOB_BINARY_TYPE) {
      return rs.getBinaryStream(columnNo);
    }

    // This is reached only when retrievalType matches none of the three handled types.
    this.validateLOBType(retrievalType);
    return null;
  }

  /**
   * Updates the LOB field.
   * @param dbConnection the connection to the database
   * @param tableName the database table
   * @param columnName the name of the lob column
   * @param key the key column and value of the row to update
   * @param lobData the data to store
   * @param lobType one of the LOB_TYPE_XXX values
   * @param additionalKeys set of additional columns to include in where clause
   * @throws SQLException if the lob cannot be stored
   * @throws IOException if the data cannot be read
   */
  @Override
  public void updateLOB(final Connection dbConnection, final String tableName, final String columnName,
      final DatabaseKey key, final InputStream lobData, final int lobType, final Map<String, Object> additionalKeys) throws SQLException, IOException {
    this.validateLOBType(lobType);

    PreparedStatement pstmt = null;
    String prefixedTableName = prefixTableName(tableName);

		// A plain UPDATE replaces the whole column value, so no row lock, locator or trim step is
		// involved.
		try {
			StringBuffer sqlStatement = new StringBuffer(64);
			sqlStatement.append("update ");
			sqlStatement.append(prefixedTableName);
			sqlStatement.append(" set ");
			sqlStatement.append(columnName);
			sqlStatement.append("=? where ");
			sqlStatement.append(key.getColumnName());
			sqlStatement.append("=?");
			// Parameter 1 is the new value and parameter 2 the key value, in that order.
			appendAdditionalKeys(sqlStatement, additionalKeys);
			pstmt = dbConnection.prepareStatement(sqlStatement.toString());

      if (lobType == LOB_CLOBTEXT_TYPE || lobType == LOB_TEXT_TYPE) {
        // Character data is read fully into a String before binding.
        pstmt.setString(1, this.streamToString(lobData));
      } else if (lobType == LOB_BINARY_TYPE) {
        // No length is given, so the driver reads the whole stream during executeUpdate.
        pstmt.setBinaryStream(1, lobData);
      }
      Id keyValue = key.getKeyValue();
      if (keyValue.isIntegerBased()) {
        pstmt.setInt(2, keyValue.intValue());
      } else {
        pstmt.setString(2, keyValue.toString());
      }
			pstmt.executeUpdate();

		} finally {
			DBCloseObjectMgr.closeStatement(pstmt);
		}

	}

  /**
   * This method returns the sql after converting it to String
   * @param value the value to be converted
   * @return the sql after converting it to String (char)
   */
  @Override
  protected String convertToString(final String value) {
    // Example: value "Id" becomes CONVERT(char,Id).
    return "CONVERT(char," + value + ")";
  }


  /**
   * This method returns the paging sql for SQL Server.
   * @param sqlParam  The actual sql to be converted to paging sql to retrieve record
   * @param parameter The IParameters instance which has the
   * properties for generating Paging sql.
   * @return the paging sql
   */
  @Override
  public String getPagingSql(final String sqlParam, final IParameters parameter) {
    String returnSQL = "";
    String sql = sqlParam;
    sql = sql.trim(); // remove white space on either side
    // The query must begin with SELECT: the first six characters are dropped so that TOP n can go
    // in their place. For example, "select a from t" becomes " a from t". A trimmed sql shorter
    // than six characters throws StringIndexOutOfBoundsException.
    sql = sql.substring(SELECT_LENGTH, sql.length());// remove select
    String offSet = parameter.getOffSet() + "";
    String sumOfPageSizeAndOffset = parameter.getPageSize() + parameter.getOffSet() + "";

    // Creates the query  for retrieving the particular page(records) from the resultSet.
    returnSQL =
      new StringBuilder()
          .append("WITH CTE AS (  SELECT *, ")
          .append("ROW_NUMBER() OVER (ORDER BY CURRENT_TIMESTAMP) AS ROM_NUM_ap FROM ( SELECT TOP ")
          .append(sumOfPageSizeAndOffset)
          .append("  ")
          .append(sql)
          .append("   ")
          .append(") AS TEMP ")
          .append(" ) ")
          .append("SELECT * FROM CTE ")
          .append("WHERE ROM_NUM_ap > ")
          .append(offSet).toString();

    return returnSQL;

  }


  /**
   * This method returns the type of the database.
   * @return the type of the database
   */
  @Override
  public String getDatabaseType() {
    return DATABASE_TYPE;
  }

}
