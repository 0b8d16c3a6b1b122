package com.quatator.database.provider;

import com.quatator.database.DBCloseObjectMgr;
import com.quatator.database.TranManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Stack;

/**
 * The DatabaseResourceAgent class provides a centralized way to consume JDBC connections and release JDBC resources
 * that are owned by a single owner, see constructor. The intent is to ensure that SQL objects are not depleted by 
 * the database provider acquiring resources, unbeknownst to the object that owns the resources. 
 * The relationship exists between objects and the JDBC resources that they consume as follows:
 * <pre>
 *                         
 *				JavaObjectA --------> DatabaseResourceAgent<-----------JavaObjectB
 *                                            ^
 *                                            |
 *                                            |   JavaObjectB uses reference to DatabaseResourceAgent maintained by 
 *                                            |   JavaObjectA
 *                                            |
 *                               DatabaseResourceOwnerA
 *                                            |
 *                                            |
 *                         JavaProcessOwningObjectsA doesn't know about JavaObjectB's usage of JDBC resources
 * 
 * </pre>
 */

public class DatabaseResourceAgent
{
	
	/**
	 * Created only when acquireConnection opens a new connection. It stays null while a shared
	 * connection is in use.
	 */
	private TranManager tranManager = null;
	/**the current bound connection*/
	private Connection connection;
	/**Resource stack*/
	private final Stack<Object> resources = new Stack<Object>();
	/**Owns the dbResources*/
	private final Object owner;
	/**Stack of the autoCommit flags..the bottom flag is the original flag*/
	private final Stack<Boolean> autoCommitFlags = new Stack<Boolean>();
	/**
	 * Determines if we are using a shared connection so that we can avoid unnecessary resource cleanup.
	 * If the database resource agent was created without a Connection then we are using our own connection.
	 */
	private final boolean usingSharedConnection;
	/**
	 * Establish the owner for the dbResources
	 */
	public DatabaseResourceAgent(Object owner)
	{
		this.owner = owner;
		// Ownership is tested by reference identity, so only this exact object closes the
		// connection.
		usingSharedConnection = false;
	}
	/**
	 * Establish the owner for the dbResources.
	 * The shared connection will be used for the lifetime of the agent.
	 * The agent must not call getConnection(autoCommit)
	 * @param sharedConnection The connection to use throughout the lifetime of the agent.
	 */
	public DatabaseResourceAgent(Connection sharedConnection)
	{
		connection = sharedConnection;
		// The owner is the connection itself, so no provider passed as caller is ever the owner.
		// Providers therefore never close a shared connection, but any caller may clear its
		// statements.
		owner = sharedConnection;
		usingSharedConnection = true;
	}
	public Connection getConnection(boolean autoCommit) throws APException, SQLException
	{
		return getConnection(autoCommit,null);
	}
	
	public Connection getConnection(boolean autoCommit,String datasourcePrefix) throws APException, SQLException
	{
		Connection conn = acquireConnection(datasourcePrefix);
		// acquireConnection has already pushed the previous flag, so the stack records the mode in
		// force before this call.
		conn.setAutoCommit(autoCommit);
		return conn;
	}
	/**
	 * Acquire connection when there is no current connection or if the current connection is closed.
	 * Save the current auto commit flag to restore when resources are closed.
	 * 
	 * @return JDBC connection resource.
	 * @throws SQLException 
	 */
	private Connection acquireConnection(String datasourcePrefix) throws APException, SQLException
	{
		// One connection is reused across calls. The datasource prefix matters only when a new
		// connection has to be opened.
		if (connection == null || connection.isClosed())
		{
			tranManager = new TranManager(datasourcePrefix);
			connection = tranManager.getConnectionByJNDI();
		}
		// One push per getConnection, paired with one pop per closeDatabaseResources. Example: the
		// connection is at true, getConnection(false) pushes true, and the next close restores
		// true.
		autoCommitFlags.push(connection.getAutoCommit());
		return connection;
	}
	/**
	 * Close resources, and the connection when the caller owns dbResourceAgent.
	 * @param caller
	 */
	public void closeDatabaseResources(Object caller)
	{
		closeDatabaseResources(caller, true);
	}
	/**
	 * Perform this action when one of the following conditions is true:
	 * the caller is the owner. 
	 * the caller is not the owner but we are using a shared connection.
	 * 
	 * @param caller The object calling this method.
	 * @return true or false
	 */
	private boolean shouldCleanupNonConnectionResources(Object caller)
	{
		return (owner == caller || usingSharedConnection);
	}
	/**
	 * Commit if <br>
	 * <br>
	 * 1) the autocommit flag on the connection is false<br>
	 * AND<br>
	 * one of the following is true
	 * 2) the caller is the owner
	 * 3) the connection autocommit flag is false and the last saved autocommit flag is true
	 * 
	 * @return true or false
	 * @throws SQLException 
	 */
	@SuppressWarnings("boxing")
	private boolean shouldCommit(Object caller) throws SQLException 
	{
		// A non-owner commits only when its own getConnection turned auto-commit off, that is when
		// the saved flag is true. Inside an outer transaction the commit is left to that outer
		// caller.
		boolean currentAutoCommit = connection.getAutoCommit();
		//Auto commit is on, no commit is required.
		if (currentAutoCommit)
		{
			return false;
		}
		
		//The owner always commits.
		if (owner == caller)
		{
			return true;
		}
		
		// Needs a saved flag: a non-owner commit with no unclosed getConnection throws
		// EmptyStackException.
		boolean previousAutoCommit = autoCommitFlags.peek();
		return (!currentAutoCommit && previousAutoCommit);
	}
	/**
	 * Close all resources and the connection when the caller owns the dbResourceAgent.
	 * @param caller A reference to the <code>Object</code> calling this method.
	 * @param closeConnection when true close the connection, otherwise don't.
	 */
	@SuppressWarnings("boxing")
	public void closeDatabaseResources(Object caller, boolean closeConnection)
	{
		if (connection != null && !autoCommitFlags.isEmpty())	//If we have a connection
		{
			try
			{
				// Every caller, owner or not, restores one saved flag before any cleanup.
				connection.setAutoCommit(autoCommitFlags.pop());	//Reset the prior auto commit flag
			}
			catch(SQLException sqlException)
			{
				ExceptionLogger.log(sqlException, getClass(), "closeDatabaseResources");
			}
		}
		
		if (shouldCleanupNonConnectionResources(caller))
		{
			// Popped in reverse registration order, so result sets close before the statements
			// that produced them.
			while (!resources.isEmpty())
			{
				Object dbResource = resources.pop();
				closeResource(dbResource);
			}
		}
				
		// Non-owners stop here, so they never close the connection.
		if (owner != caller)
		{
			return;
		}
		
		if (connection != null && closeConnection)	//If we have a connection
		{
			tranManager.closeConnection();
			// The flags are cleared with the connection so that a fresh connection starts with an
			// empty stack.
			autoCommitFlags.clear();
			connection = null;
			tranManager = null;
		}
	}
	
	/**
	 * Close the resource represented by dbResource.
	 * @param dbResource The database resource to close.
	 */
	private void closeResource(Object dbResource)
	{
		// Objects of other types are popped but not closed.
		if (dbResource instanceof Statement)
		{
			DBCloseObjectMgr.closeStatement((Statement) dbResource);
		}
		else if (dbResource instanceof ResultSet)
		{
			DBCloseObjectMgr.closeResultSet((ResultSet) dbResource);
		}
	}
	
	/**
	 * Register a database resource.
	 * @param databaseResource the resource to register.
	 */
	private void registerDatabaseResource(Object databaseResource)
	{
		resources.push(databaseResource);
	}
	
	public PreparedStatement getPreparedStatement(String sqlStatement) throws SQLException 
	{
		if (connection == null)
		{
			throw new IllegalStateException("Caller must call getConnection() before calling getPreparedStatement()");
		}
	
		PreparedStatement ps = connection.prepareStatement(sqlStatement);
		// Registered so the next cleanup closes it. Callers must not use it after that close.
		registerDatabaseResource(ps);
		return ps;
	}
	/**
	 * Gets a CallableStatement object to call a stored procedure
	 * @param callableStatement A <code>String</code> representation of the query to execute
	 * @return <code>CallableStatement</code> if one was created or an <code>IllegalStateException</code>
	 * @throws SQLException thrown while getting stored procedure.
	 */
	public CallableStatement getCallableStatement(String callableStatement) throws SQLException 
	{
		if (connection == null)
		{
			throw new IllegalStateException("Caller must call getConnection() before calling getCallableStatement()");
		}
	
		CallableStatement cs = connection.prepareCall(callableStatement);
		registerDatabaseResource(cs);
		return cs;
	}
	/**
	 * Perform a query and register its result set for later cleanup.
	 * 
	 * @param pstmt The PreparedStatement that will be executed.
	 * @return the result set
	 * @throws SQLException
	 */
	public ResultSet executeQuery(PreparedStatement pstmt) throws SQLException 
	{
		ResultSet rs = pstmt.executeQuery();
		// Registered after execution, so it sits above its statement and is closed first.
		registerDatabaseResource(rs);
		return rs;
	}
	/**
	 * Executes the given prepared statement.
	 * Returns either:
	 * <ul>
	 * <li>(1) the row count for SQL Data Manipulation Language (DML) statements, or 
	 * <li>(2) 0 for SQL statements that return nothing.
	 * </ul>
	 * @param pstmt the prepared statement
	 * @return either (1) the row count for SQL Data Manipulation Language (DML) statements, or (2) 0 for SQL statements that return nothing
	 * @throws SQLException thrown if a database access error occurs 
	 */
	public int executeUpdate(PreparedStatement pstmt) throws SQLException 
	{
		return pstmt.executeUpdate();
	}
	/**
	 * Commit the connection.
	 * 
	 * @param caller A reference to the <code>Object</code> calling this method
	 * @return true if a commit was actually executed
	 * @throws SQLException thrown while committing.
	 */
	public boolean commit(Object caller) throws SQLException 
	{
		if (connection == null)
		{
			return false;
		}
		if (shouldCommit(caller))
		{
			connection.commit();
			return true;
		}
		return false;
	}
	/**
	 * Rollback the connection. <br>
	 * <br>
	 * When usingSharedConnection is true a rollback will be issued on the shared connection as well.
	 * @param caller A reference to the <code>Object</code> calling this method
	 */
	public void rollback(Object caller)
	{
		if (connection == null)
		{
			return;
		}
		try
		{
			// Any caller can roll back, owner or not. This discards the uncommitted work of
			// everyone using this connection.
			if (!connection.getAutoCommit())
			{
				connection.rollback();
			}
		}
		catch(Exception exception)
		{
			ExceptionLogger.log(exception, getClass(), "rollback");
		}
	}
	/**
	 * Is the caller the owner of the dbResources
	 * @param caller object to check
	 * @return true if it is the owner, else false
	 */
	public boolean isOwner(Object caller)
	{
		return (caller == owner);
	}
	
	@Override
	public String toString()
	{
		StringBuilder stateAsString = new StringBuilder("owner=");
		stateAsString.append(owner);
		stateAsString.append(", connection=");
		stateAsString.append(connection);
		stateAsString.append(", using shared connection=");
		stateAsString.append(usingSharedConnection);
		stateAsString.append(", auto commit flags=");
		stateAsString.append(autoCommitFlags.toString());
		stateAsString.append(", resources=");
		stateAsString.append(resources.toString());
		return stateAsString.toString();
	}
}
