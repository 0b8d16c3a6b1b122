package com.quatator.audit.core.events;

import com.quatator.audit.core.AuditHelper;
import com.quatator.audit.core.IAuditConstants;
import com.quatator.database.IDCreator;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the audit log for a work item rule execution in the audit_rule table
 * row in the audit_rule table, which may have more than one rule id.
 */
public final class AuditRuleEvent extends BaseAuditEvent {

    // The rule event data held by this audit event
    private List<RuleEventData> ruleData = new ArrayList<>();

    /**
     * public constructor
     */
    public AuditRuleEvent() {

    }

    /**
     * Adds rule event data to the internal list.
     * 
     * @param ruleEventData the rule event data to add, ignored if null
     */
    public void addRuleEventData(RuleEventData ruleEventData) {
        // A null entry is dropped, so the list never holds null.
        if (null != ruleEventData) {
            this.ruleData.add(ruleEventData);
        }
    }
    
    /**
     * Adds a list of rule event data to internal list.
     * @param data 
     */
    public void addRuleEventData(List<RuleEventData> data) {
        // Null or empty input changes nothing. The elements are shared with the caller's list, not
        // copied.
        if (null != data && !data.isEmpty()) {
            this.ruleData.addAll(data);
        }
    }

    /**
     * Returns the list of rule event data.
     * 
     * @return the list of rule event data
     */
    public List<RuleEventData> getRuleEventData() {
        // This returns the live internal list. Changes made through it alter what persist writes.
        return (this.ruleData);
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(super.toString());
        for (RuleEventData rule : this.ruleData) {
            buff.append(rule.toString());
            buff.append(" ");
        }
        
        return buff.toString();
    }
    
    @Override
    public JSONObject toJSON() {
    	JSONObject o = super.toJSON();
    	try {
    		JSONArray arr = new JSONArray();
			for (RuleEventData rule : this.ruleData) {
				// The event id must already be set, either by persist or by createRuleEventData. A
				// rule added in memory and never persisted throws NullPointerException here.
				JSONObject r = new JSONObject()
				.put("eventId", rule.getEventId().longValue())
				.put("severity", rule.getSeverity())
				.put("pageId", rule.getPageId())
				.put("message", rule.getMessage())
				.put("messageClass", rule.getMessageClass())
				.put("ruleName", rule.getRuleName());
				arr.put(r);
			}
			o.put("ruleData", arr);
		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "toJSON");
		}
    	return o;
    }
 

	@Override
    public void persist(DatabaseResourceAgent dra) throws SQLException, APException {
        String insertStatement = AuditHelper.getInsertStatement(this);
        
        // Writes one audit_rule row per RuleEventData, all sharing this event's core id. An empty
        // list writes nothing. Each row draws a fresh id under the "audit_rule" key, and that id
        // is stored back on the data.
        for (RuleEventData data : this.getRuleEventData()) {
            // get a unique id for the audit_rule row
            IDCreator idCreator = new IDCreator(dra.getConnection(false));
            data.setEventId(new Id(idCreator.createId(IAuditConstants.AUDIT_RULE_KEYNAME)));
            PreparedStatement ps = dra.getPreparedStatement(insertStatement);
            // Seven parameters, in order: rule row id, core id, rule name, severity, page id,
            // message and message class.
            int index = 1;

            ps.setLong(index++, data.getEventId().longValue());
            ps.setLong(index++, this.getCoreEventId().longValue());
            ps.setString(index++, data.getRuleName());
            ps.setString(index++, data.getSeverity());
            ps.setString(index++, data.getPageId());
            ps.setString(index++, data.getMessage());
            ps.setString(index, data.getMessageClass());

            ps.executeUpdate();
            
        }
        
    }

    @Override
    public void mapResultSetToEvent(ResultSet resultSet) throws SQLException, APException {
        // The result set must already be positioned on the first row. That row is read, then the
        // loop consumes every remaining row, leaving the cursor past the end.
        this.addRuleEventData ( createRuleEventData(resultSet));
        while (resultSet.next()) {
            this.addRuleEventData ( createRuleEventData(resultSet));
        }
    }
    
    private RuleEventData createRuleEventData(ResultSet resultSet) throws SQLException {
        String ruleName = resultSet.getString("rule_name");
        String severity = resultSet.getString("severity");
        String pageid = resultSet.getString("page_id");
        String message = resultSet.getString("message");
        
        // The constructor takes page id before severity, which is not the order the columns are
        // read above.
        RuleEventData data = new RuleEventData (ruleName, pageid, severity, message);
        data.setEventId(new Id(resultSet.getLong("audit_rule_id")));
        data.setMessageClass(resultSet.getString("message_class"));
        
        return data;
        
    }



}
