/*
 * Turns an audit type string into a new audit event object, then fills in its work item id, data
 * collection and audit type. Built-in types map to fixed event classes or to named classes created
 * through GenericFactory. Any other type is looked up through a configured "<type>.classname"
 * entry.
 */
package com.quatator.audit.core.events;

import com.quatator.audit.core.AuditHelper;
import com.quatator.audit.core.IAuditConstants;
import com.quatator.domXML.APDataCollection;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.shared.APException;

/**
 * Creates a BaseAuditEvent using the passed in audit type.
 * Audit types not handled here are created from a configured "<auditType>.classname" entry.
 */
public class AuditEventFactory implements IAuditEventFactory {

    /**
     * Creates a BaseAuditEvent impl object
     */
    @Override
    public BaseAuditEvent createEvent(String auditType, APDataCollection apData, Id workItemId) throws APException {
        BaseAuditEvent auditEvent = null;

        // The branches are checked in order, so if AuditHelper.isAuditMisc accepts a token that a
        // later branch also tests, such as ACCOUNT_MERGE, that token gets an AuditMiscEvent
        // instead.
        if (IAuditConstants.AUDIT_TYPE_STATUS.equals(auditType)) {
            auditEvent = new AuditStatusEvent();
        } else if (IAuditConstants.AUDIT_TYPE_WORKITEM_RULE.equals(auditType)) {
            auditEvent = new AuditRuleEvent();
        } else if (IAuditConstants.AUDIT_TYPE_WORKITEM_ADD.equals(auditType)) {
            auditEvent = new AuditWorkItemAddEvent();
        } else if (IAuditConstants.AUDIT_TYPE_WORKITEM_UPDATE.equals(auditType)) {
            auditEvent = new AuditWorkItemEvent();
        } else if (AuditHelper.isAuditMisc(auditType)) {
            auditEvent = new AuditMiscEvent();
        } else if (IAuditConstants.AUDIT_TYPE_SERVICE_DATA.equals(auditType)) {
            // SERVICE_DATA uses the same class as DATA_MODIFIED; only the audit type set below
            // tells the two apart.
            auditEvent = new AuditWorkItemEvent();
        }
        else if (IAuditConstants.AUDIT_TYPE_ACCOUNT_MERGE.equals(auditType)) {
            auditEvent = (BaseAuditEvent) GenericFactory.create("com.quatator.account.audit.MergeAccountAuditEvent");
        }
        else if (IAuditConstants.AUDIT_TYPE_MOVE_WORKITEM.equals(auditType)) {
            auditEvent = (BaseAuditEvent) GenericFactory.create("com.quatator.account.audit.MoveWorkItemAuditEvent");
        }
        else if (IAuditConstants.AUDIT_TYPE_WORKITEM_ASSISTANT_DELETE_COMMENT.equals(auditType)) {
            auditEvent = (BaseAuditEvent) GenericFactory.create("com.quatator.workitemassistant.WorkItemAssistantAuditEvent");
        }
        else {

            // customer specific audit event is defined in audit.xml on how to
            // create such audit event
            auditEvent = (BaseAuditEvent) GenericFactory.create(auditType + ".classname", "");
        }

        // A null from any branch becomes an APException, so callers never receive null from this
        // method.
        if (null == auditEvent) {
            throw new APException("The audit event type is not supported.");
        }
        // A null argument leaves the event's default in place: work item id -1, or no data
        // collection.
        if (null != workItemId) {
            auditEvent.setWorkItemId(workItemId);
        }
        if (null != apData) {
            auditEvent.setAPData(apData);
        }
        // The requested token is always stored, for example "SERVICE_DATA" on an
        // AuditWorkItemEvent.
        auditEvent.setAuditType(auditType);

        return auditEvent;
    }

}
