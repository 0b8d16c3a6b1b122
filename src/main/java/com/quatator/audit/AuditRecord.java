package com.quatator.audit;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

/**
 * Holds one audit event. The id is assigned only on write through the protected setter, the create
 * time is captured at construction, and success defaults to true.
 */
public class AuditRecord {

    private Id auditId;
    private APDate createTime = new APDate();
    private AuditLink actor;
    private AuditLink target;
    private AuditLink target2;
    private String actionCode;
    private boolean successFlag = true;
    private String description;
    
    /**
     * @return a new audit record object.
     */
    public static AuditRecord create(){
        try {
            // The class comes from GenericFactory under "audit_record_class_name", with
            // AuditRecord as the second argument. The result must be an AuditRecord for the cast
            // to succeed.
            return (AuditRecord)GenericFactory.create("audit_record_class_name", AuditRecord.class.getName());
        } catch (APException apex) {
            // Factory failure is rethrown unchecked.
            throw new IllegalArgumentException(apex);
        }
    }

    /**
     * This static method creates and optionally persists an Audit Record.
     *
     * @param auditRealmId realm value.
     * @param actor audit record actor
     * @param actionCode the particular action performed by the actor
     * @param target audit record target
     * @param description audit record descriptor
     * @param persistImmediately true if immediately persisted, false otherwise.
     * @return the created AuditRecord instance.
     */
    public static AuditRecord create(String auditRealmId, AuditLink actor, String actionCode, AuditLink target, 
        String description, boolean persistImmediately){
        // Same as the full form, with no secondary target.
        return create(auditRealmId, actor, actionCode, target,null, description, persistImmediately);
    }
    
    /**
     * This static method creates and optionally persists an Audit Record.
     *
     * @param auditRealmId realm value
     * @param actor audit record actor
     * @param actionCode the particular action performed by the actor
     * @param target audit record primary target
     * @param target2 the secondary target of the event
     * @param description audit record descriptor
     * @param persistImmediately true if immediately persisted, false otherwise.
     * @return the created AuditRecord instance.
     */
    public static AuditRecord create(String auditRealmId, AuditLink actor, String actionCode, AuditLink target, 
        AuditLink target2,String description, boolean persistImmediately){
        // The create time is taken here, whether or not the record is persisted now.
        final AuditRecord auditRecord = create();
        auditRecord.setActor(actor);
        auditRecord.setActionCode(actionCode);
        auditRecord.setTarget(target);
        auditRecord.setTarget2(target2);
        auditRecord.setDescription(description);
        // The record is returned even if the write was skipped by realm exclusion or failed inside
        // a writer that swallows errors.
        if (persistImmediately){
            auditRecord.write(auditRealmId);
        }
        return auditRecord;
    }

    /**
     * Save to persistence.
     * @param auditRealmId the realm where these records are grouped.
     */
    public void write(String auditRealmId){
        // A null agent selects each writer's standard persistence mechanism.
        this.write(auditRealmId,null);
    }
    
    /**
     * Save to persistence.
     * @param auditRealmId the realm where these records are grouped.
     * @param databaseResourceAgent resource agent to use for persisting the record
     */
    public void write(String auditRealmId, DatabaseResourceAgent databaseResourceAgent){
        // Goes through the dispatcher, so realm exclusion and every configured writer apply.
        AuditWriterDispatcher.get().write(auditRealmId, this, databaseResourceAgent);
    }

    /**
     * @return the create time for the audit record
     */
    public APDate getCreateTime() {
        return this.createTime;
    }

   /**
    * This method sets the create time of the audit record.
    *
    * @param createTime
    *            the create time of the audit record.
    */
   protected void setCreateTime(APDate createTime) {
       this.createTime = createTime;
   }

    /**
     * This method returns the audit record link that contains the actor responsible for the action
     *           (i.e. Subject, Rule, User etc, ).
     * @return audit record actor.
     */
    public AuditLink getActor() {
        return this.actor;
    }

    /**
     * This method sets the actor responsible for the action.
     *
     * @param actor
     *            sets the audit record actor
     */
    public void setActor(AuditLink actor) {
        this.actor = actor;
    }

    /**
     * This method returns the primary target of the audit message.
     *
     * @return target audit record link that contains the term target.
     */
    public AuditLink getTarget() {
        return this.target;
    }

    /**
     * This method sets the primary target of the audit message.
     *
     * @param target
     *            audit record link that contains the term target
     */
    public void setTarget(AuditLink target) {
        this.target = target;
    }

    /**
     * This method returns the secondary target of the audit message.
     *
     * @return secondary target audit record link that contains the term target2
     */
    public AuditLink getTarget2() {
        return this.target2;
    }

    /**
     * This method sets the secondary target of the audit message.
     *
     * @param target2
     *            audit record link that contains the term target2
     */
    public void setTarget2(AuditLink target2) {
        this.target2 = target2;
    }

    /**
     * This method returns the action that actor has applied to the target in the message.
     *
     * @return audit record action code.
     */
    public String getActionCode() {
        return this.actionCode;
    }

    /**
     * This method sets the action that actor has applied to the target.
     *
     * @param actionCode
     *            audit record action code.
     */
    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    /**
     * This method returns the key of the audit record.
     *
     * @return Audit Record Key.
     */
    public Id getAuditId() {
        return this.auditId;
    }
    
    /**
     * This method sets the key of the audit record.
     *
     * @param auditId
     *            sets the audit identifier.
     */
    protected void setAuditId(Id auditId) {
        // Protected: it is set by the provider when writing or reading a row.
        this.auditId = auditId;
    }

    /**
     * This method returns the truth test for the action performed.
     *
     * @return true if the action was successful, false otherwise.
     */
    public boolean isSuccessFlag() {
        return this.successFlag;
    }

    /**
     * This method sets the truth test for of the action performed.
     *
     * @param successFlag
     *            truth test of action execution.
     */
    public void setSuccessFlag(boolean successFlag) {
        this.successFlag = successFlag;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString(){
       final StringBuilder stateAsString = new StringBuilder();
       // The id is left out until the record has been written or read.
       if (this.auditId != null) {
           stateAsString.append(this.auditId);
           stateAsString.append(' ');
       }
       stateAsString.append(this.actor);
       stateAsString.append(' ');
       if (this.successFlag) {
           stateAsString.append("successfully performed the action of");
       } else {
           stateAsString.append("failed to perform the action of");
       }
       stateAsString.append(' ');
       stateAsString.append(this.actionCode);
       stateAsString.append(' ');
       // The primary target is always printed, as "null" when absent. target2 and the description
       // appear only when set.
       stateAsString.append(this.target);
       stateAsString.append(' ');
       if (this.target2 != null) {
           stateAsString.append(this.target2);
           stateAsString.append(' ');
       }
       if (this.description != null) {
           stateAsString.append(this.description);
           stateAsString.append(' ');
       }
       stateAsString.append("on ");
       // Requires a non-null create time, because setCreateTime can replace the default.
       stateAsString.append(this.createTime.getStringDateTime());
       return stateAsString.toString();
    }

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
    
    
}
