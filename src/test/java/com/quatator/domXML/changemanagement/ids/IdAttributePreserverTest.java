/*
 * Checks how ids survive edits: an aggregate deleted and written again takes back its id from the
 * original snapshot, new repeating aggregates get the next id in sequence, duplicate ids are
 * detected, and fields copied between two collections carry the source ids along. Each collection
 * is wrapped with automatic id maintenance on, and the model uses the docuid id attribute type.
 */
package com.quatator.domXML.changemanagement.ids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.PolicyModel;
import com.quatator.domXML.changemanagement.IdMapBuilder;
import com.quatator.domXML.changemanagement.ids.comprehensive.ComprehensiveIdAttributePreserver;
import com.quatator.key.MultiPartKey;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdAttributePreserverTest {

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load("system_generated_id_attribute_type", "docuid");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static APDataCollection wrap(final String xml) throws Exception {
        final APDataCollection dc = new APDataCollection("Doc", new SAXBuilder().build(new StringReader(xml)));
        dc.setAutoMaintainIDAttributes(true);
        return dc;
    }

    /** Job: a non-repeating aggregate built again in the update keeps its original id. */
    @Test
    void updateKeepsOriginalIdOfRecreatedElement() throws Exception {
        final APDataCollection dc = wrap("<Doc><Policy><Insured id='i1'><Addr id='a1'><Zip>1</Zip></Addr></Insured>"
                + "<Vehicle id='N7'><Make>Ford</Make></Vehicle></Policy></Doc>");
        // The snapshot is taken before the delete, so a1 stays in the original id map, and writing
        // Zip after deleting Addr brings Addr back with id a1 rather than a new one.
        dc.setOriginalDocument(dc.getDocument().clone());
        dc.deleteElement("Policy.Insured.Addr");
        dc.setFieldValue("Policy.Insured.Addr.Zip", "2");
        assertEquals("a1", dc.getFieldValue("Policy.Insured.Addr.@id", null));
        // The appended vehicle gets N8, the existing id N7 with its number raised by one.
        dc.addElementText("Policy.Vehicle.Make", new int[] { -1 }, "Kia");
        assertEquals("N8", dc.getFieldValue("Policy.Vehicle.@id", new int[] { 1 }, null));
        assertFalse(new IdMapBuilder(dc).hasElementPathsWithDuplicateIds());
        assertTrue(dc.getOriginalIdMap().containsKey("a1"));
    }

    @Test
    void idMapBuilderFindsDuplicateIds() throws Exception {
        // Two vehicles share id X, so duplicates are reported, and the map holds two keys, X and
        // d, the shared id counting once.
        final IdMapBuilder builder = new IdMapBuilder(wrap("<Doc><Policy><Vehicle id='X'/><Vehicle id='X'/><Driver id='d'/></Policy></Doc>"));
        assertTrue(builder.hasElementPathsWithDuplicateIds());
        assertEquals(2, builder.getIdMap().size());
    }

    /** Job: copying fields from one collection to another carries the source ids. */
    @Test
    void fieldCopyCarriesSourceIds() throws Exception {
        final APDataCollection source = wrap("<Doc><Policy><Vehicle id='v1'><Make>Ford</Make></Vehicle>"
                + "<Vehicle id='v2'><Make>Kia</Make></Vehicle></Policy></Doc>");
        final APDataCollection target = wrap("<Doc><Policy/></Doc>");
        // The preserver is created before the copy loop and given a context key; each value read
        // from the source and written at the same index in the target creates a target vehicle
        // that takes the source vehicle's id.
        final ComprehensiveIdAttributePreserver preserver = new ComprehensiveIdAttributePreserver(source, target);
        preserver.setContext(() -> MultiPartKey.create("copy"));
        for (int i = 0; i < 2; i++) {
            target.setFieldValue("Policy.Vehicle.Make", new int[] { i }, source.getFieldValue("Policy.Vehicle.Make", new int[] { i }, null));
        }
        assertEquals("v1", target.getFieldValue("Policy.Vehicle.@id", new int[] { 0 }, null));
        assertEquals("v2", target.getFieldValue("Policy.Vehicle.@id", new int[] { 1 }, null));
        assertTrue(preserver.getExactMatches() > 0);
    }
}
