package com.quatator.audit;

import com.quatator.database.provider.DatabaseResourceAgent;

/**
 * Implementations are named in audit.audit_writers_class_name_list and created through
 * GenericFactory by the dispatcher.
 */
public interface IAuditWriter {

    /**
     * Save to persistence.
    
     * @param auditRecord
     *            the audit record to write.
     * @param auditRealmId the realm where these records are grouped.
     * @param databaseResourceAgent agent to use when persisting.  Pass null to persist using
     * the standard mechanism.
     */
    public void write(String auditRealmId, AuditRecord auditRecord, DatabaseResourceAgent databaseResourceAgent);

}
