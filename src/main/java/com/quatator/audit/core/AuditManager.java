package com.quatator.audit.core;

import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.IAuditEventFactory;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.factory.GenericFactory;
import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AuditManager provides an API to persist and retrieve audit events to
 * agencyPortal DB.
 */
public final class AuditManager {

    private static final String AUDIT_EVENT_FACTORY = "audit.event_factory_classname";
    private static final Logger LOGGER = LoggingManager.getLogger(AuditManager.class.getPackage().getName());
    /**
     * LOGGER must stay declared above this line. Static fields initialise in source order, and
     * setAuditEventFactory logs through LOGGER when creation fails. If creation fails, this field
     * is null for the life of the class.
     */
    private static final IAuditEventFactory EVENTFACTORY = setAuditEventFactory();

    private static IAuditEventFactory setAuditEventFactory() {

        try {
            // The configuration key names the factory class, and the second argument gives the
            // default class name. The result is cast without a check.
            return (IAuditEventFactory) GenericFactory.create(AUDIT_EVENT_FACTORY,
                    "com.quatator.audit.core.events.AuditEventFactory");
        } catch (APException ex) {
            LOGGER.logp(Level.SEVERE, AuditManager.class.getName(), "setAuditEventFactory", ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Returns null when the factory raises APException. A configured class that is not an
     * AuditDBManager fails the cast with a ClassCastException, which is not caught here.
     */
    public static AuditDBManager createAuditDBManager(DatabaseResourceAgent dra) {

        try {
            AuditDBManager dbManager = (AuditDBManager) GenericFactory.create("audit.event_database_manager_classname",
                    "com.quatator.audit.core.AuditDBManager");
            dbManager.setDatabaseResourceAgent(dra);
            return dbManager;
        } catch (APException ex) {
            LOGGER.logp(Level.SEVERE, AuditManager.class.getName(), "createAuditDBManager", ex.getMessage(), ex);
        }

        return null;
    }

    public static IAuditEventFactory getAuditEventFactory() {

        return EVENTFACTORY;
    }

    private AuditDBManager dbManager = null;

    /**
     * Constructs an AuditManager object.
     */
    public AuditManager() {
        this(null);
    }

    /**
     * subclass can use this to get a reference to database agent for derived implementation.
     * @param dra can be null
     */
    public AuditManager(DatabaseResourceAgent dra) {
        // dbManager is null if creation failed. persist, getAuditEvent and isStatusChangedAudited
        // then throw NullPointerException.
        this.dbManager = AuditManager.createAuditDBManager(dra);
    }

    /**
     * Persist the audit event implementation object in database.
     * 
     * @param auditEvent the audit event to be persisted
     * @throws APException
     * 
     */
    public void persist(BaseAuditEvent auditEvent) throws APException {

        // SQLException and IOException are both wrapped in APException, so callers handle one
        // checked type. Runtime exceptions pass through unwrapped.
        try {
            dbManager.persist(auditEvent);

        } catch (SQLException ex) {
            throw new APException(ex);
        } catch (IOException ioex) {
            throw new APException(ioex);
        }

    }

    /**
     * Retrieves the audit event based on an audit core id.
     * 
     * @param auditId the id of audit core
     * @return the baseaudit object
     * @throws SQLException 
     * @throws APException 
     */
    public BaseAuditEvent getAuditEvent(Id auditId) throws SQLException, APException {
        return dbManager.getAuditEvent(auditId);

    }

    /**
     * returns true if the status changed audit record is created for the passed in work item.
     * @param workItemId 
     * @return true if a status changed audit record exists
     * @throws SQLException 
     */
    public boolean isStatusChangedAudited(Id workItemId) throws SQLException {
        return dbManager.isStatusChangedAudited(workItemId);
    }

}
