package com.quatator.database;

import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.IParameters;
import com.quatator.utils.NameValuePair;
import com.quatator.utils.text.CharacterEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * The agent that encapsulates all the database-specific methods
 */
public class OracleDatabaseAgent extends DatabaseAgent {

  /** the database type */
  private static final String DATABASE_TYPE = "oracle";

  /**
   * DBMS routine for invoking a stored procedure that will explicitly make a lob
   * be marked as read-write
   */
  private static final String LOB_MAKE_READWRITE_PROCEDURE = "BEGIN DBMS_LOB.OPEN(?, DBMS_LOB.LOB_READWRITE); END;";

  /**
   * DBMS routine for invoking a stored procedure that will remove data from
   * the LOB between the end of a newly modified LOB, and the prior
   * start of a previously modified LOB
   */
  private static final String LOB_TRUNCATE_PROCEDURE = "BEGIN DBMS_LOB.TRIM(?, ?); END;";

  /** DBMS routine for a call to close a LOB */
  private static final String LOB_CLOSE_PROCEDURE = "BEGIN DBMS_LOB.CLOSE(?); END;";

  /**
   * DBMS routine for invoking a stored procedure that will write a lob
   * one chunk at a time
   */
  private static final String LOB_WRITE_PROCEDURE = "BEGIN DBMS_LOB.WRITE(?, ? , ? , ?); END;";

  /** DBMS routine for retrieving the next value in a sequence */
  private static final String GET_NEXT_KEY_VALUE_SQL_TEMPLATE = "SELECT ${db_table_prefix}${keyname}_seq.NEXTVAL FROM DUAL";


  /**
   * No args constructor
   */
  public OracleDatabaseAgent() {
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
  protected String generateSequenceStatement(final String keyName) {
    // keyName becomes part of the sequence name. For example, "Policy" reads the next value of
    // Policy_seq, with the table prefix in front.
    return this.normalizeSQLStatement(null, GET_NEXT_KEY_VALUE_SQL_TEMPLATE,
                                      new NameValuePair<String, String>("keyname", keyName));
  }


  /**
   *
   * @return the database function that substitutes for the current date
   */
  @Override
  protected String getCurrentDateFunctionSubstitute() {
    return "SYSDATE";
  }

  /**
   *
   * @return the database function that substitutes for the current time
   */
  @Override
  protected String getCurrentTimeFunctionSubstitute() {
    // SYSDATE includes the time of day, so it serves for both date and time.
    return this.getCurrentDateFunctionSubstitute();
  }

  /**
   * Retrieves an InputStream that can be used to access LOB data.
   * @param rs resultSet that is positioned at the row to be read, and contains the column
   * for the given lob
   * @param columnNo the column number of the lob in the result set
   * @param retrievalType the way the requestor wants to access the data.  One LOB_TYPE_XXX as defined
   * in the parent class
   * @return an InputStream that will read the requested data, formatted as specified
   * by the retrievalType, or null if there is no LOB data at the column and return type specified.
   * @throws SQLException if a database error occurs
   */
  @Override
  public InputStream getLOB(final ResultSet rs, final int columnNo, final int retrievalType) throws SQLException {

    // Unhandled retrieval types fall past all three branches to validateLOBType below.
    if (retrievalType == LOB_TEXT_TYPE) {
      Clob clob = this.getClob(rs, columnNo);
      if (clob == null) {
        return null;
      } else {
        return this.getClobInputStream(clob);
      }
    } else if (retrievalType == LOB_BINARY_TYPE) {
      Blob blob = rs.getBlob(columnNo);
      if (blob == null) {
        return null;
      } else {
        return blob.getBinaryStream();
      }
    } else if (retrievalType == LOB_CLOBTEXT_TYPE) {
      Clob clob = this.getClobText(rs, columnNo);
      if (clob == null) {
        return null;
      } else {
        return getClobInputStream(clob);
      }
    }

    // This is reached only when retrievalType matches none of the three handled types.
    this.validateLOBType(retrievalType);
    return null;

  }

  /**
   * Transforms a readable stream of character data
   * @param clob the character data to be transformed
   * @return the character data as a UTF-8 encoded stream
   * @throws SQLException if the lob cannot be read
   */
  protected InputStream getClobInputStream(final Clob clob) throws SQLException {
    Reader reader = null;
    // Oracle driver CLOBs are read through the vendor class; any other Clob is read through the
    // standard JDBC interface.
    if (clob instanceof CLOB) {
      CLOB oracleCLOB = (CLOB) clob;
      reader = oracleCLOB.getCharacterStream();
    } else {
      reader = clob.getCharacterStream();
    }
    try {
      // The characters are re-encoded as UTF-8 bytes, so callers get bytes in one known encoding.
      return CharacterEncoding.get().characterReaderToUTF8Stream(reader, true);
    } catch (IOException ioException) {
      ExceptionLogger.log(ioException, this.getClass(), "getClobInputStream");
      // The IOException is wrapped so callers handle only SQLException.
      throw new SQLException(ioException.getMessage(), ioException);
    }
  }

  /**
   * Update the LOB field.
   * @param dbConnection the connection to the database
   * @param tableName the database table
   * @param columnName the name of the lob column
   * @param key contains the column name and key value for the particular row of interest in the table
   * @param lobData a readable stream that has the data that will be stored.
   * @param lobType one of the LOB_TYPE_XXX as defined in the parent class that indicates what the lobData's format
   * should be
   * @param additionalKeys set of additional columns to include in where clause.
   * @throws SQLException if the lob cannot be stored
   * @throws IOException if the data cannot be read
   */
  @Override
  public void updateLOB(final Connection dbConnection, final String tableName, final String columnName,
      final DatabaseKey key, final InputStream lobData, final int lobType, final Map<String, Object> additionalKeys) throws SQLException, IOException {
    this.validateLOBType(lobType);

    // Writing through a LOB locator obtained with SELECT ... FOR UPDATE needs an open transaction.
    // Autocommit is turned off here and, only if this method turned it off, committed (or rolled
    // back on failure) and restored in finally.
    boolean autoCommit = dbConnection.getAutoCommit();
    if (autoCommit) {
      dbConnection.setAutoCommit(false);
    }
    PreparedStatement pstmt = null;
    Object lob = null; // Blob or Clob
    ResultSet rset = null;
    CallableStatement cstmt = null;
    String prefixedTableName = prefixTableName(tableName);
    boolean written = false;
    try {
      StringBuffer sqlStatement = new StringBuffer(128);
      // FOR UPDATE locks the row and returns a locator that can be written in place. The key value
      // is bound as parameter 1.
      sqlStatement.append("select " + columnName + " from " + prefixedTableName + " where " + key.getColumnName() + "=?");
      appendAdditionalKeys(sqlStatement, additionalKeys);
      sqlStatement.append(" FOR UPDATE");
      pstmt = dbConnection.prepareStatement(sqlStatement.toString());
      Id keyValue = key.getKeyValue();
      if (keyValue.isIntegerBased()) {
        pstmt.setInt(1, keyValue.intValue());
      } else if (keyValue.isLongIntegerBased()) {
        pstmt.setLong(1, keyValue.longValue());
    } else {
      pstmt.setString(1, keyValue.toString());
    }



      rset = pstmt.executeQuery();

      // Both paths below replace this available() figure with the count actually written, which
      // is the size used for trimming.
      long currentLOBSize = lobData.available();
      long trailingSize = 0;
      if (rset.next()) {
        if (lobType == LOB_CLOBTEXT_TYPE || lobType == LOB_TEXT_TYPE) {
          Clob clob = null;
          if (lobType == LOB_TEXT_TYPE) {
            clob = this.getClob(rset, 1);
          } else {
            clob = getClobText(rset, 1);
          }
          lob = clob;
          long oldSize = clob.length();
          currentLOBSize = this.writeToClob(clob, lobData);
          // Example: an old CLOB of 500 chars and a new one of 300 give trailingSize 200, so the
          // last 200 chars are trimmed below. A new value of equal or greater length gives zero or
          // less, and trimming is skipped.
          trailingSize = oldSize - currentLOBSize;

        } else if (lobType == LOB_BINARY_TYPE) {
          Blob blob = rset.getBlob(1);
          lob = blob;

          //  Store an indication of the current size of the lob.
          //  This will be used to truncate un-used space at the end of the lob
          long oldSize = blob.length();

          currentLOBSize = this.writeToBlob(dbConnection, blob, lobData);

          trailingSize = oldSize - currentLOBSize;
        }

        // The select is closed before the trim calls. lob still holds the locator obtained under
        // the row lock.
        DBCloseObjectMgr.closeResultSet(rset);
        rset = null;
        DBCloseObjectMgr.closeStatement(pstmt);
        pstmt = null;

        //  Only when the new data is shorter than the old, trim the leftover data
        if (trailingSize > 0) {
          //  For all lob types, ensure that we are in READWRITE mode
          cstmt = dbConnection.prepareCall(LOB_MAKE_READWRITE_PROCEDURE);
          cstmt.setObject(1, lob);
          cstmt.execute();
          DBCloseObjectMgr.closeStatement(cstmt);
          cstmt = null;

          //  Remove all the old lob data after the newly written segment
          cstmt = dbConnection.prepareCall(LOB_TRUNCATE_PROCEDURE);
          // TRIM's lob argument is IN OUT, so its out type must match whether the lob is a CLOB or
          // a BLOB.
          if (lobType == LOB_CLOBTEXT_TYPE || lobType == LOB_TEXT_TYPE) {
            cstmt.registerOutParameter(1, java.sql.Types.CLOB);
          } else {
            cstmt.registerOutParameter(1, java.sql.Types.BLOB);
          }
          cstmt.registerOutParameter(2, java.sql.Types.BIGINT);
          cstmt.setObject(1, lob);
          // This is the new length, in chars for a CLOB or bytes for a BLOB; everything after it
          // is removed.
          cstmt.setLong(2, currentLOBSize);
          cstmt.execute();
          DBCloseObjectMgr.closeStatement(cstmt);
          cstmt= null;

          //  Explicitly close the lob
          //  For all lob types
          cstmt = dbConnection.prepareCall(LOB_CLOSE_PROCEDURE);
          cstmt.setObject(1, lob);
          cstmt.execute();
          DBCloseObjectMgr.closeStatement(cstmt);
          cstmt = null;
        }

      } else {
        // A missing row is an error. The finally block rolls back if autocommit was on.
        throw new IllegalStateException("Expecting LOB for work item: " + key + " but none found");
      }
      written = true;
    } finally {
      DBCloseObjectMgr.closeStatement(cstmt);
      DBCloseObjectMgr.closeResultSet(rset);
      DBCloseObjectMgr.closeStatement(pstmt);
      // This runs after exceptions too. Whenever this method disabled autocommit, work done before
      // a failure is rolled back rather than committed.
      if (autoCommit) {
        if (written) {
          dbConnection.commit();
        } else {
          dbConnection.rollback();
        }
        dbConnection.setAutoCommit(true);
      }
    }
  }

  /**
   * Write data to a lob in character format, replacing that which was previously there
   * @param lob the lob to store the data in
   * @param lobData the data to be written
   * @return the number of characters written
   * @throws SQLException if the lob cannot be stored
   * @throws IOException if the data cannot be read
   */
  protected long writeToClob(final Clob lob, final InputStream lobData)
  throws SQLException, IOException {
    long result = 0;
    // The whole stream is read into memory before it is written.
    String strData = this.streamToString(lobData);
    // The guard means the full content is concatenated into a log message only when FINEST is
    // enabled.
    if (LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("Character stream Prior to Writing [" + strData + "]");
    }
    Writer outstream = getClobWriter(lob);
    outstream.write(strData);
    outstream.flush();
    // Closing the writer finishes the write into the CLOB.
    outstream.close();
    // The length is in Java chars, and updateLOB uses it as the new length for trimming.
    result = strData.length();
    return result;
  }

  /**
   * Obtains a Writer which may be used to set the Clob value
   * @param lob the Clob object to write to
   * @return a Writer which may be used to set the Clob value
   * @throws SQLException if the clob cannot be accessed
   */
  protected Writer getClobWriter(final Clob lob) throws SQLException {
    if (lob instanceof CLOB) {
      CLOB oracleCLOB = (CLOB) lob;
      return oracleCLOB.getCharacterOutputStream();
    } else {
      // JDBC lob positions are 1-based, so 1 starts writing at the first character.
      return lob.setCharacterStream(1);
    }
  }

  /**
   * Obtains an OutputStream type object which may be used to set the Blob value
   * @param blob the Blob object to write to
   * @return an OutputStream type object which may be used to set the Blob value
   * @throws SQLException if the blob cannot be accessed
   */
  protected OutputStream getBlobOutputStream(final Blob blob) throws SQLException {
    if (blob instanceof BLOB) {
      BLOB oracleBLOB = (BLOB) blob;
      return oracleBLOB.getBinaryOutputStream();
    } else {
      // Position 1 is the first byte, since JDBC lob positions are 1-based.
      return blob.setBinaryStream(1);
    }
  }

  /**
   * Writes the data to the lob, discarding the previous contents.
   * @param dbConnection the connection to the database.
   * @param blob the lob object to write to
   * @param lobData a stream containing raw binary data
   * @return the number of bytes written
   * @throws SQLException if the blob cannot be stored
   * @throws IOException if the stream cannot be read
   */
  protected long writeToBlob(final Connection dbConnection, final Blob blob, final InputStream lobData)
  throws SQLException, IOException {
    int bytesRead = 0;
    // This is the chunk size for each DBMS_LOB.WRITE call. The whole buffer is bound every time,
    // but only bytesRead bytes are written.
    byte[] buffer = new byte[32000];
    CallableStatement cstmt = dbConnection.prepareCall(LOB_WRITE_PROCEDURE);
    cstmt.registerOutParameter(1, java.sql.Types.BLOB);
    // DBMS_LOB offsets are 1-based, and position advances by the bytes actually read. For example,
    // chunks of 32000 and 500 bytes are written at offsets 1 and 32001.
    long position = 1;
    while ((bytesRead = lobData.read(buffer)) != -1) {
      cstmt.setObject(1, blob);
      cstmt.setInt(2, bytesRead);
      cstmt.setLong(3, position);
      cstmt.setBytes(4, buffer);
      cstmt.executeUpdate();
      position += bytesRead;
    }
    // The input stream is closed here, so callers cannot reuse lobData afterwards.
    lobData.close();

    DBCloseObjectMgr.closeStatement(cstmt);
    cstmt = null;
    return position - 1;
  }

  /**
   * This method converts any sql to String against the column name specified.
   * In oracle sql we need not convert.  Subclasses may implement database
   * specific means of meeting this objective.
   * @param value the value to be converted to a string
   * @return same as the columnname passed in.
   */
  @Override
  protected String convertToString(final String value) {
    // Oracle needs no conversion here, so the value passes through unchanged.
    return value;
  }


  /**
   * This method returns a paging sql from the given sql
   * which is inputted.
   *
   * @param sql       The actual sql to be converted to paging sql to retrieve record
   *
   * @param parameter The IParameters instance which has the
   * properties for generating Paging sql.
   * @return the paging sql
   */
  @Override
  public String getPagingSql(final String sql, final IParameters parameter) {
    // Example: offset 20 and page size 10 keep ROWNUM up to 30 inside and ROW_NUM_ap above 20
    // outside, which is rows 21 to 30. Wrapping sql as a subquery numbers the rows after its own
    // ORDER BY.
    String returnSQL = "";
    String offSet = parameter.getOffSet() + "";
    String sumOfPageSizeAndOffset = parameter.getPageSize() + parameter.getOffSet() + "";

    // Creates the query  for retrieving the particular page(records) from the resultSet.
    returnSQL = new StringBuilder()
                .append(" SELECT * FROM ( SELECT TEMP.*, ROWNUM ROW_NUM_ap FROM ( ")
                .append(sql)
                .append(" ) TEMP WHERE ROWNUM <= ")
                .append(sumOfPageSizeAndOffset)
                .append(" ")
                .append(")")
                .append(" WHERE ROW_NUM_ap > ")
                .append(offSet)
                .toString();


    return returnSQL;

  }

  /**
   * Gets the type of database that this agent supports
   * @return the type of database this agent supports
   */
  @Override
  public String getDatabaseType() {
    return DATABASE_TYPE;
  }

  /**
   * get the clob from the column
   * @param resultSet the result set positioned at the row to read
   * @param columnNumber the column number of the clob
   * @return the clob, or null if the column is null
   * @throws SQLException if the clob cannot be read
   */
  protected Clob getClobText(final ResultSet resultSet, final int columnNumber) throws SQLException {
    // This reads a plain CLOB column. getClob may be overridden for XML columns, while this method
    // stays the plain path.
    return resultSet.getClob(columnNumber);
  }

  /**
   * Get the Xml clob from the resultset
   * @param resultSet the result set positioned at the row to read
   * @param columnNumber the column number of the clob
   * @return the clob, or null if the column is null
   * @throws SQLException if the clob cannot be read
   */
  protected Clob getClob(final ResultSet resultSet, final int columnNumber) throws SQLException {
    // By default XML columns are read as ordinary CLOBs. Subclasses override this for XMLType
    // storage.
    return this.getClobText(resultSet, columnNumber);
  }

}
