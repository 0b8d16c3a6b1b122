package com.quatator.database;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.threading.StackElementParser;
import com.quatator.utils.AppProperties;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;
import com.quatator.utils.ReadWriteMap;
import com.quatator.utils.text.StringUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class is intended to be used to manage database transaction. 
 * The class supports the following data access operations: 
 * (a) Begin Transaction, 
 * (b) Commit Transaction, and 
 * (c) Roll Back Transaction..
 */
public class TranManager {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(TranManager.class.getPackage().getName());

	public static final String JDBC_DRIVER = "jdbc_driver";
	public static final String DATABASE_URL = "database_url";
	public static final String DATABASE_USERNAME = "database_username";
	public static final String DATABASE_PASSWORD = "database_password";
	private static final String DATABASE_INTERNAL_LOGON = "database_internal_logon";
	public static final String DATASOURCE = "datasource";


	/**
	 * Map that holds key value pairs for data sources. Key is a 
	 * database name prefix and the value is the data source resolved for that 
	 * database prefix.
	 */
	private static final ReadWriteMap<String, DataSource> PREFIXED_DATA_SOURCE_MAP = new ReadWriteMap<String, DataSource>();


	/**
	 * This is a current representation of the number of open connection in the
	 * system.
	 */
	private static final AtomicInteger OPEN_CONNECTION_COUNT = new AtomicInteger(0);
	
	public static final boolean FORCE_USE_JDBC = AppProperties.getAppProperties().getTrueFalseBooleanProperty("force_use_jdbc", false);

	private static final boolean AUDIT_CONNECTION_COUNT = AppProperties.getAppProperties().getTrueFalseBooleanProperty("audit_connection_count", false);
	private static final boolean AUDIT_OPENED_CONNECTIONS_ON_THREAD = AppProperties.getAppProperties().getTrueFalseBooleanProperty("audit_opened_connections_on_thread", false);
	/**
	 * Defaults to the value of AUDIT_CONNECTION_COUNT, so that field must be declared above this
	 * one.
	 */
	private static final boolean AUDIT_STALE_CONNECTIONS = AppProperties.getAppProperties().getTrueFalseBooleanProperty("audit_stale_connections", AUDIT_CONNECTION_COUNT);
	/**
	 * The tracking map is filled only when one of the two reports can read it. Otherwise
	 * trackConnectionInfo and trackClosedConnection return at once.
	 */
	private static final boolean MAINTAIN_TRACKING_INFO = AUDIT_STALE_CONNECTIONS || AUDIT_OPENED_CONNECTIONS_ON_THREAD;

	/**
	 * The single database connection.
	 */
	private Connection dbConnection;

	/**
	 * classes may need to use more than one environment for database connectivity.
	 * this is done by adding a prefix to what would be common properties to access the database.
	 */
	private String dbNamePrefix;

	/**
	 * This is used with class loading to connect via JDBC.
	 */
	private String jdbcDriver;
	/**
	 * This is the URL to connect to when using JDBC.
	 */
	private String databaseUrl;

	/**
	 * This is the User Name to login as it connects to the database via JDBC.
	 */
	private String databaseUserName;

	/**
	 * This is the password to use when connecting to the database via JDBC.
	 */
	private String databasePassword;
	
	private String databaseInternalLogon;

	private static class ConnInfo {
		private final long openedTime = System.currentTimeMillis();
		private final String trace;
		private final long threadId = Thread.currentThread().getId();
		
		/**
		 * Staleness threshold in milliseconds. The default of 4000 means a connection held 4
		 * seconds or longer is reported.
		 */
		private static final long STALENESS_THRESHOLD = AppProperties.getAppProperties().getIntProperty("db_connection_staleness_threshold", 4000);

		
		public ConnInfo() {
			// The trace is captured in the constructor, so it records the thread and call site
			// that tracked the connection.
			this.trace = StackElementParser.parseCurrentStackTrace(Thread.currentThread().getStackTrace(), 4);
		}
		
		/**
		 * getOpenedTime is the elapsed time held, not the time of opening.
		 */
		public boolean overAllowableThreshold() {
			long timeHeld = getOpenedTime();
			return timeHeld >= STALENESS_THRESHOLD;
		}

		/**
		 * @return the number of milliseconds the connection has been open
		 */
		public long getOpenedTime() {
			return System.currentTimeMillis() - this.openedTime;
		}

		/**
		 * @return the stack trace captured when the connection was opened
		 */
		public String getTrace() {
			return this.trace;
		}
		
		/**
		 * Matches by thread id, so only connections tracked by the calling thread count.
		 */
		public boolean appliesToCurrentThread() {
			return Thread.currentThread().getId() == this.threadId;
		}
	}
	
	/**
	 * Keys are compared by reference, not equals, so trackClosedConnection must receive the same
	 * Connection object that was tracked. IdentityHashMap is not synchronized, so every access
	 * goes through READ_WRITE_LOCK.
	 */
	private static final Map<Connection, ConnInfo> CURRENTLY_OPENED_CONNECTIONS = new IdentityHashMap<Connection, ConnInfo>();
	private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
	private static final Lock WRITER_LOCK = READ_WRITE_LOCK.writeLock();
	private static final Lock READER_LOCK = READ_WRITE_LOCK.readLock();

	
	/**
	 * Constructor that does not require defining a database name prefix.
	 */
	public TranManager() {
		this(null);
	}

	/**
	 * Constructor that takes in a prefix.
	 * 
	 * @param dbNamePrefixIn
	 *            common prefix for database.
	 */
	public TranManager(String dbNamePrefixIn) {
		this.dbNamePrefix = dbNamePrefixIn;

		// These audits run on every construction, before this instance opens anything. They
		// therefore report connections opened by other instances that are still tracked.
		if (AUDIT_STALE_CONNECTIONS) {
			reportStaleConnections();
		}

		if (AUDIT_OPENED_CONNECTIONS_ON_THREAD) {
			reportOpenedConnectionsOnThread();
		}

		// A blank or whitespace-only prefix shares the non-prefixed data source. A failed lookup
		// leaves dataSource null, and getConnectionByJNDI resolves it again later.
		if (!StringUtilities.isEmptyOnTrim(dbNamePrefixIn)) {
			this.dataSource = resolveDataSourceNoThrow(dbNamePrefixIn);
		} else {
			this.dataSource = NON_PREFIXED_DATA_SOURCE;
		}
	}

	/**
	 * If prefix name is not null, will use "databasePrefix.key" to find the
	 * database property; if cannot find the property, then just use "key"
	 * to check again; if prefix name is null, then just use "key" to
	 * find the database property.
	 *   
	 * @param dbNamePrefix Common prefix name across all database properties; could be null;
	 * @param key The property key, such as "jdbc_driver".
	 * @return The value of the database property, or null if cannot find.
	 */
	private static String getDBProperty(String dbNamePrefix, String key) {
		// With prefix "claims" and key "datasource", this looks up "claims.datasource" first, then
		// "datasource". The recursion goes only one level deep, because the second call passes a
		// null prefix.
		String fullKey = null;
		if (null != dbNamePrefix) {
			fullKey = dbNamePrefix + "." + key;
		} else {
			fullKey = key;
		}
		String value = AppProperties.getAppProperties().getStringProperty(fullKey, null);
		// If cannot find property with the extra prefix, just use "key" to
		// check again:
		if (value == null && dbNamePrefix != null) {
			return getDBProperty(null, key);
		}
		return value;
	}

	/**
	 * The data source for the get connection.
	 */
	private DataSource dataSource;

	/**
	 * This gets a database connection using JNDI settings
	 * 
	 * @return The connection obtained through JNDI 
	 * @exception APException
	 *                Thrown if problem obtaining database connection
	 */
	public Connection getConnectionByJNDI() throws APException {
		PerfObject perfObject = PerfObjectCollector.startNew(this.getClass().getName() + 
				".getConnectionByJNDI");
		PerfObject subPerfObject = null;

		try {
			// One connection per instance. Repeated calls return it until closeConnection clears
			// the field.
			if (dbConnection != null) {
				return dbConnection;
			}

			//Handle case where we want to force ourselves to use JDBC
			if(FORCE_USE_JDBC) {
				return getConnectionByJDBCDriver();
			}

			// A retry for the case where resolution failed at construction. Unlike the
			// constructor, this throws if the data source still cannot be resolved.
			if (dataSource == null) {
				dataSource = resolveDataSource(dbNamePrefix);
			}

			// Get the connection from the connection pool
			try {
				if(AUDIT_CONNECTION_COUNT) {
					dumpConnectionCount("before dataSource.getConnection()");
				}

				subPerfObject = PerfObjectCollector.startNew("DataSource.getConnection");
				dbConnection = dataSource.getConnection();
				// subPerfObject is nulled after stopping so the finally block does not stop it
				// twice. If getConnection throws, the finally block stops it instead.
				subPerfObject.stop();
				subPerfObject = null;
				// Tracking does not depend on AUDIT_CONNECTION_COUNT. The open count only reflects
				// connections obtained while that flag is true.
				trackConnectionInfo(dbConnection);

				if(AUDIT_CONNECTION_COUNT) {
					incrementConnectionCount(1);
					dumpConnectionCount("after dataSource.getConnection()");
				}
			} catch (SQLException sqlex) {
				ExceptionLogger.log(sqlex, this.getClass(), "getConnectionByJNDI");
				throw APException.create(sqlex);
			}

			return dbConnection;

		} finally {

			if(subPerfObject != null) {
				subPerfObject.stop();
			}

			perfObject.stop();
		}
	}

	/**
	 * Resolve a datasource that matches a data base prefix, logging a warning
	 * and returning null if it cannot be resolved.
	 * @param dbNamePrefix the database name prefix; could be null
	 * @return the resolved data source, or null
	 */
	private static DataSource resolveDataSourceNoThrow(String dbNamePrefix) {
		try { 
			return resolveDataSource(dbNamePrefix);
		} catch (APException apException) {
			LOGGER.log(Level.WARNING, apException.getMessage(), apException); 
			return null;
		}
	}

	/**
	 * Resolve a datasource that matches a data base prefix.
	 * @param dbNamePrefix the database name prefix; could be null
	 * @return the resolved data source, or null if JDBC use is forced
	 */
	private static DataSource resolveDataSource(String dbNamePrefix) throws APException {

		//Handle case where we want to force ourselves to use JDBC
		if(FORCE_USE_JDBC) {
			// With JDBC forced there is no data source, so getConnectionByJNDI delegates to
			// getConnectionByJDBCDriver instead.
			return null;
		}

		DataSource dataSource = null;

		if (!StringUtilities.isEmpty(dbNamePrefix)) {
			// Only non-empty prefixes are cached here. The non-prefixed data source is held in
			// NON_PREFIXED_DATA_SOURCE.
			dataSource = PREFIXED_DATA_SOURCE_MAP.get(dbNamePrefix); 
			if (dataSource != null) {
				return dataSource; 
			}
		}

		String dsName = getDBProperty(dbNamePrefix, DATASOURCE);

		// A missing datasource property fails even when a JDBC driver is configured. JDBC is used
		// only when force_use_jdbc is true.
		if (StringUtilities.isEmpty(dsName)) {
			throw new APException("No data source registered in application properties for given prefix of " + dbNamePrefix);
		}

		InitialContext ctx;
		try {
			ctx = new InitialContext();

			dataSource = (DataSource) ctx.lookup(dsName);
		} catch (NamingException exception) {
			String detailedErrMsg = "Problem in trying to resolve JNDI name: '" + dsName +
					"'. Nature of exception: '" + exception.getClass().getName() + "'";

			ExceptionLogger.log(exception, TranManager.class, "resolve");
			throw new APException(detailedErrMsg, exception);

		}

		// populate key/ds map
		if (!StringUtilities.isEmpty(dbNamePrefix)) {
			PREFIXED_DATA_SOURCE_MAP.put(dbNamePrefix, dataSource); 
		} else  if (NON_PREFIXED_DATA_SOURCE == null) {
			NON_PREFIXED_DATA_SOURCE = dataSource;
		}

		return dataSource;
	}

	/**
	 * Static fields initialize in textual order, so this must stay below FORCE_USE_JDBC, LOGGER
	 * and PREFIXED_DATA_SOURCE_MAP, which resolveDataSource reads. If resolution fails here, the
	 * field stays null and getConnectionByJNDI retries lazily.
	 */
	private static volatile DataSource NON_PREFIXED_DATA_SOURCE = resolveDataSourceNoThrow(null);


	/**
	 * @param value the property value to check
	 * @param propertyName the name of the property
	 * @throws APException if the value is empty
	 */
	private static void verifyRequiredApplicationProperty(String value,
			String propertyName) throws APException {
		if(StringUtilities.isEmptyOnTrim(value)) { 
			throw new APException("Missing property: '" + propertyName + "' in application properties. This is required.");
		}
	}


	/**
	 * This gets a database connection, using JDBC driver.
	 * 
	 * @return The connection using JDBC 
	 * @exception APException
	 *                Thrown if problem obtaining database connection
	 */
	public Connection getConnectionByJDBCDriver() throws APException {

		final String funcName = "getConnectionByJDBCDriver";

		// One connection per instance, as in getConnectionByJNDI.
		if (dbConnection != null) {
			return dbConnection;
		}

		//
		// Connect to jdbcDriver
		//
		if (null == jdbcDriver) {
			try {
				String driver = getDBProperty(dbNamePrefix, JDBC_DRIVER);
				verifyRequiredApplicationProperty(driver, JDBC_DRIVER);
				Class.forName(driver);
				jdbcDriver = driver;
			} catch (ClassNotFoundException e) {
				ExceptionLogger.log(e, this.getClass(), funcName);
				throw APException.create(e);
			}
		}

		try {
			// All connection properties are read together the first time a connection is made.
			// User name and password are required; internal logon is optional.
			if (null == databaseUrl) {
				String url = getDBProperty(dbNamePrefix, DATABASE_URL);
				verifyRequiredApplicationProperty(url, DATABASE_URL);
				databaseUserName = getDBProperty(dbNamePrefix, DATABASE_USERNAME);
				verifyRequiredApplicationProperty(databaseUserName, DATABASE_USERNAME);
				databasePassword = getDBProperty(dbNamePrefix, DATABASE_PASSWORD);
				verifyRequiredApplicationProperty(databasePassword, DATABASE_PASSWORD);
				databaseInternalLogon = getDBProperty(dbNamePrefix, DATABASE_INTERNAL_LOGON);
				databaseUrl = url;
			}
			
			if(AUDIT_CONNECTION_COUNT) {
				dumpConnectionCount("before DriverManager.getConnection(()");
			}
			
			Properties props = new Properties();
			props.put("user", databaseUserName);
			props.put("password", databasePassword);
			if(databaseInternalLogon != null) {
				props.put("internal_logon", databaseInternalLogon); // e.g. Oracle JDBC sysdba or sysoper
			}
			
			dbConnection = DriverManager.getConnection(databaseUrl, props);
			trackConnectionInfo(dbConnection);
			
			if(AUDIT_CONNECTION_COUNT) {
				incrementConnectionCount(1);
				dumpConnectionCount("after DriverManager.getConnection(()");
			}

		} catch (SQLException sqlex) {
			ExceptionLogger.log(sqlex, this.getClass(), funcName);
			throw APException.create(sqlex);
		}

		return dbConnection;
	}



	/**
	 * Disables auto commits on the database.
	 * 
	 * @exception APException
	 *                Thrown if there is problem with database
	 */
	public void disableAutoCommit() throws APException {

		try {
			// Requires a connection from getConnectionByJNDI or getConnectionByJDBCDriver first.
			// Before that, dbConnection is null.
			dbConnection.setAutoCommit(false);

		} catch (SQLException sqlex) {

			throw APException.create(sqlex);
		}
	}

	/**
	 * Commits the current transaction.
	 * 
	 * @exception APException
	 *                Thrown if there is problem with database
	 */
	public void tranCommit() throws APException {

		try {
			// Same precondition as disableAutoCommit: a connection must already be open.
			dbConnection.commit();

		} catch (SQLException sqlex) {

			throw APException.create(sqlex);
		}
	}

	/**
	 * Roll back the current transaction.
	 * 
	 * @exception APException
	 *                Thrown if there is problem with database
	 */
	public void tranRollback() throws APException {

		try {
			// Same precondition as disableAutoCommit: a connection must already be open.
			dbConnection.rollback();

		} catch (SQLException sqlex) {

			throw APException.create(sqlex);
		}

	}

	/**
	 * Closes the database transaction connection.
	 * 
	 */
	public void closeConnection() {
		try {
			// A null connection, or one already closed elsewhere, skips this block. Such a
			// connection is neither removed from tracking nor subtracted from the count.
			if ((dbConnection != null) && !dbConnection.isClosed()) {
				if(AUDIT_CONNECTION_COUNT) {
					dumpConnectionCount("before dbConnection.close()");
				}

				dbConnection.close();
				// Removed only after close succeeds. If close throws, the entry stays in the map.
				trackClosedConnection(dbConnection);

				if(AUDIT_CONNECTION_COUNT) {
					incrementConnectionCount(-1);
					dumpConnectionCount("after dbConnection.close()");
				}
			}
		} catch (SQLException closeException) {
			ExceptionLogger.log(closeException, this.getClass(), "closeConnection");
		} finally {
			// Cleared even when close fails, so the next get call opens a fresh connection.
			dbConnection = null;
		}
	}

	/**
	 * Increments the number of open connections to the database
	 */
	private static void incrementConnectionCount(int increment) {
		OPEN_CONNECTION_COUNT.addAndGet(increment);
	}

	/**
	 * Logs the number of open connections to the system.
	 */
	private static void dumpConnectionCount(String operation) {
		LOGGER.info("TranManager current open connection count " + operation + ": " + OPEN_CONNECTION_COUNT.intValue());
	}

	private static void trackConnectionInfo(Connection conn) {
		if (!MAINTAIN_TRACKING_INFO)
			return;
		try {
			WRITER_LOCK.lock();
			CURRENTLY_OPENED_CONNECTIONS.put(conn, new ConnInfo());
		} finally {
			WRITER_LOCK.unlock();
		}
	}

	/**
	 * Public, and also called from the constructor. The read lock lets reports run concurrently
	 * while track and untrack calls wait.
	 */
	public static void reportStaleConnections() {
		long staleConnectionsCount = 0;
		boolean isFound = false;
		try {
			READER_LOCK.lock();

			for (ConnInfo info : CURRENTLY_OPENED_CONNECTIONS.values()) {
				if (info.overAllowableThreshold()) {
					isFound = true;
					staleConnectionsCount++;
					LOGGER.warning("Encountered stale connection #" + staleConnectionsCount + " at:");
					LOGGER.warning(info.getTrace());
					LOGGER.warning("Connection has been open for " + info.getOpenedTime() + " milliseconds.");
				}
			}

		} finally {
			READER_LOCK.unlock();
		}
		if (!isFound) {
			LOGGER.fine("No stale connections encountered.");
		} else {
			LOGGER.warning(staleConnectionsCount + " stale connections encountered.");
		}

	}
	
	private static void reportOpenedConnectionsOnThread() {
		int existingOpenedConnections = 0;
		final Thread currentThread = Thread.currentThread();
		try {
			READER_LOCK.lock();
			for (ConnInfo info : CURRENTLY_OPENED_CONNECTIONS.values()) {
				if (info.appliesToCurrentThread()) {
					existingOpenedConnections++;
					
					LOGGER.warning("Opened database connection already on this thread " + currentThread.getName());
					LOGGER.warning(info.getTrace());
					LOGGER.warning("Connection has been open for " + info.getOpenedTime() + " milliseconds.");
				}
			}

		} finally {
			READER_LOCK.unlock();
		}
		if (existingOpenedConnections > 0) {
			LOGGER.warning("Found " + existingOpenedConnections + " opened database connections");
			// Logs the caller asking for the new connection, for comparison with the earlier
			// traces above.
			LOGGER.warning("Current context of new database connection open request = {" + StackElementParser.parseCurrentStackTrace(Thread.currentThread().getStackTrace(), 4) + "}");
		}
		
	}

	private static void trackClosedConnection(Connection conn) {
		if (!MAINTAIN_TRACKING_INFO) {
			return;
		}
		try {
			WRITER_LOCK.lock();
			CURRENTLY_OPENED_CONNECTIONS.remove(conn);
		} finally {
			WRITER_LOCK.unlock();
		}
	}
}
