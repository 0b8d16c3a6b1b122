/*
 * Persists five audit events of different types for one random work item before any test runs,
 * then reads them back through AuditDBManager and AuditManager. EVENTS keeps the events in the
 * order they were persisted, and id(index) gives their ids, so the checks rely on that order. The
 * tests count rows in the core, XML and per-type tables. They then check lookup by work item and
 * by id, the previous data of an event, and that an unknown event type is refused.
 */
package com.quatator.audit.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.audit.AuditTestDatabase;
import com.quatator.audit.core.events.AuditMiscEvent;
import com.quatator.audit.core.events.AuditRuleEvent;
import com.quatator.audit.core.events.AuditStatusEvent;
import com.quatator.audit.core.events.AuditWorkItemEvent;
import com.quatator.audit.core.events.BaseAuditEvent;
import com.quatator.audit.core.events.RuleEventData;
import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.id.Id;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditManagerTest {

    /** A work item of its own for each run, so that reruns find only this run's events. */
    private static final int WORK_ITEM = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);

    /** WORKITEM_ADD, STATUS, DATA_MODIFIED, RULE and LOGIN, persisted in that order. */
    private static final List<BaseAuditEvent> EVENTS = new ArrayList<>();

    /**
     * The events' data collections are named Policy, so an empty Policy document is added to the
     * repository before any event is created.
     */
    @BeforeAll
    static void persistEvents() throws Exception {
        AuditTestDatabase.setUp("timeline_supported", "true", "defer_LOB_code_db_load", "true");
        APDOMFactory.addRepositoryItem("Policy", new Document(new Element("Policy")), false, null);
        final AuditManager manager = new AuditManager();

        manager.persist(event(IAuditConstants.AUDIT_TYPE_WORKITEM_ADD));
        // The cast holds because the factory creates an AuditStatusEvent for the STATUS type,
        // which readsEventsById also relies on.
        final AuditStatusEvent status = (AuditStatusEvent) event(IAuditConstants.AUDIT_TYPE_STATUS);
        status.setOldStatus(1);
        status.setStatus(2);
        status.setLastPageId("page1");
        manager.persist(status);
        final AuditWorkItemEvent workItem = (AuditWorkItemEvent) event(IAuditConstants.AUDIT_TYPE_WORKITEM_UPDATE);
        workItem.setPageId("page2");
        workItem.setDescription("changed");
        manager.persist(workItem);
        // The rules are added r2 first, but readsEventsById expects r1 first, so they are not read
        // back in the order they were added.
        final AuditRuleEvent rule = (AuditRuleEvent) event(IAuditConstants.AUDIT_TYPE_WORKITEM_RULE);
        rule.addRuleEventData(new RuleEventData("r2", "page3", "error", "m2"));
        rule.addRuleEventData(new RuleEventData("r1", "page3", "warning", "m1"));
        manager.persist(rule);
        // The login event has its actor, action, flag and description set on the event itself, not
        // through an AuditLink.
        final AuditMiscEvent login = (AuditMiscEvent) event(IAuditConstants.AUDIT_TYPE_MISC_LOGIN);
        login.setActorValue("u1");
        login.setActorType("userId");
        login.setActorShortName("alice");
        login.setActionCode("login");
        login.setSuccessFlag(0);
        login.setDecription("expired");
        manager.persist(login);
    }

    /**
     * The step child holds the event type, so step() can tell which event stored a given data
     * collection. Each event gets creator alice and group 7, and is appended to EVENTS at
     * creation, so its index is its persist order.
     */
    private static BaseAuditEvent event(final String type) throws Exception {
        final Document data = new Document(new Element("Policy").addContent(new Element("step").setText(type)));
        final BaseAuditEvent event = AuditManager.getAuditEventFactory().createEvent(type, new APDataCollection("Policy", data), new Id(WORK_ITEM));
        event.setCreatedBy("alice");
        event.setGroupId(new Id(7));
        EVENTS.add(event);
        return event;
    }

    /**
     * Used only after persistEvents has run, when each event has the id it was stored under.
     */
    private static long id(final int index) {
        return EVENTS.get(index).getCoreEventId().longValue();
    }

    private static String step(final APDataCollection data) {
        return data.getRootElement().getChildText("step");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void persistsEachEventTypeWithItsData() throws Exception {
        // Each event is expected to give one audit_core row and one audit_xmlstore row, joined
        // through audit_id.
        assertEquals(5, AuditTestDatabase.count("select count(*) from audit_core where work_item_id=?", WORK_ITEM));
        assertEquals(5, AuditTestDatabase.count("select count(*) from audit_xmlstore x, audit_core c where x.audit_id=c.audit_id and work_item_id=?", WORK_ITEM));
        // Each type also writes its own detail table, and the rule event writes one row for each
        // of its two RuleEventData entries.
        assertEquals(1, AuditTestDatabase.count("select count(*) from audit_status where audit_id=?", id(1)));
        assertEquals(1, AuditTestDatabase.count("select count(*) from audit_workitem where audit_id=?", id(2)));
        assertEquals(2, AuditTestDatabase.count("select count(*) from audit_rule where audit_id=?", id(3)));
        assertEquals(1, AuditTestDatabase.count("select count(*) from audit_misc where audit_id=?", id(4)));
    }

    @Test
    void readsEventsOfWorkItemWithStoredData() throws Exception {
        try (Connection connection = AuditTestDatabase.connect()) {
            final AuditDBManager reader = new AuditDBManager(new DatabaseResourceAgent(connection));
            final List<BaseAuditEvent> events = reader.getAuditEvents(new Id(WORK_ITEM));
            // Four of the five events are returned, the first four in persist order, so the misc
            // login event is not among the work item's events.
            assertEquals(4, events.size());
            assertEquals(IAuditConstants.AUDIT_TYPE_WORKITEM_ADD, events.get(0).getAuditType());
            assertEquals(2, ((AuditStatusEvent) events.get(1)).getStatus());
            assertEquals("page2", ((AuditWorkItemEvent) events.get(2)).getPageId());
            assertEquals(id(3), events.get(3).getCoreEventId().longValue());
            // The first event of the work item is the add event at index 0.
            assertEquals(id(0), reader.getFirstAuditEvent(new Id(WORK_ITEM)).getCoreEventId().longValue());
            assertTrue(reader.isStatusChangedAudited(new Id(WORK_ITEM)));
            // The negated id has no events, so no status change is found.
            assertFalse(reader.isStatusChangedAudited(new Id(-WORK_ITEM)));
            assertEquals(IAuditConstants.AUDIT_TYPE_WORKITEM_UPDATE, step(reader.getEventApData(new Id(id(2)))));
            // The data collection stored with the event carries the work item id.
            assertEquals(WORK_ITEM, reader.getEventApData(new Id(id(2))).getId());
            // The data before a work-item change is that of the last event before it, the status change.
            assertEquals(IAuditConstants.AUDIT_TYPE_STATUS, step(reader.getEventPreviousApData(EVENTS.get(2))));
            // The test expects null for the status change even though the add event comes before
            // it.
            assertNull(reader.getEventPreviousApData(EVENTS.get(1)));
        }
    }

    @Test
    void readsEventsById() throws Exception {
        try (Connection connection = AuditTestDatabase.connect()) {
            final AuditDBManager reader = new AuditDBManager(new DatabaseResourceAgent(connection));
            // Lookup by id returns the typed subclass with its base fields restored: creator,
            // group and work item.
            final AuditStatusEvent status = (AuditStatusEvent) reader.getAuditEvent(new Id(id(1)));
            assertEquals("page1", status.getLastPageId());
            assertEquals("alice", status.getCreatedBy());
            assertEquals(new Id(7), status.getGroupId());
            assertEquals(new Id(WORK_ITEM), status.getWorkItemId());
            final List<RuleEventData> rules = ((AuditRuleEvent) reader.getAuditEvent(new Id(id(3)))).getRuleEventData();
            // The first rule read back is r1, although r2 was added first.
            assertEquals("r1 warning m1", rules.get(0).getRuleName() + " " + rules.get(0).getSeverity() + " " + rules.get(0).getMessage());
            assertEquals(2, rules.size());
            final AuditMiscEvent login = (AuditMiscEvent) reader.getAuditEvent(new Id(id(4)));
            // The success flag persisted as 0 reads back as 0, and the description set at persist
            // comes back too.
            assertEquals("u1 alice login expired 0", login.getActorValue() + " " + login.getActorShortName() + " "
                    + login.getActionCode() + " " + login.getDescription() + " " + login.getSuccessFlag());
            // An unknown id gives null rather than an exception.
            assertNull(reader.getAuditEvent(new Id(-1L)));
        }
    }

    @Test
    void managerReadsThroughItsOwnConnection() throws Exception {
        // The manager is built without a resource agent, and it still reads the stored events.
        final AuditManager manager = new AuditManager();
        assertEquals("changed", ((AuditWorkItemEvent) manager.getAuditEvent(new Id(id(2)))).getDescription());
        assertTrue(manager.isStatusChangedAudited(new Id(WORK_ITEM)));
        // createAuditDBManager also accepts a null agent and still finds the previous data.
        assertEquals(IAuditConstants.AUDIT_TYPE_STATUS, step(AuditManager.createAuditDBManager(null).getEventPreviousApData(EVENTS.get(2))));
    }

    @Test
    void unsupportedEventTypeIsRefused() {
        // With null data and null work item id, an unknown type still fails with APException.
        assertThrows(APException.class, () -> AuditManager.getAuditEventFactory().createEvent("NO_SUCH_TYPE", null, null));
    }
}
