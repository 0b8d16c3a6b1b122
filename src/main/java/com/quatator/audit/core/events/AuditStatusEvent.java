package com.quatator.audit.core.events;

import com.quatator.audit.core.AuditHelper;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the audit log for a status row in the Database.
 */
public final class AuditStatusEvent extends BaseAuditEvent {
    /**
     * The statuses default to 0 when never set. lastPageId starts as "", but its setter accepts
     * null.
     */
    private int oldStatus;
    private int status;
    private String lastPageId="";

    /**
     * public constructor
     */
    public AuditStatusEvent() {
    }

    /**
     * The previous status
     */
    public int getOldStatus() {
        return this.oldStatus;
    }

    /**
     * Set old status
     * 
     * @param oldStatus
     */
    public void setOldStatus(int oldStatus) {
        this.oldStatus = oldStatus;
    }

    /**
     * Get the new status
     * 
     * @return the new status
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * set the current status
     * 
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(super.toString());
        buff.append(" previous status:" + this.getOldStatus() + " current status:" + this.getStatus());
        return buff.toString();
    }
    
    /**
     * set the last worked page id to the audit event.
     * @param lastPageId to set
     */
    public void setLastPageId(String lastPageId) {
        this.lastPageId = lastPageId;
    }
    
    /**
     * get back the last page id
     * @return the last page id
     */
    public String getLastPageId() {
        return this.lastPageId;
    }

    @Override
	public JSONObject toJSON() {
    	JSONObject o = super.toJSON();
		try {
			// A null lastPageId drops that key from the JSON.
			o.put("lastPageId", lastPageId)
	        .put("status", status)
	        .put("oldStatus", oldStatus);
		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "toJSON");
		}
		return o;
	}

	@Override
    public void persist(DatabaseResourceAgent dra) throws SQLException, APException {
       
        String insertStatement = AuditHelper.getInsertStatement(this);

        PreparedStatement ps = dra.getPreparedStatement(insertStatement);
        int index=1;
        // Four parameters, in order: core id, old status, new status and last page id.
        ps.setLong(index++, this.getCoreEventId().longValue());
        ps.setInt(index++, this.getOldStatus());
        ps.setInt(index++, this.getStatus());
        ps.setString(index, this.getLastPageId());
        ps.executeUpdate();

    }

    @Override
    public void mapResultSetToEvent(ResultSet resultSet) throws SQLException, APException {
        // getInt turns SQL NULL into 0, so a missing status cannot be told apart from status 0.
        setOldStatus(resultSet.getInt("old_status"));
        setStatus(resultSet.getInt("status"));
        setLastPageId(resultSet.getString("last_page_id"));
    }



}
