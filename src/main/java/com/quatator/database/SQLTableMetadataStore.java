/*
 * Reads a table's column names, type names and sizes from JDBC DatabaseMetaData and returns them
 * as a read-only map keyed by column name. TableMetadataStore.getColumnInfo calls this on a cache
 * miss and caches the result per table name. SQL failures are logged and rethrown as APException,
 * and the result set is closed either way.
 */
package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A store for all SQL based table metadata
 */
public class SQLTableMetadataStore  extends TableMetadataStore {
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("boxing")
  @Override
  protected Map<String, ColumnInfo> getColumnInfoMap(final String tableName, final Connection connection) throws APException {
    ResultSet resultSet = null;

    try {
      DatabaseMetaData metadata = connection.getMetaData();
      // Null catalog, schema and column pattern match all of them, so a table of the same name in
      // several schemas contributes columns from each.
      resultSet = metadata.getColumns(null, null, tableName, null);
      Map<String, ColumnInfo> columnInfoMap = new HashMap<String, ColumnInfo>();
      if (resultSet != null) {
        while (resultSet.next()) {
          String columnName = resultSet.getString("COLUMN_NAME");
          int columnSize = resultSet.getInt("COLUMN_SIZE");
          String type = resultSet.getString("TYPE_NAME");

          ColumnInfo columnInfo = new ColumnInfo(columnName, type, columnSize);

          // A repeated column name overwrites the earlier entry, so the last row read wins.
          columnInfoMap.put(columnName, columnInfo);
        }
      }
      return Collections.unmodifiableMap(columnInfoMap);
    } catch (SQLException sqlException) {
      ExceptionLogger.log(sqlException, this.getClass(), "getColumnInfoMap");
      throw new APException(String.format("Unable to retrieve metadata for table '%s'", tableName), sqlException);
    } finally {
      DBCloseObjectMgr.closeResultSet(resultSet);
    }
  }
}
