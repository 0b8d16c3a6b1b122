package com.quatator.database.provider;

import com.quatator.database.DatabaseAgent;
import com.quatator.database.IDCreator;
import com.quatator.id.Id;
import com.quatator.shared.APException;

import java.sql.SQLException;

/**
 * BaseDB provides support methods for classes that interact with the database.
 */
public abstract class BaseDBProvider
{
	/** DatabaseResourcesAgent interacts with the database */
	protected DatabaseResourceAgent dbResourceAgent;
	/** Database agent. */
	protected static final DatabaseAgent DATABASE_AGENT = DatabaseAgent.getDatabaseInstance();
	/**
	 * Database agent, the same instance as DATABASE_AGENT.
	 */	
	protected static final DatabaseAgent databaseAgent = DATABASE_AGENT; 

	/**
	 * Initial capacity only; the builders grow past it when a statement is longer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 512;
	
	/** Set up a dbResourceAgent owned by this provider.*/
	protected BaseDBProvider()
	{
		// Passing null makes this provider create its own agent, with this provider as the owner.
		this(null);
	}
	/** Setup the dbResourceAgent so that it has a connection to use.*/
	protected BaseDBProvider(DatabaseResourceAgent dbResourceAgent)
	{
		if (dbResourceAgent != null)
		{
			this.dbResourceAgent = dbResourceAgent;
		}
		else
		{		
			// This provider owns the agent it creates, so its close() also closes the connection.
			// With an agent passed in, this provider is not the owner, and its closes never close
			// that connection.
			this.dbResourceAgent = new DatabaseResourceAgent(this);
		}
	}
	/**
	 * When using a shared connection all database resources are closed. Any open
	 * database resources or documents must be reconstructed before continuing.
	 * 
	 * @param dbResourceAgent The DatabaseResourceAgent object reference. 
	 */
	public void useDatabaseResourceAgent(DatabaseResourceAgent dbResourceAgent)
	{
		// The old agent is closed with this provider as caller before the swap. If this provider
		// owned it, its connection is closed here, and later close() calls act on the new agent as
		// a non-owner.
		this.dbResourceAgent.closeDatabaseResources(this);
		this.dbResourceAgent = dbResourceAgent;
	}
	/**
	 * Given a keyColumnName and a list of columnNames, return a single array containing
	 * all column names.
	 * 
	 * @param keyColumnName The primary key column name.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String[] containing all column names.
	 */
	public static String[] combineColumnNames(String keyColumnName, String[] columns)
	{
		// Example: ("id", {"a", "b"}) gives {"id", "a", "b"}. columns must not be null.
		String[] combined = new String[columns.length + 1];
		combined[0] = keyColumnName;
		System.arraycopy(columns, 0, combined, 1, columns.length);
		return combined;
	}
	/**
	 * Build a SQL select statement according to given parameters.<br>
	 * The following is returned "select keyColumnName, columns[0], columns[1],...columns[n]  
	 * from tableName where keyColumnName=?".<br><br>
	 * If keyColumnName is null, then the where clause is left out.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnName The primary key column name.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL select statement.
	 */
	public static String buildSelectStatement(String tableName, String keyColumnName, String... columns)
	{	
		// A null key passes a null array, so only the columns are selected and no where clause is
		// added.
		return buildSelectStatementExt(tableName, keyColumnName == null ? (String[]) null : new String[]{keyColumnName}, columns);	
	}
	/**
	 * Append a comma separated List of column names to an existing StringBuilder, from a list of column names.
	 *  
	 * @param buffer The StringBuilder to be appended to.
	 * @param columnNames The list of column names to be inserted.
	 * @param numberOfColumnsToStartWith The number of columns appended to the buffer before this method was invoked.
	 * @param substituteForColumName The value to insert in place of the column names, eg to make a column list of parameters.
	 * @return The number of columns that have been appended to the buffer, in total.
	 */
	private static int buildColumnList(StringBuilder buffer, String[] columnNames, int numberOfColumnsToStartWith,
			String substituteForColumName)
	{
		// The count passed in carries on across calls so the separator keeps going. Example: keys
		// {"id"} give 1; columns {"a", "b"} started at 1 give "id, a, b".
		int count = numberOfColumnsToStartWith;
		// A null list appends nothing and returns the starting count unchanged.
		if (columnNames != null)
		{
			for (String columnName : columnNames)
			{
				if (count> 0)
				{
					buffer.append(", ");
				}
				// With a substitute such as "?", each name is replaced, so two names give "?, ?".
				if (substituteForColumName == null)
				{
					buffer.append(columnName);
				}
				else
				{
					buffer.append(substituteForColumName);
				}
				++count;
			}
		}
		return count;
	}
	/**
	 * Build a SQL select statement according to given parameters.<br>
	 * The following is returned "select keyColumnName, columns[0], columns[1],...columns[n]  
	 * from tableName where keyColumnName=?".<br><br>
	 * If keyColumnName is null, then the where clause is left out.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnNames The array of primary key column names.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL select statement.
	 */
	public static String buildSelectStatementExt(String tableName, String[] keyColumnNames, String[] columns)
	{
		StringBuilder selectStatement = new StringBuilder(DEFAULT_BUFFER_SIZE);
		selectStatement.append("select ");
		int numberOfKeyColumns = buildColumnList(selectStatement, keyColumnNames, 0, null);
		// The key count is passed in so the first ordinary column is preceded by a comma.
		buildColumnList(selectStatement, columns, numberOfKeyColumns, null);
		// The ${db_table_prefix} token is emitted literally; none of these builders substitute it.
		selectStatement.append(" from ${db_table_prefix}");
		selectStatement.append(tableName);
		// Example: ("t", {"id"}, {"a"}) gives "select id, a from ${db_table_prefix}t where id=? ".
		buildWhereClause(selectStatement, keyColumnNames);
		return selectStatement.toString();
	}
	/**
	 * Build a SQL insert statement according to given parameters.<br>
	 * The following is returned 'insert into database(keyColumnName, columns[0], columns[1],...columns[n])  
	 * values(?,?,...?)'.<br><br>
	 * If key column name is null, then the key column name should be left out.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnName The primary key column name.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL insert statement.
	 */
	public static String buildInsertStatement(String tableName, String keyColumnName, String... columns)
	{
		return buildInsertStatementExt(tableName, keyColumnName == null ? (String[]) null : new String[]{keyColumnName}, 
				columns);	
	}
	/**
	 * Build a SQL insert statement according to given parameters.<br>
	 * The following is returned 'insert into database(keyColumnName, columns[0], columns[1],...columns[n])  
	 * values(?,?,...?)'.<br><br>
	 * If key column name is null, then the key column name should be left out.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnNames The primary key column name.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL insert statement.
	 */
	public static String buildInsertStatementExt(String tableName, String[] keyColumnNames,
			String[] columns)
	{
		StringBuilder insertStatement = new StringBuilder(DEFAULT_BUFFER_SIZE);
		insertStatement.append("insert into ${db_table_prefix}");
		insertStatement.append(tableName);
		insertStatement.append(" (");
		int numberOfKeyColumns = buildColumnList(insertStatement, keyColumnNames, 0, null);
		buildColumnList(insertStatement, columns, numberOfKeyColumns, null);
		insertStatement.append(") values(");
		// Placeholders restart at 0 for the values list. columnsWritten then equals the number of
		// key placeholders, so the first column value gets a comma only when keys exist.
		int columnsWritten = buildColumnList(insertStatement, keyColumnNames, 0, "?");
		// columns is read directly here, so it must not be null, unlike the key array.
		for (int ix = 0 ; ix < columns.length ; ++ix)
		{
			if (columnsWritten > 0)
			{
				insertStatement.append(", ");
			}
			// An exact, case-sensitive match on last_update writes the time token instead of "?".
			// That column takes no bind parameter, so later parameter indexes shift down by one.
			if (columns[ix].equals("last_update"))
			{
				insertStatement.append("${db_current_time_function}");
			}
			else
			{
				insertStatement.append("?");
			}
			++columnsWritten;
		}
		// Example: ("t", {"id"}, {"a", "last_update"}) gives "insert into ${db_table_prefix}t (id,
		// a, last_update) values(?, ?, ${db_current_time_function})", which has two bind
		// parameters.
		insertStatement.append(")");
		return insertStatement.toString();
	}
	/** 
	 * Build a SQL update statement according to given parameters.<br><br>
	 * The following is returned 'update tableName set columns[0]=?, columns[1]=?,...columns[n]=?  
	 * where keyColumnName=?'.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnName The primary key column name.
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL update statement.
	 */
	public static String buildUpdateStatement(String tableName, String keyColumnName, String... columns)
	{
		// The key is always wrapped in an array, so a where clause is always emitted.
		return buildUpdateStatementExt(tableName, new String[]{keyColumnName}, columns);
	}
	/** 
	 * Build a SQL update statement according to given parameters.<br><br>
	 * The following is returned 'update tableName set columns[0]=?, columns[1]=?,...columns[n]=?  
	 * where keyColumnName=?'.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnNames The primary key column name(s).
	 * @param columns The columns to be used in building the SQL statement.
	 * @return String containing the dynamically built SQL update statement.
	 */
	public static String buildUpdateStatementExt(String tableName, String[] keyColumnNames, String[] columns)
	{
		StringBuilder updateStatement = new StringBuilder(DEFAULT_BUFFER_SIZE);
		updateStatement.append("update ${db_table_prefix}");
		updateStatement.append(tableName);
		updateStatement.append(" set ");
		for (int ix = 0 ; ix < columns.length ; ++ix)
		{
			if (ix > 0)
			{
				updateStatement.append(", ");
			}
			updateStatement.append(columns[ix]);
			updateStatement.append("=");
			// As in inserts, last_update takes the time token and no parameter. The set parameters
			// are bound first, then the key parameters.
			if (columns[ix].equals("last_update"))
			{
				updateStatement.append("${db_current_time_function}");
			}
			else
			{
				updateStatement.append("?");
			}
		}
		// Example: ("t", {"id"}, {"a", "last_update"}) gives "update ${db_table_prefix}t set a=?,
		// last_update=${db_current_time_function} where id=? ".
		buildWhereClause(updateStatement, keyColumnNames);
		return updateStatement.toString();
	}
	/**
	 * Builds and appends the where clause to the input buffer, for the given key column names.
	 * @param buffer The StringBuilder to append to.
	 * @param keyColumnNames The list of key column names to create the clause for.
	 */
	private static void buildWhereClause(StringBuilder buffer, String[] keyColumnNames)
	{
		// With null or empty keys there is no where clause, so the statement covers every row of
		// the table. A delete built with no keys removes all rows.
		if (keyColumnNames == null || keyColumnNames.length == 0)
		{
			// no key columns, no where clause
		}
		else
		{
			int keyCount = 0;
			buffer.append(" where ");
			for (String keyColumnName : keyColumnNames)
			{
				if (keyCount > 0)
				{
					// Every key ends with "=? ", so keys {"a", "b"} give " where a=?  AND b=? ".
					buffer.append(" AND ");
				}
				buffer.append(keyColumnName);
				buffer.append("=? ");
				++keyCount;
			}
		}
	}
	/** 
	 * Build a SQL delete statement according to given parameters.<br><br>
	 * The following is returned 'delete from tableName where keyColumnName=?'.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnNames The primary key column names.
	 * @return String containing the dynamically built SQL delete statement.
	 */
	public static String buildDeleteStatement(String tableName, String... keyColumnNames)
	{
		StringBuilder deleteStatement = new StringBuilder(DEFAULT_BUFFER_SIZE);
		deleteStatement.append("delete from ${db_table_prefix}");
		deleteStatement.append(tableName);
		buildWhereClause(deleteStatement, keyColumnNames);
		return deleteStatement.toString();
	}
	/** 
	 * Build a SQL select statement to count rows according to given parameters.<br><br>
	 * The following is returned 'select count(1) from tableName where keyColumnName=?'.
	 * 
	 * @param tableName The table name used in building the SQL statement.
	 * @param keyColumnNames The primary key column name.
	 * @return String containing the dynamically built SQL count statement.
	 */
	public static String buildCountStatement(String tableName, String... keyColumnNames)
	{
		StringBuilder countStatement = new StringBuilder(DEFAULT_BUFFER_SIZE);
		// Example: ("t", "id") gives "select count(1) from ${db_table_prefix}t where id=? ".
		countStatement.append("select count(1) from ${db_table_prefix}");
		countStatement.append(tableName);
		buildWhereClause(countStatement, keyColumnNames);
		return countStatement.toString();
	}
	
	/**
	 * Creates a unique identifier for a given sequence domain.
	 * @param domainId the sequence domain
	 * @return the new Id
	 * @throws SQLException 
	 * @throws APException
	 */
	protected Id createKeyValue(String domainId) throws APException, SQLException
	{
		//Ensure that there are no open connections so that a new one can be opened
		try
		{
			// When this provider owns the agent, this close also closes the current connection and
			// its statements. Work in progress must be finished before asking for a key.
			dbResourceAgent.closeDatabaseResources(this);
			// getConnection(true) pushes the prior auto-commit flag and turns auto-commit on.
			// Under JDBC, changing the mode mid-transaction commits the pending work. The next
			// close pops that flag and restores it.
			return createKeyValue(domainId, dbResourceAgent);
		}
		finally
		{
			// Runs even when ID creation throws, so the flag pushed by getConnection is always
			// popped.
			dbResourceAgent.closeDatabaseResources(this);
		}
	}
	/**
	 * Creates a unique identifier for a given sequence domain using the connection of the given agent.
	 * @param domainId the sequence domain
	 * @param dbResourceAgent the agent supplying the connection
	 * @return the new Id
	 * @throws APException
	 * @throws SQLException
	 */
	protected static Id createKeyValue(String domainId, DatabaseResourceAgent dbResourceAgent) throws APException, SQLException
	{
		IDCreator creator = new IDCreator();
		// The ID creator runs on the agent's connection in auto-commit mode.
		creator.setDBConnection(dbResourceAgent.getConnection(true));
		return new Id(creator.createId(domainId));
	}
	/**
	 * Returns this provider's database resource agent, so a top level caller can pass it on to other classes that may open their own
	 * connections, but can close and commit on behalf of the caller.
	 * @return <code>DatabaseResourceAgent</code> of self
	 */
	public DatabaseResourceAgent getDatabaseResourceAgent()
	{
		return dbResourceAgent;
	}
	/**
	 * Convenience method for issuing close on the database resource agent
	 */
	public void close()
	{
		// For an owner this closes the connection. A non-owner only restores one auto-commit flag,
		// and also clears statements when the connection is shared.
		dbResourceAgent.closeDatabaseResources(this);
	}
}
