/*
 * Covers the main uses of APDataCollection over two registered XSD models, Doc and the namespaced
 * NsDoc. Paths use dots, and int arrays pick occurrences at repeating levels, with -1 appending a
 * new one. Predicates, ${...} substitution, traversal, XPath selection, serialization, change
 * tracking and validation are each tested. Most tests start from wrap(), a small document with one
 * LOBCd and two Vehicles, so expected values can be traced by hand.
 */
package com.quatator.domXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.schema.XSDQualifiedFile;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;
import com.quatator.xpath.XPathExpression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APDataCollectionTest {

    @BeforeAll
    static void register() throws Exception {
        AppProperties props = AppProperties.getAppProperties();
        props.setProperty("schema_cache_directory", Files.createTempDirectory("schema_cache").toString(), false);
        props.setProperty("defer_LOB_code_db_load", "true", false);
        APDOMFactory.loadSchemaInformation(new XSDQualifiedFile("(asResource)schemas/test/policy.xsd[Element:Doc]"));
        APDOMFactory.loadSchemaInformation(new XSDQualifiedFile("(asResource)schemas/test/policy-ns.xsd[Namespace:urn:t,Element:NsDoc]"));
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static APDataCollection wrap() throws Exception {
        // LOBCd is AUTOP and the two Vehicles have Makes A and B at indices 0 and 1; wrapping an
        // existing document this way skips createDataCollection.
        return new APDataCollection("Doc", new SAXBuilder().build(new StringReader(
                "<Doc><Policy><LOBCd>AUTOP</LOBCd><Vehicle><Make>A</Make></Vehicle><Vehicle><Make>B</Make></Vehicle></Policy></Doc>")));
    }

    @Test
    void createsMinimalCollectionAndRejectsUnknownPaths() throws Exception {
        APDataCollection dc = APDOMFactory.createDataCollection("Doc");
        // A new Doc holds only the root and an empty Policy; trimming and dropping '\r' makes the
        // comparison ignore line-ending style.
        assertEquals("<Doc>\n<Policy />\n</Doc>", dc.getXMLDocument().trim().replace("\r", ""));
        // An undeclared path is refused with a message containing "e100", and an unregistered
        // collection name is also refused.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> dc.setFieldValue("Policy.Bogus", "x"));
        assertTrue(e.getMessage().contains("e100"));
        assertThrows(IllegalArgumentException.class, () -> APDOMFactory.createDataCollection("NoSuch"));
    }

    @Test
    void minusOneAddsNewOccurrences() {
        APDataCollection dc = APDOMFactory.createDataCollection("Doc");
        // Each -1 appends a Vehicle and returns its index, 0 then 1.
        assertEquals(0, dc.addElementText("Policy.Vehicle.Make", new int[] {-1}, "Ford"));
        assertEquals(1, dc.addElementText("Policy.Vehicle.Make", new int[] {-1}, "Chevy"));
        dc.setFieldValue("Policy.Vehicle.@id", 1, "v2");
        assertEquals(2, dc.getCount("Policy.Vehicle"));
        assertEquals("v2", dc.getFieldValue("Policy.Vehicle.@id", 1, null));
        // Deleting occurrence 0 shifts Chevy down to index 0, leaving one Vehicle, so index 1 no
        // longer exists.
        assertTrue(dc.deleteElement("Policy.Vehicle", 0));
        assertEquals("Chevy", dc.getFieldValue("Policy.Vehicle.Make", 0, null));
        assertFalse(dc.exists("Policy.Vehicle", 1));
    }

    @Test
    void minusOneWithCompoundPositionPredicateAddsOneOccurrence() throws Exception {
        APDataCollection dc = wrap();
        String make = "Policy.Vehicle[@id=\"x\" && position()=@id].Make";
        // Each -1 call adds exactly one Vehicle, so two calls take the count from 2 to 4; the
        // returned indices 0 and 1 count only Vehicles matching the predicate, as the traversal
        // below confirms.
        assertEquals(0, dc.addElementText(make, new int[] {-1}, "C"));
        assertEquals(1, dc.addElementText(make, new int[] {-1}, "D"));
        assertEquals(4, dc.getCount("Policy.Vehicle"));
        assertEquals("D", dc.getFieldValue(make, new int[] {1}, null));
        List<String> ids = new ArrayList<>();
        for (int[] id : dc.createIndexTraversalBasis("Policy.Vehicle[@id=\"x\" && position()=@id]")) {
            ids.add(Arrays.toString(id));
        }
        assertEquals("[[0], [1]]", ids.toString());
    }

    @Test
    void onlyRepeatingLevelsTakeIds() throws Exception {
        APDataCollection dc = wrap();
        assertEquals("B", dc.getFieldValue("Policy.Vehicle.Make", 1, null));
        // LOBCd does not repeat, so the id 1 is ignored: the single LOBCd is overwritten and the
        // count stays 1.
        dc.setFieldValue("Policy.LOBCd", new int[] {1}, "HOME");
        assertEquals(1, dc.getCount("Policy.LOBCd"));
        assertEquals("HOME", dc.getFieldValue("Policy.LOBCd", null));
    }

    @Test
    void namespacedModelKeepsAttributes() throws Exception {
        APDataCollection dc = APDOMFactory.createDataCollection("NsDoc");
        dc.addElementText("Policy.Vehicle.Make", new int[] {-1}, "Ford");
        // Attributes work the same under the namespaced model, and the root carries the urn:t
        // namespace from its qualifier.
        dc.setFieldValue("Policy.Vehicle.@id", 0, "v1");
        assertEquals("v1", dc.getFieldValue("Policy.Vehicle.@id", 0, null));
        assertTrue(dc.exists("Policy.Vehicle.@id", 0));
        assertEquals("urn:t", dc.getRootNamespace().getURI());
    }

    @Test
    void wrapsDocumentWithoutMakingItDirty() throws Exception {
        APDataCollection dc = wrap();
        // Wrapping a parsed document does not count as a change; the first setFieldValue does.
        assertFalse(dc.isDirty());
        // The LOB code comes from Policy.LOBCd, here AUTOP.
        assertEquals("AUTOP", dc.getLobCode().getCode());
        dc.setFieldValue("Policy.Vehicle.Make", 0, "Z");
        assertTrue(dc.isDirty());
    }

    @Test
    void substitutesPathVariables() throws Exception {
        APDataCollection dc = wrap();
        dc.setFieldValue("Policy.Vehicle.@id", 1, "v2");
        // ${Policy.Vehicle.Make} is resolved with the same id {1}, giving "B", so the predicate
        // selects the second Vehicle, whose id is v2.
        assertEquals("v2", dc.getFieldValue("Policy.Vehicle[Make=\"${Policy.Vehicle.Make}\"].@id", new int[] {1}, null));
    }

    @Test
    void setsAndDeletesAttributesThroughSubstitutedPaths() throws Exception {
        APDataCollection dc = wrap();
        // The substituted predicate finds the existing Vehicle B, so setting the attribute adds no
        // occurrence and the count stays 2.
        dc.setFieldValue("Policy.Vehicle[Make=\"${Policy.Vehicle.Make}\"].@id", new int[] {1}, "v2");
        assertEquals("v2", dc.getFieldValue("Policy.Vehicle.@id", 1, null));
        assertEquals(2, dc.getCount("Policy.Vehicle"));
        // After the id attribute is deleted, reading it returns the supplied default, null.
        assertTrue(dc.deleteAttribute("Policy.Vehicle[Make=\"${Policy.Vehicle.Make}\"]", new int[] {1}, "id"));
        assertEquals(null, dc.getFieldValue("Policy.Vehicle.@id", 1, null));
    }

    @Test
    void keepsTermsAfterABarePosition() throws Exception {
        // The result is B, not the first Vehicle's A, so the Make term after the bare 0 still
        // filters the Vehicles.
        assertEquals("B", wrap().getFieldValue("Policy.Vehicle[0 && Make=\"B\"].Make", (int[]) null, null));
    }

    @Test
    void iteratesRepeatingAggregates() throws Exception {
        APDataCollection dc = wrap();
        List<String> ids = new ArrayList<>();
        for (int[] id : dc.createIndexTraversalBasis("Policy.Vehicle")) {
            ids.add(Arrays.toString(id));
        }
        assertEquals("[[0], [1]]", ids.toString());
        List<String> makes = new ArrayList<>();
        for (Aggregate aggregate : dc.createAggregateTraversalBasis("Policy.Vehicle")) {
            makes.add(aggregate.getElement().getChildText("Make"));
        }
        assertEquals("[A, B]", makes.toString());
        // Policy does not repeat, so its index traversal yields no ids.
        assertFalse(dc.createIndexTraversalBasis("Policy").iterator().hasNext());
        Aggregate second = Aggregate.get(dc, "Policy.Vehicle", new int[] {1});
        // An Aggregate fetched with id {1} computes the same id back.
        assertEquals("[1]", Arrays.toString(second.computeIndex(dc).getIdArray()));
    }

    @Test
    void selectsWithW3CXPath() throws Exception {
        APDataCollection dc = wrap();
        // A plain string is treated as slash XPath, while ElementPathExpression takes the dot form
        // with && and position() counted from 0.
        assertEquals(2, dc.selectNodes("Policy/Vehicle").size());
        assertEquals("B", dc.selectSingleNode(new ElementPathExpression("Policy.Vehicle[Make='B']")).getElement().getChildText("Make"));
        assertEquals(1, dc.selectNodes(new ElementPathExpression("Policy.Vehicle[Make='A' && position()=0]")).size());
        // The text() step returns the two Make text nodes.
        assertEquals(2, dc.select(XPathExpression.get("Policy/Vehicle/Make/text()")).size());
    }

    @Test
    void serialisesDocumentAndFragments() throws Exception {
        APDataCollection dc = APDOMFactory.createDataCollection("Doc");
        dc.setExpandEmptyElements(true);
        // With empty elements expanded, Policy is written as an open and close tag pair.
        assertTrue(dc.getXMLDocument().contains("<Policy></Policy>"));
        dc.setPrettyFormat(false, true);
        // After setPrettyFormat(false, true) the output indents with a tab and writes Policy
        // self-closed.
        assertTrue(dc.getXMLDocument().contains("\t<Policy />"));
        // The fragment for Vehicle {1} starts at the Vehicle element itself.
        assertTrue(wrap().getXMLFragment("Policy.Vehicle", new int[] {1}).startsWith("<Vehicle>"));
    }

    @Test
    void tracksChangesAgainstTheOriginal() throws Exception {
        APDataCollection dc = wrap();
        // A clone is stored as the original, so later edits do not change it.
        dc.setOriginalDocument(dc.getDocument().clone());
        dc.setFieldValue("Policy.LOBCd", "HOME");
        assertTrue(dc.isDirty());
        // Rollback brings back AUTOP from the original.
        dc.rollback();
        assertEquals("AUTOP", dc.getFieldValue("Policy.LOBCd", null));
        dc.setFieldValue("Policy.LOBCd", "HOME");
        dc.commit();
        assertFalse(dc.isDirty());
        // After commit the collection is clean, yet the read with view 2 still returns AUTOP.
        assertEquals("AUTOP", dc.getFieldValue("Policy.LOBCd", (String) null, 2));
        // changeViewType(3) switches the view, which getViewType then reports.
        dc.changeViewType(3);
        assertNotNull(dc.getRootElement());
        assertEquals(3, dc.getViewType());
    }

    @Test
    void serialisedCopyKeepsCollectionName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Java serialization round trip; the copy still resolves paths, so it keeps its Doc
            // collection name.
            out.writeObject(wrap());
        }
        APDataCollection copy = (APDataCollection) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("B", copy.getFieldValue("Policy.Vehicle.Make", 1, null));
    }

    @Test
    void validatesAgainstTheXsd() throws Exception {
        APDataCollection dc = wrap();
        // wrap()'s document passes validation, and adding an undeclared Bogus child under Policy
        // makes it fail with APDataCollectionValidationException.
        dc.validate();
        dc.getRootElement().getChild("Policy").addContent(new Element("Bogus"));
        assertThrows(APDataCollectionValidationException.class, dc::validate);
    }
}
