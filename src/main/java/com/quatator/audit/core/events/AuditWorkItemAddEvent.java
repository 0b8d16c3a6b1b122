package com.quatator.audit.core.events;

/**
 * Models the audit log for a first workitem create row in the Database.
 */
public class AuditWorkItemAddEvent extends BaseAuditEvent {

}
