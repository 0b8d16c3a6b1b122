/*
 * Fans each audit record out to the writers named in the audit.audit_writers_class_name_list
 * property, with AuditDBWriter as the default, unless the realm is excluded. The single instance
 * is built when the class loads, so the property is read once and the writer list stays fixed
 * afterwards.
 */
package com.quatator.audit;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.exclusion.ExclusionFilter;
import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.util.Arrays;
import java.util.List;

public final class AuditWriterDispatcher implements IAuditWriter{

    private final ExclusionFilter auditRealmExclusionFilter = new ExclusionFilter("audit_realm_exclusion_filter");
    
    private final IAuditWriter [] auditWriterList;
    
    private static final IAuditWriter SINGLETON = new AuditWriterDispatcher();

    /**
     * @return auditWriter instance.
     */
    public static IAuditWriter get(){
        return SINGLETON;
    }

    /**
     * Singleton constructor
     */
    private AuditWriterDispatcher(){

        // Built once here, so the loop in write never sees a null list.
        this.auditWriterList = getConfiguredWriters();
    }

    /**
     * @return a list of auditwriters.
     */
    private IAuditWriter [] getConfiguredWriters(){

        final List<String> auditWriterClasses = AppProperties.getAppProperties().
            getPropertyAsTokens("audit.audit_writers_class_name_list", AuditDBWriter.class.getName(), true);
        final IAuditWriter [] auditWriters = new IAuditWriter [auditWriterClasses.size()];
        // Counts only writers that were created; for example, with three names where the second
        // fails, slots 0 and 1 are filled and the copy below returns an array of length 2.
        int auditWriterIndex = 0;
        for (String auditWriterClass : auditWriterClasses){
            try {
                auditWriters [auditWriterIndex] =  (IAuditWriter)GenericFactory.create(auditWriterClass, true);
                auditWriterIndex++;
            } catch (APException apex) {
                // A writer that cannot be created is logged and skipped, so the dispatcher is
                // still constructed.
                ExceptionLogger.log(apex,this.getClass(), "getConfiguredWriters");
            }
        }
        // drop the unused slots left by writers that could not be created
        return Arrays.copyOf(auditWriters, auditWriterIndex);
    }
    /*
     * (non-Javadoc)
     * @see com.quatator.audit.IAuditWriter#write(java.lang.String, com.quatator.audit.AuditRecord,
     * com.quatator.database.provider.DatabaseResourceAgent)
     */
    @Override
    public void write(String auditRealmId, AuditRecord auditRecord, DatabaseResourceAgent databaseResourceAgent) {
        // Excluded realms return here, before any writer is called.
        if (this.auditRealmExclusionFilter.exclude(auditRealmId)){
            return;
        }
        // Writers run in configured order with the same record and agent; an exception from one
        // stops the later ones.
        for (IAuditWriter auditWriter : this.auditWriterList){
            auditWriter.write(auditRealmId, auditRecord, databaseResourceAgent);
        }
    }
}
