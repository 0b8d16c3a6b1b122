/*
 * Tests helpers that work on an ACORD-style dynamic document. PolicyType and LOBCode derive the
 * policy kind and the line-of-business code from the data or from a code string.
 * AdditionalInterestAggregateGroupingHelper moves AdditionalInterest aggregates between the
 * vehicle level and the policy level and back. The debug outputter writes a collection's views to
 * files. register builds the "acord" schema and registers it once, before any collection is built
 * from the sample document.
 */
package com.quatator.domXML.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.schema.SchemaInfo;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WidgetsTest {

    /**
     * JUnit gives each test its own empty directory, so output files from different runs never
     * mix.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void register() throws Exception {
        AppProperties props = AppProperties.getAppProperties();
        // Both properties are set before SchemaInfo.create so the schema is set up with them.
        props.setProperty("schema_cache_directory", Files.createTempDirectory("schema_cache").toString(), false);
        props.setProperty("defer_LOB_code_db_load", "true", false);
        SchemaInfo schema = SchemaInfo.create(true, "acord");
        // The registered paths cover everything the sample and the grouping helper touch.
        // AdditionalInterest appears under both PersPolicy and PersVeh because grouping moves it
        // between the two.
        schema.registerFields(new SchemaInfo.Entry[] {new SchemaInfo.Entry("PersPolicy", false, true),
            new SchemaInfo.Entry("PersPolicy.LOBCd", false), new SchemaInfo.Entry("PersPolicy.AdditionalInterest", true),
            new SchemaInfo.Entry("PersPolicy.AdditionalInterest.RelatedType", false), new SchemaInfo.Entry("PersVeh", true),
            new SchemaInfo.Entry("PersVeh.AdditionalInterest", true), new SchemaInfo.Entry("PersVeh.AdditionalInterest.RelatedType", false),
            new SchemaInfo.Entry("PersVeh.AdditionalInterest.Name", false)});
        APDOMFactory.registerDynamicSchema("acord", schema, true);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static APDataCollection acord() throws Exception {
        // The sample holds a policy with LOBCd AUTOP and one vehicle, with id "v1", that has one
        // AdditionalInterest named "Bank".
        return new APDataCollection("acord", new SAXBuilder().build(new StringReader("<dynamicDataCollection><PersPolicy><LOBCd>AUTOP</LOBCd></PersPolicy>"
                + "<PersVeh id=\"v1\"><AdditionalInterest><Name>Bank</Name></AdditionalInterest></PersVeh></dynamicDataCollection>")));
    }

    @Test
    void findsPolicyTypeAndLobCodes() throws Exception {
        APDataCollection dc = acord();
        PolicyType type = new PolicyType(dc);
        // The PersPolicy aggregate makes this a personal policy, and its element path is
        // "PersPolicy".
        assertEquals(PolicyType.PERSONAL_POLICY_TYPE, type.getPolicyType());
        assertEquals("PersPolicy", type.getPolicyAggregateElementPath());
        assertEquals("AUTOP", LOBCode.getLOBType(dc).getCode());
        // A lookup by code string works without a document. An unknown code such as "ZZZ" gives
        // POLICY_TYPE_UNKNOWN instead of failing.
        assertEquals(PolicyType.COMMERCIAL_POLICY_TYPE, LOBCode.getLOBType("CGL").getPolicyType());
        assertEquals(PolicyType.POLICY_TYPE_UNKNOWN, LOBCode.getLOBType("ZZZ").getPolicyType());
    }

    @Test
    void groupsAndSlotsAdditionalInterests() throws Exception {
        APDataCollection dc = acord();
        AdditionalInterestAggregateGroupingHelper helper = new AdditionalInterestAggregateGroupingHelper();
        // Grouping moves the vehicle's interest to the policy level. It records the owner's id
        // "v1" as IdRef and its element name "PersVeh" as RelatedType, and leaves the vehicle with
        // none.
        helper.groupAggregates(dc);
        assertEquals("v1", dc.getAttributeText("PersPolicy.AdditionalInterest", 0, "IdRef"));
        assertEquals("PersVeh", dc.getFieldValue("PersPolicy.AdditionalInterest.RelatedType", 0, null));
        assertEquals(0, dc.getCount("PersVeh.AdditionalInterest", 0));
        // Slotting reverses grouping: the interest returns to vehicle 0 at index 0, and none
        // remain at the policy level.
        helper.slotAggregates(dc);
        assertEquals("Bank", dc.getFieldValue("PersVeh.AdditionalInterest.Name", new int[] {0, 0}, null));
        assertEquals(0, dc.getCount("PersPolicy.AdditionalInterest"));
    }

    @Test
    void writesEveryView() throws Exception {
        APDataCollection dc = acord();
        // The id is part of each file name, so the first file is
        // "apdata_7_VIEW_CURRENT_DOCUMENT_t.xml", with the suffix "t" last.
        dc.setId(7);
        List<File> files = new APDataCollectionDebugOutputter(dc, dir.toFile(), "t").writeAllViews();
        assertEquals("apdata_7_VIEW_CURRENT_DOCUMENT_t.xml", files.get(0).getName());
        assertTrue(new String(Files.readAllBytes(files.get(0).toPath()), "UTF-8").contains("<LOBCd>AUTOP</LOBCd>"));
    }
}
