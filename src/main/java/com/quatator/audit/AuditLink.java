package com.quatator.audit;

import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.shared.APException;

/**
 * Object that encapsulates a link from an audit record to some other element of the system.
 * 
 */
public class AuditLink {

    /**
     * Written as text through toString and read back with new Id(String), so the key must survive
     * that round trip. It must be set before the link is written, because the provider calls
     * toString on it.
     */
    private Id applicationEntityKey;

    private String applicationEntityKeyType;

    private String shortName;
    
    /**
     * The group id and name are persisted only for the actor link of a record. On read only the id
     * is restored.
     */
    private Id userGroupId;
    
    private String userGroupName;
    /**
     * Creates an audit link object that points to an audit relevant object.
     * 
     * @param applicationEntityKey
     *            the key value of the object.
     * @param applicationEntityKeyType
     *            the type of keyvalue represents.
     * @param shortName
     *            a short definition of what the keyvalue represents.
     * @return a new AuditLink object
     */
    public static AuditLink create(Id applicationEntityKey, String applicationEntityKeyType, String shortName) {
        try {
            // The instance comes from GenericFactory under "audit_link_class_name", with
            // AuditLink's class name as the second argument. Whatever it returns must be an
            // AuditLink or the cast throws ClassCastException.
            AuditLink auditLink = (AuditLink) GenericFactory.create("audit_link_class_name", AuditLink.class.getName());
            auditLink.setKey(applicationEntityKey);
            auditLink.setType(applicationEntityKeyType);
            auditLink.setShortName(shortName);
            return auditLink;
        } catch (APException apex) {
            // Factory failure is rethrown unchecked, so callers need not handle APException.
            throw new IllegalArgumentException(apex);
        }
    }

    /**
     * @return an audit link object that is representative of action performed by
     * the system
     */
    public static AuditLink createSystemLink() {
        // The system link has key 0, and "system" as both its type and its short name.
        return create(new Id(0), IAuditLinkTypeConstants.SYSTEM_ID,
                IAuditLinkTypeConstants.SYSTEM_ID);
    }

    /**
     * This method returns the key of the audit relevant object. This can be a
     * workItemId, dataItemId etc.
     * 
     * @return applicationEntityKey
     */
    public Id getKey() {
        return this.applicationEntityKey;
    }

    /**
     * This method sets the key of the audit relevant object.
     * 
     * @param applicationEntityKey
     *            the key of the audit object.
     */
    public void setKey(Id applicationEntityKey) {
        this.applicationEntityKey = applicationEntityKey;
    }

    /**
     * This method returns the type associated with the audit record link.
     * 
     * @return the type associated with the audit record link.
     */
    public String getType() {
        return this.applicationEntityKeyType;
    }

    /**
     * This method sets the type description for this audit link.
     * 
     * @param applicationEntityKeyType
     *            type description for this audit link.
     */
    public void setType(String applicationEntityKeyType) {
        this.applicationEntityKeyType = applicationEntityKeyType;
    }

    /**
     * This method returns a short name associated with the audit link, such as
     * a data item short name value.
     * 
     * @return a short name associated with the audit link
     */
    public String getShortName() {
        return this.shortName;
    }

    /**
     * This method sets a short name associated with the audit link.
     * 
     * @param shortName
     *            the short name
     */
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Unset fields print as "null".
        return this.applicationEntityKey + " " + this.applicationEntityKeyType
                + " " + this.shortName;
    }

	/**
	 * @return the userGroupId
	 */
	public Id getUserGroupId() {
		return userGroupId;
	}

	/**
	 * @param userGroupId the userGroupId to set
	 */
	public void setUserGroupId(Id userGroupId) {
		this.userGroupId = userGroupId;
	}

	/**
	 * @return the userGroupName
	 */
	public String getUserGroupName() {
		return userGroupName;
	}

	/**
	 * @param userGroupName the userGroupName to set
	 */
	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}

}
