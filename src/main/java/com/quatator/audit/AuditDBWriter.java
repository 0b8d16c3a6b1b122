/*
 * Persists an audit record to the database by handing it to a fresh AuditProvider, optionally
 * bound to the caller's resource agent.
 */
package com.quatator.audit;

import com.quatator.database.provider.DatabaseResourceAgent;

public class AuditDBWriter implements IAuditWriter{

    /*
     * (non-Javadoc)
     * @see com.quatator.audit.IAuditWriter#write(java.lang.String, com.quatator.audit.AuditRecord,
     * com.quatator.database.provider.DatabaseResourceAgent)
     */
    @Override
    public void write(String auditRealmId, AuditRecord auditRecord, DatabaseResourceAgent databaseResourceAgent){

        final AuditProvider auditProvider = new AuditProvider();
        // With a null agent the provider is left unbound, which IAuditWriter documents as the
        // standard mechanism.
        if (databaseResourceAgent != null) {
            auditProvider.useDatabaseResourceAgent(databaseResourceAgent);
        }
        auditProvider.write(auditRealmId, auditRecord);
    }
}
