/*
 * Adds a page id and a description to the base audit fields. It writes them as one row keyed by
 * the core event id, reads them back from a result set, and adds them to the base JSON form.
 */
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

public class AuditWorkItemEvent extends BaseAuditEvent {

	private String pageId;
	private String description;

	/**
	 * public constructor
	 */
	public AuditWorkItemEvent() {

	}

	public void setPageId(String pageId) {
		this.pageId = pageId;

	}

	public String getPageId() {
		return this.pageId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject o = super.toJSON();
		try {
			o.put("description", description)
			.put("pageId", pageId);
		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "toJSON");
		}
		return o;
	}

	@Override
	public void persist(DatabaseResourceAgent dra) throws SQLException, APException {
		String insertStatement = AuditHelper.getInsertStatement(this);

		PreparedStatement ps = dra.getPreparedStatement(insertStatement);
		int index = 1;
		// The parameter order must match the insert statement AuditHelper builds for this event:
		// core event id, page id, description. The core event id must be set before persist,
		// because longValue() is called on it.
		ps.setLong(index++, this.getCoreEventId().longValue());
		ps.setString(index++, this.getPageId());
		ps.setString(index, this.getDescription());
		ps.executeUpdate();

	}

	@Override
	public void mapResultSetToEvent(ResultSet resultSet) throws SQLException, APException {
		// These column names must match the columns in the result set the caller passes in.
		this.setPageId(resultSet.getString("page_id"));
		this.setDescription(resultSet.getString("description"));
	}

}
