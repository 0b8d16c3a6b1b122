package com.quatator.audit.core;

import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.database.DatabaseAgent;
import com.quatator.database.DatabaseKey;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.AppProperties;
import com.quatator.xml.JDOMFactory;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Class that manages persistence for Audit
 */
public class AuditDBManager {

	/**
	 * Constant for identifier "audit_type"
	 */
	private final static String AUDIT_TYPE = "audit_type";

	/**
	 * Constant for this class
	 */
	private final static String CLASS_NAME = AuditDBManager.class.getName();

	/**
	 * The logger
	 */
	private static Logger logger = LoggingManager.getLogger(AuditDBManager.class.getPackage().getName());	

	/**
	 * Constant for audit id
	 */
	private final static String AUDIT_ID = "audit_id";

	/**
	 * SQL statement to to insert acord data collection to database
	 */
	private final static String APDATA_INSERT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("insert into ${db_table_prefix}audit_xmlstore " +
			"(audit_id, xmlstring) values (?, ?)");
	
	/**
	 * SQL statement to select acord data from database
	 */
	private static final String APDATA_SELECT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("select xmlstring, work_item_id" +
																" from ${db_table_prefix}audit_xmlstore ax, ${db_table_prefix}audit_core ac where ax.audit_id=? " +
																" and ac.audit_id = ax.audit_id");
	/**
	 * SQL statement to select audit base information. only supports these audit types: WORKITEM_ADD, STATUS, RULE, DATA_MODIFIED, SERVICE_DATA
	 */
	private static final String BASE_SELECT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT audit_id, "
			+ "audit_type, " + "work_item_id, " + "create_time, "
			+ "created_by, " + "user_group_id, " + "user_group_name "
			+ "FROM ${db_table_prefix}audit_core WHERE work_item_id=? AND audit_type in('WORKITEM_ADD','STATUS','RULE','DATA_MODIFIED','SERVICE_DATA') ORDER BY audit_id ASC");

	/**
	 * SQL statement to select old status, status, last page id
	 */
	private static final String STATUS_SELECT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT old_status, status, last_page_id, am.audit_id "
			+ "FROM ${db_table_prefix}audit_status ast, ${db_table_prefix}audit_core am " + "WHERE am.audit_id  = ast.audit_id and am.work_item_id = ?");

	/**
	 * SQL statement to select page id,description
	 */
	private static final String WORKITEM_SELECT_STATEMENT = DatabaseAgent.databaseNormalizeSQLStatement("SELECT page_id, description,ac.audit_id "
			+ "FROM ${db_table_prefix}audit_workitem aw, ${db_table_prefix}audit_core ac " + "WHERE ac.audit_id = aw.audit_id and ac.work_item_id = ?");

    
    /**
     * SQL statement to get prior status event id
     */

    private static final String PRIROR_STATUS_SELECT_STATEMENT = DatabaseAgent
	    .databaseNormalizeSQLStatement(" select audit_id from ${db_table_prefix}audit_core  where audit_type='STATUS' and audit_id < ? and work_item_id in (select work_item_id from ${db_table_prefix}audit_core where audit_id=?) order by audit_id desc");

    /**
     * SQL statement to get prior workitem event id
     */
    private static final String PRIROR_WORKITEM_SELECT_STATEMENT = DatabaseAgent
	    .databaseNormalizeSQLStatement(" select audit_id from ${db_table_prefix}audit_core  where audit_type <> 'RULE' and audit_id < ? and work_item_id in (select work_item_id from ${db_table_prefix}audit_core where audit_id=?) order by audit_id desc");

	protected DatabaseResourceAgent dbResourceAgent;  

    private boolean commitImmediate = false; 

	/**
	 * Read once per instance. Defaults to false, which skips storing APData.
	 */
	private boolean timelineEnabled = AppProperties.getAppProperties().getTrueFalseBooleanProperty("timeline_supported", false);
    
	/**
	 * Leaves dbResourceAgent null, so setDatabaseResourceAgent must be called before any persist
	 * or query method.
	 */
	public AuditDBManager() {}

	public AuditDBManager(DatabaseResourceAgent dbResourceAgent) {
		if(null != dbResourceAgent) {
			this.dbResourceAgent = dbResourceAgent;
		} else {
			// Passing null makes this manager create and own its agent, so it commits and closes
			// after each operation.
			this.dbResourceAgent = new DatabaseResourceAgent(this);
			this.commitImmediate = true;
		}
	}
	
	/**
	 * Persist an audit event
	 */
	public void persist(BaseAuditEvent auditEvent) throws APException, SQLException, IOException {
		try {

            Connection dbConnection = dbResourceAgent.getConnection(false);

            PreparedStatement corePstm = dbResourceAgent.getPreparedStatement(AuditHelper.getCoreInsertStatement());

    		// generate id for audit event
    		IDCreator idCreator = new IDCreator(dbConnection);
    		// The id is assigned before binding because the core row, the xmlstore row and the
    		// event's own detail rows are all keyed by it.
    		auditEvent.setCoreEventId(new Id(idCreator.createId("audit_core")));

            this.bindCoreInsertStatementData(corePstm, auditEvent);

            // insert core data
            corePstm.executeUpdate();
            
            if( timelineEnabled && null != auditEvent.getAPData() ) {
            	this.insertAPData(auditEvent.getAPData(), auditEvent);
            }

			// persist auditEvent information
			auditEvent.persist(dbResourceAgent);
            
			// commit transaction
			if( commitImmediate ){
				dbResourceAgent.commit(this);
			}

		} finally {
			if( commitImmediate ){
		        // On failure the owned resources are still closed, without a commit.
		        dbResourceAgent.closeDatabaseResources(this);
			}
		}

	}
	
	/**
	 * Persists the APData collection of an audit event
	 * @param eventAPData
	 * @param auditEvent
	 * @throws SQLException
	 * @throws APException
	 * @throws IOException
	 */
	private void insertAPData(APDataCollection eventAPData, BaseAuditEvent auditEvent) throws SQLException, APException, IOException {
		logger.entering(CLASS_NAME, "peristAPData");
		
		InputStream lobStream = null;
		
		try {

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(APDATA_INSERT_STATEMENT);
			
			String docRootXML = "<" + eventAPData.getRootElement().getName() + "/>";

			pstmt.setLong(1, auditEvent.getCoreEventId().longValue());
			pstmt.setString(2, docRootXML);
			pstmt.executeUpdate();
			
			DatabaseKey auditStoreKey = new DatabaseKey(auditEvent.getCoreEventId(), AUDIT_ID);
			
			lobStream = DatabaseAgent.stringToInputStream(eventAPData.getXMLDocument());
			// The row inserted above holds only an empty root element, e.g. "<Foo/>" for a root
			// named Foo. The full XML document is then written into that row's xmlstring LOB,
			// located by its audit_id key, so the row must exist before this call.
			DatabaseAgent.getDatabaseInstance().updateLOB(dbResourceAgent.getConnection(false), "audit_xmlstore", "xmlstring", auditStoreKey, lobStream, DatabaseAgent.LOB_CLOBTEXT_TYPE, null);
		} finally {
			if (lobStream != null) {
				lobStream.close();
			}
		}
	}
	
	/**
	 * Method to bindCoreInsertStatementData
	 * @param ps
	 * @param auditEvent
	 * @throws SQLException
	 */
	private void bindCoreInsertStatementData(PreparedStatement ps, BaseAuditEvent auditEvent) throws SQLException {
		int index = 1;

		ps.setLong(index++, auditEvent.getCoreEventId().longValue());
		ps.setString(index++, auditEvent.getAuditType());
		ps.setInt(index++, auditEvent.getWorkItemId().intValue());
		// A missing creation time is stored as the current time. Parameter order must match the
		// column list of the core insert statement.
		if (null != auditEvent.getCreationTime()) {
			ps.setTimestamp(index++, auditEvent.getCreationTime().getTimestamp());
		} else {
		  	ps.setTimestamp(index++, (new APDate()).getTimestamp());
		}
		ps.setString(index++, auditEvent.getCreatedBy());
		ps.setInt(index++, auditEvent.getGroupId().intValue());
		ps.setString(index, auditEvent.getGroupName());
	}
	
	// public methods for retrieving audit information

	/**
	 * Get an audit event by id
	 * Returns an audit event object which contains the full event
	 * searches for a specific type the the audit_core table pulls the event type
	 * and finds the detail information for that event, if no more info is found
	 * then a null value is returned
	 *
	 * @param auditId
	 * @return
	 * @throws APException 
	 */
	public BaseAuditEvent getAuditEvent(Id auditId) throws SQLException, APException {
		try {
			dbResourceAgent.getConnection(false);
			PreparedStatement coreSelectPstm = dbResourceAgent.getPreparedStatement(AuditHelper.getCoreSelectStatement());
			coreSelectPstm.setLong(1, auditId.longValue());
		
			ResultSet result = dbResourceAgent.executeQuery(coreSelectPstm);
			if(result.next()) {
				String eventSelectSql = AuditHelper.getSelectStatement(result.getString(AUDIT_TYPE)); 
			
				// A type with no detail statement (WORKITEM_ADD) is built from the core row alone.
				// Detail statements also select the core columns, so populateEventData can read both
				// from one row. Returns null if the core row or the detail row is missing.
				if(null == eventSelectSql) {
					return populateEventData(result);
				} else {
					PreparedStatement eventSelectPstm = dbResourceAgent.getPreparedStatement(eventSelectSql);
					eventSelectPstm.setLong(1, auditId.longValue());
				
					ResultSet rs = dbResourceAgent.executeQuery(eventSelectPstm);
					if(rs.next()){
						return populateEventData(rs);
					}
				}
			}
		} finally {
			if( commitImmediate ) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
		return null;
	}
	
	/**
	 * Creates an audit event of the row's audit type and fills it from the current row
	 * @param resultSet
	 * @return
	 * @throws SQLException
	 * @throws APException
	 */
	private BaseAuditEvent populateEventData(ResultSet resultSet) throws SQLException, APException {
		String auditType = resultSet.getString(AUDIT_TYPE);
		
		// The factory may return null for an unknown type; null is then passed back to the caller.
		BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent(auditType, null, null);
		if(null != auditEvent) {
			auditEvent.setCoreEventId( new Id(resultSet.getLong(AUDIT_ID)) );
			auditEvent.setAuditType(resultSet.getString(AUDIT_TYPE));
			auditEvent.setCreatedBy(resultSet.getString("created_by"));
			auditEvent.setGroupId(new Id(resultSet.getInt("user_group_id")));
			auditEvent.setGroupName(resultSet.getString("user_group_name"));
			auditEvent.setWorkItemId(new Id(resultSet.getInt("work_item_id")));
			auditEvent.setCreationTime( new APDate(resultSet.getTimestamp("create_time")) );
			
			auditEvent.mapResultSetToEvent(resultSet);
		}
		
		return auditEvent;
	}
	
	

	public BaseAuditEvent getFirstAuditEvent(Id workItemId) throws SQLException, APException {
		BaseAuditEvent auditEvent = null;

		try {
			dbResourceAgent.getConnection(false);

			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(BASE_SELECT_STATEMENT);
			pstmt.setInt(1, workItemId.intValue());
			ResultSet result = dbResourceAgent.executeQuery(pstmt);
			if (result.next()) {
				// BASE_SELECT_STATEMENT is ordered by ascending audit_id, so this is the oldest
				// event of the listed types. It is reloaded by id to get its detail fields.
				auditEvent = getAuditEvent(new Id(result.getLong(AUDIT_ID)));
			}

		} finally {
			if( commitImmediate ) {			
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
		return auditEvent;
	}
	
	/**
	 * judge if the ws workitem related status is changed
	 * @param workItemId
	 * @return
	 * @throws SQLException 
	 */
	public boolean isStatusChangedAudited(Id workItemId) throws SQLException {
		String sql = DatabaseAgent.databaseNormalizeSQLStatement("SELECT audit_id FROM ${db_table_prefix}audit_core " + "  WHERE audit_type= 'STATUS' AND work_item_id="
				+ workItemId.intValue());
		try {
			dbResourceAgent.getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(sql);
			ResultSet result = dbResourceAgent.executeQuery(pstmt);
			return result.next();
		} catch (APException ex) {
			throw new SQLException(ex);
		} finally {
			if( commitImmediate ) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
	}

	/**
	 * Return a list of audit events for a Work Item
	 * 
	 * @param workItemId
	 * @return
	 * @throws APException
	 * @throws SQLException
	 */
	public List<BaseAuditEvent> getAuditEvents(Id workItemId) throws SQLException, APException {
		List<BaseAuditEvent> auditEvents = new ArrayList<BaseAuditEvent>();

		try {
			// Lookups by a new Id instance only work if Id compares by value.
			Map<Id, BaseAuditEvent> events = new HashMap<Id, BaseAuditEvent>();		
			dbResourceAgent.getConnection(false);
			
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(BASE_SELECT_STATEMENT);

			pstmt.setInt(1, workItemId.intValue());
			
			ResultSet result = dbResourceAgent.executeQuery(pstmt);
			
			while (result.next()) {
				
				BaseAuditEvent auditEvent = AuditManager.getAuditEventFactory().createEvent(result.getString(AUDIT_TYPE), null, workItemId);
				
				auditEvent.setCoreEventId(new Id(result.getLong(AUDIT_ID)));
				auditEvent.setCreatedBy(result.getString("created_by"));
				auditEvent.setGroupId(new Id(result.getInt("user_group_id")));
				auditEvent.setGroupName(result.getString("user_group_name"));
				auditEvent.setCreationTime( new APDate(result.getTimestamp("create_time")) );
				auditEvent.setWorkItemId( workItemId );
						
				auditEvents.add(auditEvent);
				
				events.put(auditEvent.getCoreEventId(), auditEvent);
			}
			
			// optimize all follow up queries and populate event
			// status query
			PreparedStatement statustStmt = dbResourceAgent.getPreparedStatement(STATUS_SELECT_STATEMENT);
			statustStmt.setInt(1, workItemId.intValue());
			ResultSet statusResult = dbResourceAgent.executeQuery(statustStmt);

			while (statusResult.next()) {
				BaseAuditEvent event = events.get(new Id(statusResult.getLong(AUDIT_ID)));				
				event.mapResultSetToEvent(statusResult);				
			}
			
			// workitem query
			PreparedStatement workItemStmt = dbResourceAgent.getPreparedStatement(WORKITEM_SELECT_STATEMENT);
			workItemStmt.setInt(1, workItemId.intValue());
			ResultSet workItemResult = dbResourceAgent.executeQuery(workItemStmt);
			
			while (workItemResult.next()) {
				BaseAuditEvent event = events.get(new Id(workItemResult.getLong(AUDIT_ID)));				
				event.mapResultSetToEvent(workItemResult);
			}
		} finally {
		 if( commitImmediate ) {
			 dbResourceAgent.closeDatabaseResources(this);
		 }
		}

		return auditEvents;
	}

	/**
	 * Load the APData collection stored for an audit event
	 * @param eventId
	 * @return
	 * @throws APException
	 */
	public APDataCollection getEventApData(Id eventId) throws APException {
		APDataCollection apData = null;
        SAXBuilder builder = null;
		try {
			dbResourceAgent.getConnection(false);
			PreparedStatement pstmt = dbResourceAgent.getPreparedStatement(APDATA_SELECT_STATEMENT);
			pstmt.setLong(1,eventId.longValue());
			
			ResultSet rs = dbResourceAgent.executeQuery(pstmt);			
			// Returns null when no xmlstore row exists for the event.
			if (rs.next()) {
				// Column 1 is the xmlstring LOB. Column 2, the work item id, becomes the
				// collection id.
				InputStream xmlInputStream = DatabaseAgent.getDatabaseInstance().getLOB(rs, 1, DatabaseAgent.LOB_TEXT_TYPE);
				builder = JDOMFactory.get().reserveSAXBuilder();
				Document doc = builder.build(xmlInputStream);
				Element root = doc.getRootElement();
				String collectionName = root.getName();
				apData = new APDataCollection(collectionName, doc);
				apData.setId(rs.getInt(2));
				xmlInputStream.close();
			}
		} catch (SQLException ex) {
			throw new APException(ex);
		} catch (IOException ioex) {
			throw new APException (ioex);
		} catch (JDOMException jdex) {
			throw new APException (jdex);			
		} finally {
			JDOMFactory.get().unreserveSAXBuilder(builder);
			if( commitImmediate ) {
				dbResourceAgent.closeDatabaseResources(this);
			}
		}
		return apData;
	}
    /**
     * Load the APData collection of the event preceding the given one
     * @param auditEvent
     * @return
     * @throws APException
     */
    public APDataCollection getEventPreviousApData(BaseAuditEvent auditEvent)
	    throws APException {
	logger
		.entering(CLASS_NAME, "getEventPreviousApData",
			"get previous acord data: current event id is "
				+ auditEvent.getCoreEventId().toString()); //$NON-NLS-1$
	String selectSql = null;
	if (auditEvent instanceof AuditWorkItemEvent) {
	    selectSql = PRIROR_WORKITEM_SELECT_STATEMENT;
	}
	// Checked after the work item test, so an event that is both kinds uses the status query.
	if (auditEvent instanceof AuditStatusEvent) {
	    selectSql = PRIROR_STATUS_SELECT_STATEMENT;
	}
	if (null != selectSql) {
	    try {
		dbResourceAgent.getConnection(false);
		PreparedStatement pstmt = dbResourceAgent
			.getPreparedStatement(selectSql);
		pstmt.setLong(1, auditEvent.getCoreEventId().longValue());
		// Both parameters take the same id. The first is the upper bound on audit_id; the second
		// finds the work item this event belongs to. With descending order, the first row is the
		// nearest earlier qualifying event of that work item.
		pstmt.setLong(2, auditEvent.getCoreEventId().longValue());

		ResultSet rs = dbResourceAgent.executeQuery(pstmt);
		if (rs.next()) {
		    long auditId = rs.getLong(1);
		    logger.exiting(CLASS_NAME, "getEventPreviousApData",
			    "The previous acord event id is " + auditId
				    + " for"
				    + auditEvent.getCoreEventId().toString());
		    return getEventApData(new Id(auditId));
		} else {
		    return null;
		}

	    } catch (SQLException ex) {
		throw new APException(ex);
	    } finally {
		if( commitImmediate ) {
		    dbResourceAgent.closeDatabaseResources(this);
		}
	    }

	}
	return null;
    }
    
    /**
     * 
     * @param dbResourceAgent
     */
    public void setDatabaseResourceAgent(DatabaseResourceAgent dbResourceAgent) {
		if(null != dbResourceAgent) {
			this.dbResourceAgent = dbResourceAgent;
		} else {
			this.dbResourceAgent = new DatabaseResourceAgent(this);			
			// commitImmediate is never set back to false here, so it stays true once an owned
			// agent has been created.
			this.commitImmediate = true;
		}
	}

}
