/*
 * Exercises change tracking between a collection's original snapshot and its current state: the
 * change records the merge manager derives, their grouping per aggregate, resolving positions and
 * paths in another view, and the merged view that still shows deleted content. The shared
 * changed() helper gives one collection with exactly four edits against its snapshot, so the
 * expected records are fixed. One test also loads a second schema for a fleet document.
 */
package com.quatator.domXML.changemanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.domXML.IXMLConstants;
import com.quatator.domXML.PolicyModel;
import com.quatator.domXML.schema.XSDQualifiedFile;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MergeManagerTest {

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load("system_generated_id_attribute_type", "docuid");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * The snapshot is cloned before any edit, so the diff sees four changes: Note n1 from old to
     * new, Vehicle v3 (Fiat) deleted, Driver d1's VehicleRef moved from v1 to v2, and a second
     * Driver appended with name Bob, whose id comes from updateIdAttributes.
     */
    private static APDataCollection changed() throws Exception {
        final APDataCollection dc = new APDataCollection("Doc", new SAXBuilder().build(new StringReader(
                "<Doc><Policy><LOBCd>AUTOP</LOBCd><Note id='n1'>old</Note><Vehicle id='v1'><Make>Ford</Make></Vehicle>"
                        + "<Vehicle id='v2'><Make>Kia</Make></Vehicle><Vehicle id='v3'><Make>Fiat</Make></Vehicle>"
                        + "<Driver id='d1' VehicleRef='v1'><Name>Ann</Name></Driver></Policy></Doc>")));
        dc.setAutoMaintainIDAttributes(true);
        dc.setOriginalDocument(dc.getDocument().clone());
        dc.setFieldValue("Policy.Note", "new");
        dc.deleteElement("Policy.Vehicle", new int[] { 2 });
        dc.setFieldValue("Policy.Driver.@VehicleRef", new int[] { 0 }, "v2");
        dc.addElementText("Policy.Driver.Name", new int[] { -1 }, "Bob");
        dc.updateIdAttributes(null, null);
        return dc;
    }

    /** Job: diff the current view against the original into ModInfo records and the merged view. */
    @Test
    void diffGivesChangeRecordsAndMergedDocument() throws Exception {
        final APDataCollection dc = changed();
        final Map<String, ModInfo> byAction = new TreeMap<>();
        // Keys are action description plus aggregate id in a TreeMap, so the key set prints sorted
        // and the expected string does not depend on the order selectModInfos returns.
        for (final ModInfo modInfo : dc.getMergeManager().selectModInfos()) {
            byAction.put(ModInfo.actionDescriptionFromCode(modInfo.getActionCode()) + ":" + modInfo.getDomainAggregateId(), modInfo);
        }
        // The added driver's id is generated, so it is read back rather than written into the
        // expected key.
        final String added = dc.getFieldValue("Policy.Driver.@id", new int[] { 1 }, null);
        assertEquals("[A:" + added + ", D:v3, M:n1, R:d1]", byAction.keySet().toString());
        assertEquals("old", byAction.get("M:n1").getPreviousValue());
        assertEquals("v1", byAction.get("R:d1").getPreviousRefsAsDelimitedString(","));

        // View 3 holds one ModInfo element per change record (4) and still shows the deleted Fiat
        // at vehicle index 2, while view 0 again shows only the two remaining vehicles.
        dc.changeViewType(3);
        assertEquals(4, dc.getCount("ModInfo"));
        assertEquals("Fiat", dc.getFieldValue("Policy.Vehicle.Make", new int[] { 2 }, null));
        dc.changeViewType(0);
        assertEquals(2, dc.getCount("Policy.Vehicle"));
    }

    /** Job: changes grouped per aggregate, and paths resolved in the original view. */
    @Test
    void groupsChangesPerAggregateAndResolvesPathsInOriginal() throws Exception {
        final APDataCollection dc = changed();
        // Two Driver groups: the first for d1, whose VehicleRef changed, the second for the
        // appended driver; the expected action codes and sequence id are what this fixture
        // produces.
        final ModInfoGroup[] groups = ModInfoGroup.selectModInfoGroups(dc.getMergeManager(), "Policy.Driver");
        assertEquals(2, groups.length);
        assertEquals("d1", groups[0].getIdRef());
        assertEquals(8, groups[0].getAggregateActionCode());
        assertEquals(1, groups[1].getAggregateActionCode());
        assertEquals("00002", groups[1].getSequenceId());

        final ViewTypeResolver resolver = new ViewTypeResolver(dc);
        // Vehicle index 1 is Kia, v2, which also sits at index 1 of the original, so it resolves
        // unchanged; Driver index 1 is the added driver, absent from the original, so it does not
        // resolve.
        final ViewTypeResolver.Result kept = resolver.resolveIdArrayForView(new ElementPathExpression("Policy.Vehicle.Make"), new int[] { 1 }, 2);
        assertTrue(kept.isResolved());
        assertArrayEquals(new int[] { 1 }, kept.getIdArray());
        assertFalse(resolver.resolveIdArrayForView(new ElementPathExpression("Policy.Driver"), new int[] { 1 }, 2).isResolved());
        assertFalse(resolver.resolveElementPathForView(new ElementPathExpression("Policy.Vehicle[@id='v3']"), 0).isResolved());
    }

    @Test
    void deletedAggregatesKeepEveryLevelOfTheirPath() throws Exception {
        APDOMFactory.loadSchemaInformation(new XSDQualifiedFile("(asResource)domXML/fleet.xsd[Element:Fleet]"));
        final SAXBuilder builder = new SAXBuilder();
        // The current document has v1 under d2 and no Use u1, while the snapshot keeps u1 under
        // d1; the one delete record names every level down to u1, including Driver, which has no
        // id, with parent ids taken from the current document.
        final APDataCollection dc = new APDataCollection("Fleet", builder.build(new StringReader(
                "<Fleet><PersDriver id='d1'/><PersDriver id='d2'><Vehicle id='v1'><Driver/></Vehicle></PersDriver></Fleet>")));
        dc.setOriginalDocument(builder.build(new StringReader(
                "<Fleet><PersDriver id='d1'><Vehicle id='v1'><Driver><Use id='u1'/></Driver></Vehicle></PersDriver><PersDriver id='d2'/></Fleet>")));
        final ModInfo[] deleted = dc.getMergeManager().selectModInfos(null, IXMLConstants.DELETE_ACTION);
        assertEquals(1, deleted.length);
        assertEquals("PersDriver[@id=\"d2\"].Vehicle[@id=\"v1\"].Driver.Use[@id=\"u1\"]", deleted[0].getDomainAggregateElementPathExpression().toString());

        // Here the current document lacks the Driver level entirely, yet the merged view still
        // shows one Use under it.
        final APDataCollection withoutContainer = new APDataCollection("Fleet", builder.build(new StringReader(
                "<Fleet><PersDriver id='d1'><Vehicle id='v1'/></PersDriver></Fleet>")));
        withoutContainer.setOriginalDocument(builder.build(new StringReader(
                "<Fleet><PersDriver id='d1'><Vehicle id='v1'><Driver><Use id='u1'/></Driver></Vehicle></PersDriver></Fleet>")));
        withoutContainer.changeViewType(3);
        assertEquals(1, withoutContainer.getCount("PersDriver.Vehicle.Driver.Use"));
    }

    @Test
    void modelWithoutChangeAggregateIsRejected() throws Exception {
        final APDataCollection dc = changed();
        // A change aggregate name unknown to the loaded model makes the constructor throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new MergeManager("NoSuchModInfo", null, dc, 2, 0));
    }
}
