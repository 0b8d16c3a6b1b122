package com.quatator.audit.core.events;

import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.shared.APException;

/**
 * An factory can use this interface to create a BaseAuditEvent implementation. 
 * 
 */
public interface IAuditEventFactory {
    
    /**
     * Creates a BaseAuditEvent impl object before this audit is persistent
     * @param auditType 
     * @param apData 
     * @param workItemId
     * @return BaseAuditEvent implementation
     * @throws APException 
     */
    BaseAuditEvent createEvent(String auditType, APDataCollection apData, Id workItemId) throws APException;

}
