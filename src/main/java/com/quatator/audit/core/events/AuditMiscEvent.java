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
 * 
 * This class models the audit log for miscellaneous events
 * row in the Database.
 * 
 */
public class AuditMiscEvent extends BaseAuditEvent {

    /**
     * The required fields start null. The optional target2 fields and description start as "" and
     * their setters ignore null, so they are never null. With org.json, put with a null value
     * drops the key. A null required field is therefore missing from toJSON output, while the
     * optional ones always appear.
     */
    private String actorValue;
    private String actorType;
    private String actorShortName;
    private String actionCode;
    private String targetValue;
    private String targetType;
    private String targetShortName;
    // optional
    private String targetValue2 = "";
    private String targetType2 = "";
    private String targetShortName2 = "";
    private String description = "";

    /**
     * Defaults to 1, so an event that never calls setSuccessFlag records success.
     */
    private int successFlag = 1;

    /**
     * public constructor
     */
    public AuditMiscEvent() {

    }

    /**
     * set the actor value who cause this event to occur, such as the user name
     * of the user 
     * @param actorValue the actor value
     */
    public void setActorValue(String actorValue) {
        this.actorValue = actorValue;
    }

    /**
     * Returns the actor value.
     * @return The actor value who cause this event to occur, such as the user name of the user.
     */
    public String getActorValue() {
        return this.actorValue;
    }

    /**
     * Set the actor type. This is used by implementation to define what
     * kind of actor it is.
     * @param actorType
     */
    public void setActorType(String actorType) {
        this.actorType = actorType;
    }
    
    /**
     * set this to indicate the activity is succeed or not
     * @param flag 1 for success, 0 for failure or disapproved action such as expire password
     */
    public void setSuccessFlag(int flag) {
        // No range check is made; any int is stored as given.
        this.successFlag = flag;
    }
    
    /**
     * Returns the success flag. 1 if success
     * @return 1 for success, 0 for denied, or failed attempt such as expired password
     */
    public int getSuccessFlag(){
        return this.successFlag;
    }

    /**
     * @return the type of actor
     */
    public String getActorType() {
        return this.actorType;
    }
    
    /**
     * Set the short name of the actor value.
     * @param shortName the short name.
     */
    public void setActorShortName(String shortName){
        this.actorShortName = shortName;
    }
    
    /**
     * 
     * @return the short name of actor value.
     */
    public String getActorShortName(){
        return this.actorShortName;
    }

    /**
     * set the code of action, what the actor does, such as log in to the
     * system, login fail, logout, expired.
     * 
     * @param actionCode the code to set
     */
    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    /**
     * @return the audit action code
     */
    public String getActionCode() {
        return this.actionCode;
    }

    /**
     * Set the value on which this action is performed, for example, if the log in fails,
     * you can set the user id value here.
     * @param targetValue the value of the target the action is performed, can be null.
     */
    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    /**
     * Returns the value of the target the action is performed.
     * @return the value of the target.
     */
    public String getTargetValue() {
        return this.targetValue;
    }

    /**
     * Set the type of target for this action. This is used by implementation to describe 
     * what kind of target it is.
     * @param targetType
     */
    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    /**
     * Returns the described target type
     * 
     * @return the type of target on which action performs
     */
    public String getTargetType() {
        return this.targetType;
    }
    
    /**
     * Set the short name of the target value.
     * @param targetShortName
     */
    public void setTargetShortName(String targetShortName){
        this.targetShortName = targetShortName;
    }
    
    /**
     * 
     * @return the target short name.
     */
    public String getTargetShortName(){
        return this.targetShortName;
    }
    
    /**
     * set the optional value of target that this action is performed
     * @param targetValue the value of target, does not set if null
     */
    public void setTargetValue2(String targetValue){
        // Null keeps the current value. A SQL NULL read back in mapResultSetToEvent therefore
        // leaves "".
        if (null != targetValue ) {
            this.targetValue2 = targetValue;
        }
    }
    
    /**
     * Returns the value of the optional target the audit action is performed.
     * @return the value of the target.
     */
    public String getTargetValue2() {
        return this.targetValue2;
    }
    /**
     * Set the type of optional target for this action. This is used by implementation to describe 
     * what kind of target it is. For example, if you change user pwd, the user id is one target, user password is the 2nd one.
     * @param targetType
     */
    public void setTargetType2(String targetType) {
        if (null != targetType) {
            this.targetType2 = targetType;
        }
    }

    /**
     * Returns the described optional target type
     * 
     * @return the type of target on which action performs
     */
    public String getTargetType2() {
        return this.targetType2;
    }
    
    /**
     * Set the short name of the optional target value.
     * @param targetShortName
     */
    public void setTargetShortName2(String targetShortName){
        if ( null != targetShortName) {
            this.targetShortName2 = targetShortName;
        }
        
    }
    
    /**
     * 
     * @return the optional target short name.
     */
    public String getTargetShortName2(){
        return this.targetShortName2;
    }
    /**
     * set the description for this audit.
     * @param desc the description to be set, if null, it does not set
     */
    public void setDecription(String desc) {
        // Null keeps the current description, so getDescription never returns null.
        if ( null != desc) {
            this.description = desc;
        }
    }
    /**
     * Return the description for this audit.
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }
    



    @Override
	public JSONObject toJSON() {
    	// The base toJSON needs coreEventId, createTime, workItemId and groupId to be non-null.
    	JSONObject o = super.toJSON();
		try {
			o.put("actorValue", actorValue)
				.put("actorType", actorType)
				.put("actorShortName", actorShortName)
				.put("actionCode", actionCode)
				.put("targetValue", targetValue)
				.put("targetType", targetType)
				.put("targetShortName", targetShortName)
				.put("targetValue2", targetValue2)
				.put("targetType2", targetType2)
				.put("targetShortName2", targetShortName2)
				.put("description", description)
				.put("successFlag", successFlag);
		} catch (JSONException e) {
			ExceptionLogger.log(e, this.getClass(), "toJSON");
		}
		return o;
	}

	@Override
    public void persist(DatabaseResourceAgent dra) throws SQLException, APException {

        // Bind order must match the insert statement's placeholders. That order is core id,
        // success flag, actor value/type/short name, action code, target triple, target2 triple
        // and description. Thirteen parameters in all, so description is bound at 13.
        String insertStatement = AuditHelper.getInsertStatement(this);

        PreparedStatement ps = dra.getPreparedStatement(insertStatement);
        int index = 1;
        // The core event id must be set before persist, or this throws NullPointerException.
        ps.setLong(index++, this.getCoreEventId().longValue());
        ps.setInt(index++, this.getSuccessFlag());
        ps.setString(index++, this.getActorValue());
        ps.setString(index++, this.getActorType());
        ps.setString(index++, this.getActorShortName());
        ps.setString(index++, this.getActionCode());
        ps.setString(index++, this.getTargetValue());
        ps.setString(index++, this.getTargetType());
        ps.setString(index++, this.getTargetShortName());
        ps.setString(index++, this.getTargetValue2());
        ps.setString(index++, this.getTargetType2());
        ps.setString(index++, this.getTargetShortName2());
        ps.setString(index, this.getDescription());
        // The statement comes from dra and is not closed here.
        ps.executeUpdate();
    }

    @Override
    public void mapResultSetToEvent(ResultSet resultSet) throws SQLException, APException {
        // Column names must match the audit table. SQL NULL in target2 or description columns
        // keeps "" because those setters ignore null.
        this.setActionCode(resultSet.getString("action_code"));
        this.setActorShortName(resultSet.getString("actor_link_short_name"));
        this.setActorType(resultSet.getString("actor_link_type"));
        this.setActorValue(resultSet.getString("actor_link_value"));
        this.setTargetShortName(resultSet.getString("target_link_short_name"));
        this.setTargetType(resultSet.getString("target_link_type"));
        this.setTargetValue(resultSet.getString("target_link_value"));
        this.setTargetShortName2(resultSet.getString("target2_link_short_name"));
        this.setTargetType2(resultSet.getString("target2_link_type"));
        this.setTargetValue2(resultSet.getString("target2_link_value"));
        this.setDecription(resultSet.getString("description"));
        // getInt returns 0 for SQL NULL, which reads as a failed action.
        this.setSuccessFlag(resultSet.getInt("success_flag"));
        
    }


}
