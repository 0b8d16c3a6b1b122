package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * DB2-specific {@link TableMetadataStore} implementation.
 */
public class DB2TableMetadataStore extends TableMetadataStore {
	/**
	 * Simple SQL statement template to select a single row from a table 
	 */
	private static final String SELECT_ROWS_FROM_TABLE_TEMPLATE = "select * from %s fetch first row only";

	
	/**
	 * Translate database metadata into a {@link Map} of the table's columns
	 * 
	 * @param tableName The table name
	 * @param connection The connection
	 * @return The column metadata
	 * @throws APException if the metadata cannot be retrieved
	 */
	@Override
	protected Map<String, ColumnInfo> getColumnInfoMap(String tableName, Connection connection)
			throws APException {
		PreparedStatement pStmt = null;
		ResultSet resultSet = null;
		try {
			// Only the result-set metadata is used, so fetching at most one row keeps the query
			// cheap. tableName is placed into the SQL as-is, so it must be a valid table
			// identifier.
			String selectStatement = String.format(SELECT_ROWS_FROM_TABLE_TEMPLATE, tableName);
			pStmt = connection.prepareStatement(selectStatement);
			resultSet = pStmt.executeQuery();
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			
			Map<String, ColumnInfo> columnInfoMap = new HashMap<String, ColumnInfo>();
			for(int columnIx = 1; columnIx <= resultSetMetaData.getColumnCount(); columnIx++) {
				String columnName = resultSetMetaData.getColumnName(columnIx);
				String type = resultSetMetaData.getColumnTypeName(columnIx);
				// Precision is stored as the column size; for character columns this is the
				// maximum length that safeSetString truncates to.
				int columnSize = resultSetMetaData.getPrecision(columnIx);
				ColumnInfo columnInfo = new ColumnInfo(columnName, type, columnSize);
				// Keys are the names as the driver reports them; a repeated column name keeps the
				// last entry.
				columnInfoMap.put(columnName, columnInfo);
			}
			// Returned read-only so callers cannot alter it.
			return Collections.unmodifiableMap(columnInfoMap);
		} catch(SQLException sqlException) {
			ExceptionLogger.log(sqlException, getClass(), "getColumnInfoMap");
			throw new APException(String.format("Unable to retrieve metadata for table '%s'", tableName), sqlException);
		} finally {
			// Closed in reverse order of opening. Both helpers accept null when prepare or execute
			// failed.
			DBCloseObjectMgr.closeResultSet(resultSet);
			DBCloseObjectMgr.closeStatement(pStmt);
		}
	}
}
