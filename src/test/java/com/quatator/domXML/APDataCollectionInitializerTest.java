/*
 * APDataCollectionInitializer reads "path = value" lines from a Reader and applies them to a data
 * collection through run(). In the sample input, "#" lines are skipped, spaces around "=" are
 * trimmed, a [@id="v1"] predicate sets that attribute on the Vehicle it writes, and "@version"
 * sets a root attribute. A line without a value is refused when the initializer is built. An
 * undeclared path is refused only when run() applies it.
 */
package com.quatator.domXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.domXML.schema.XSDQualifiedFile;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APDataCollectionInitializerTest {

    @BeforeAll
    static void register() throws Exception {
        AppProperties props = AppProperties.getAppProperties();
        props.setProperty("schema_cache_directory", Files.createTempDirectory("schema_cache").toString(), false);
        props.setProperty("defer_LOB_code_db_load", "true", false);
        // The "(asResource)" file is loaded as the Doc model before any test runs.
        APDOMFactory.loadSchemaInformation(new XSDQualifiedFile("(asResource)schemas/test/policy.xsd[Element:Doc]"));
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void setsFieldsAndRootAttributesFromText() throws Exception {
        APDataCollection dc = APDOMFactory.createDataCollection("Doc");
        // The four lines set LOBCd to AUTOP, create Vehicle 0 with Make Ford and id v1, and set
        // the root version to 1.
        new APDataCollectionInitializer(new StringReader("# policy\nPolicy.LOBCd = AUTOP\nPolicy.Vehicle[@id=\"v1\"].Make=Ford\n@version=1\n")).run(dc);
        assertEquals("AUTOP", dc.getFieldValue("Policy.LOBCd", null));
        assertEquals("Ford", dc.getFieldValue("Policy.Vehicle.Make", 0, null));
        assertEquals("v1", dc.getFieldValue("Policy.Vehicle.@id", 0, null));
        assertEquals("1", dc.getRootElement().getAttributeValue("version"));
    }

    @Test
    void rejectsLinesWithoutValueAndUnknownPaths() throws Exception {
        // The missing '=' fails in the constructor, before any collection exists.
        assertThrows(APException.class, () -> new APDataCollectionInitializer(new StringReader("Policy.LOBCd\n")));
        APDataCollectionInitializer unknown = new APDataCollectionInitializer(new StringReader("Policy.Bogus=1\n"));
        // Policy.Bogus parses fine and fails only when run() applies it to a Doc collection.
        assertThrows(APException.class, () -> unknown.run(APDOMFactory.createDataCollection("Doc")));
    }
}
