package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.paging.IParameters;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The agent that encapsulates all the database-specific methods
 */
public class MySQLDatabaseAgent extends DB2DatabaseAgent {

  /** The database type */
  private static final String DATABASE_TYPE = "mysql";

  /**
   * The sql statement to update entries in the NextKeyValue table.
   * In this particular case, we are only ever expecting one KeyName
   * at a time.
   */
  private static final String ID_CREATE_UPDATE_NEXT_KEY_VALUE =
    "update ${db_table_prefix}NextKeyValue set KeyValue=LAST_INSERT_ID(KeyValue + 1)" +
    " where KeyName=?";

  /**
   * The sql statement to query entries in the NextKeyValue table.
   */
  private static final String ID_CREATE_GET_NEXT_KEY_VALUE =
    "SELECT LAST_INSERT_ID()";

  /**
   * The sql statement to update entries in the NextKeyValue table.
   * In this particular case, we are only ever expecting one KeyName
   * at a time.  This is the normalized form of {@link MySQLDatabaseAgent#ID_CREATE_UPDATE_NEXT_KEY_VALUE}.
   */
  private final String updateNextKeyValueSQL;

  /** The sql statement to query entries in the NextKeyValue table.
   * This is the normalized form of {@link MySQLDatabaseAgent#ID_CREATE_GET_NEXT_KEY_VALUE}
   */
  private final String getNextKeyValueSQL;

  /**
   * No arguments constructor
   */
  public MySQLDatabaseAgent() {
    super();
    // Normalized once at construction, so each createId call reuses the finished statements
    // instead of rebuilding them.
    updateNextKeyValueSQL = this.normalizeSQLStatement(ID_CREATE_UPDATE_NEXT_KEY_VALUE);
    getNextKeyValueSQL = this.normalizeSQLStatement(ID_CREATE_GET_NEXT_KEY_VALUE);
  }


  /**
   * Not supported for MySQL, which does not use database sequences.
   *
   * @param keyName the classname for database item
   * @return never returns normally
   * @throws UnsupportedOperationException always
   */
  @Override
  protected String generateSequenceStatement(final String keyName) {
    // createId below counts ids in the NextKeyValue table, so this agent builds no sequence
    // statement.
    throw new UnsupportedOperationException("The DatabaseAgent.createId(...) impementation " +
                                            "for mysql doesn't use database sequences");
  }

  /**
   *
   * @return the database function that substitutes for the current date
   */
  @Override
  protected String getCurrentDateFunctionSubstitute() {
    return "CURRENT_DATE";
  }

  /**
   *
   * @return the database function that substitutes for the current time
   */
  @Override
  protected String getCurrentTimeFunctionSubstitute() {
    return "CURRENT_TIMESTAMP";
  }

  /**
   * Creates a unique identifier for a particular entity using a specific dbConnection.
   * @param dbConnection would be used to create the unique Id
   * @param keyName is the entity that needs an unique id,
   * @return a unique identifier for a particular entity using a specific dbConnection
   * @throws APException if there is an error in constructing or executing the statement
   */
  @Override
  public Long createId(final Connection dbConnection, final String keyName) throws APException {
    long id = 0;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      // Increment the key value for the keyName
      pstmt = dbConnection.prepareStatement(updateNextKeyValueSQL);
      pstmt.setString(1, keyName);
      // LAST_INSERT_ID(expr) stores the incremented value in this session, so the SELECT
      // LAST_INSERT_ID() that follows reads exactly this increment, even when other sessions bump
      // the same row. No updated row means no NextKeyValue row for keyName.
      final boolean keyFound = pstmt.executeUpdate() > 0;
      DBCloseObjectMgr.closeStatement(pstmt);
      pstmt = null;

      // Retrieve the incremented id
      pstmt = dbConnection.prepareStatement(getNextKeyValueSQL);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        id = rs.getLong(1);
      }
      // The IllegalArgumentException is not caught by the SQLException handler below.
      if (!keyFound || id == 0) {
        throw new IllegalArgumentException(getClass().getName() + ": No sql support for keyName of: " + keyName);
      }

      Long idAsLong = Long.valueOf(id);
      LOGGER.fine("Created key for: " + keyName + ": " + id);
      return idAsLong;
    } catch (SQLException sqlex) {
      ExceptionLogger.log(sqlex, DB2DatabaseAgent.class, "createId");
      throw APException.create(sqlex);
    } finally {
      DBCloseObjectMgr.closeResultSet(rs);
      DBCloseObjectMgr.closeStatement(pstmt);
    }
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
    String returnSQL = "";
    String offSet = parameter.getOffSet() + "";
    // Example: offset 20 and page size 10 give "LIMIT 20 ,10", which is rows 21 to 30.
    String pageSize = parameter.getPageSize() + "";

    // Creates the query  for retrieving the particular page(records) from the resultSet.
    returnSQL = sql + "  LIMIT " + offSet + " ," + pageSize;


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
   * Creates a table metadata store for MySQL
   * @return the table metadata store
   */
  @Override
  public TableMetadataStore createTableMetadataStore() {
    // MySQL uses the same store as SQL Server, which reads columns through
    // DatabaseMetaData.getColumns.
    return new SQLTableMetadataStore ();
  }

}
