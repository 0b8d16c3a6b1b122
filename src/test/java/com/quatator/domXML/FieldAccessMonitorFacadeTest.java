/*
 * Checks that a field access monitor set on a collection is told of each read, update and delete
 * in call order, and keeps getting them through a clone and after an id attribute preserver is
 * built over two collections. The nested Recorder turns every callback into a kind:value string in
 * one list, so each test compares the whole event sequence with one expected string.
 */
package com.quatator.domXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.quatator.domXML.changemanagement.ids.comprehensive.ComprehensiveIdAttributePreserver;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FieldAccessMonitorFacadeTest {

    /** Records each event as kind:value. */
    private static final class Recorder implements IFieldAccessMonitor {
        private final List<String> events = new ArrayList<>();

        @Override
        public void onRead(final APDataCollection dc, final APDataCollection.FieldId fieldId, final Element element, final int[] position,
                final String value, final ElementPathExpression governingElementPath) {
            this.events.add("read:" + value);
        }

        @Override
        public void onUpdate(final APDataCollection dc, final APDataCollection.FieldId fieldId, final Element element, final int[] position,
                final String value, final ElementPathExpression governingElementPath) {
            this.events.add("update:" + value);
        }

        @Override
        public void onDelete(final APDataCollection dc, final APDataCollection.FieldId fieldId, final Element element, final int[] position) {
            // Deletes carry no value, so the element name is recorded instead; deleting a vehicle
            // gives delete:Vehicle.
            this.events.add("delete:" + element.getName());
        }

        @Override
        public boolean managesIdAttributes() {
            return false;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public void setIsActive(final boolean isActive) {
            // always active
        }
    }

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Job: reads, updates and deletes reach the monitor, also through a clone. */
    @Test
    void monitorSeesReadsUpdatesAndDeletesOfCollectionAndClone() {
        // The monitor is set only after create(), so the LOBCd and vehicle writes made inside
        // create() leave no events and the list starts with update:P1.
        final APDataCollection dc = PolicyModel.create();
        final Recorder recorder = new Recorder();
        dc.setFieldAccessMonitor(recorder);
        dc.setFieldValue("Policy.PolicyNumber", "P1");
        dc.getFieldValue("Policy.PolicyNumber", null);
        // The copy must report to the same recorder instance, so the delete done on the copy lands
        // in the same list, after the two events of the original.
        final APDataCollection copy = (APDataCollection) dc.clone();
        copy.deleteElement("Policy.Vehicle", new int[] { 0 });
        assertEquals("[update:P1, read:P1, delete:Vehicle]", recorder.events.toString());
        assertSame(recorder, copy.getFieldAccessMonitor());
    }

    @Test
    void preserverPassesEventsOnToReplacedMonitors() {
        final APDataCollection source = PolicyModel.create();
        final APDataCollection target = PolicyModel.create();
        final Recorder recorder = new Recorder();
        source.setFieldAccessMonitor(recorder);
        target.setFieldAccessMonitor(recorder);
        // The preserver is built after the recorder is set on both collections; reads on the
        // source and updates on the target must still arrive, read:AUTOP coming from the LOBCd
        // value create() set.
        new ComprehensiveIdAttributePreserver(source, target);
        source.getFieldValue("Policy.LOBCd", null);
        target.setFieldValue("Policy.PolicyNumber", "P2");
        assertEquals("[read:AUTOP, update:P2]", recorder.events.toString());
    }
}
