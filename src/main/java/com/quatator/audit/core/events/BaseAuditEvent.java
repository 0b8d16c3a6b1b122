package com.quatator.audit.core.events;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base audit data 
 */
public abstract class BaseAuditEvent {

    /**
     * There is no default. toString, toJSON and every subclass persist dereference it, so it must
     * be set first.
     */
    private Id coreEventId;

    private APDate createTime = null;

    private String auditType;

    private String eventTitle;

    /**
     * -1 stands for no work item. The factory leaves it when given a null work item id.
     */
    private Id workItemId = new Id(-1);

    /**
     * -1 stands for no group until setGroupId is called.
     */
    private Id groupId = new Id(-1);

    /**
     * Events that never call setCreatedBy are recorded as "system".
     */
    private String createdBy = "system";

    private String groupName = "";

    private APDataCollection apData = null;

    
    /**
     * Public constructor so subclasses can be created by a factory via reflection.
     */
    public BaseAuditEvent() {
        
    }
    /**
     * Get the creation time
     * 
     * @return the time when the audit is created
     */
    public APDate getCreationTime() {
        return this.createTime;
    }

    /**
     * set the time when this audit happens
     * 
     * @param createTime the time at which new APDate is created
     */
    public void setCreationTime(APDate createTime) {
        this.createTime = createTime;
    }

    /**
     * Get the audit type
     * 
     * @return the audit type
     */
    public String getAuditType() {
        return this.auditType;
    }

    /**
     * Set the audit type. 
     * @param auditType
     */
    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }
    /**
     * Get the work item id.
     * @return the work item id.
     */
    public Id getWorkItemId() {
        return this.workItemId;
    }

    /**
     * Set the work item id
     * @param workItemId 
     */
    public void setWorkItemId(Id workItemId) {
        // Null is accepted here, but toString and toJSON then throw NullPointerException.
        this.workItemId = workItemId;
    }
    /**
     * Get the value of createdBy
     * @return the user id of who create this audit's workitem
     */
    public String getCreatedBy() {
        return this.createdBy;
    }

    /**
     * set the user id who created this audit's workitem.
     * 
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * @return the groupId
     */
    public Id getGroupId() {
        return this.groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(Id groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @param coreEventId the coreEventId to set
     */
    public void setCoreEventId(Id coreEventId) {
        this.coreEventId = coreEventId;
    }

    /**
     * @return the coreEventId
     */
    public Id getCoreEventId() {
        return this.coreEventId;
    }
    
    /**
     * set the timeline xml key. Does nothing in this base implementation.
     * @param xmlKey the key
     */
    public void setTimelineXmlId(long xmlKey) {
        
    }
 
    /**
     * set ap data into this object
     * @param apData APdata collection
     */
    public void setAPData(APDataCollection apData) {
        this.apData = apData;
    }
    /**
     * Get ap data. May return null;
     * @return ap data collection
     */
    public APDataCollection getAPData() {
        return this.apData;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    /**
     * Persist this audit event data into database. 
     * This should be overwritten by its derived implementation class
     * @param dra the database connection to use
     * @throws SQLException 
     * @throws APException
     */
    public void persist(DatabaseResourceAgent dra) throws SQLException, APException  {
       
    }

    /**
     * populate the audit event from a resultset
     * This should be overwritten by its derived implementation class
     * @param resultSet 
     * @throws SQLException 
     * @throws APException 
     */
    public void mapResultSetToEvent(ResultSet resultSet) throws SQLException, APException {
        
    }

    /**
     * returns the SELECT statement; null in this base implementation
     * @return the Sql select statement
     */
    public String getSelectStatement() {
        // None of the event classes in this package override this, so they all return null.
        return null;
    }
    
    public JSONObject toJSON() {
    	// Only JSONException is caught, and then null is returned. Subclasses call put on this
    	// result without a null check. A null createTime, coreEventId, workItemId or groupId
    	// raises NullPointerException, which is not caught.
    	JSONObject o = null;
		try {
			o = new JSONObject().put("coreEventId", coreEventId.longValue())
					.put("createTime", createTime.toString())
					.put("auditType", auditType)
					.put("eventTitle", eventTitle)
					.put("workItemId", workItemId.intValue())
					.put("groupId", groupId.intValue())
					.put("createdBy", createdBy)
					.put("groupName", groupName);
		}catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "toJSON");
		}
    	return o;
    }
    
    /**
     * Returns the formatted text of this audit event.
     * These should be overwritten by derived event class with more specific data information.
     * @return the formatted text
     */
    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // Requires coreEventId, groupId and workItemId to be non-null. Ids are printed through
        // intValue.
        buff.append("id:" + this.getCoreEventId().toString() + " title:" + this.getEventTitle() + " type:" + this.getAuditType());
        buff.append(" created by:" + this.getCreatedBy() + " user group id/name:" + this.getGroupId().intValue() + "/" + this.getGroupName() );
        buff.append( " work item id:");
        buff.append(this.getWorkItemId().intValue());
        
        return buff.toString();
    }
  
  
}
