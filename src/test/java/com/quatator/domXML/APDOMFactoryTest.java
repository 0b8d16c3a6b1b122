/*
 * Sets the schema properties, then calls APDOMFactory.init(), which registers the models named in
 * DATA_SCHEMA_RESOURCES. The properties are a temporary cache directory, a schema cache size of 1
 * and two XSD resources. The tests check that a .bin file is written for each collection name and
 * that meta info is read back per path. They also check that a schema built in code can be
 * registered and used to create a collection.
 */
package com.quatator.domXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.schema.SchemaInfo;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APDOMFactoryTest {

    /**
     * A fresh temporary directory, kept in a static field so the tests can look for the files
     * written during init().
     */
    static Path cache;

    @BeforeAll
    static void configure() throws Exception {
        cache = Files.createTempDirectory("schema_cache");
        AppProperties props = AppProperties.getAppProperties();
        // All settings are made before APDOMFactory.init() is called.
        props.setProperty("schema_cache_directory", cache.toString(), false);
        props.setProperty("schema.cache_max_size", "1", false);
        props.setProperty("defer_LOB_code_db_load", "true", false);
        // Entries are separated by ';', and bracketed qualifiers name each model: the first
        // becomes Doc; the second takes namespace urn:t, root NsDoc and the collection name Ns,
        // which is why the cache file is Ns.bin, not NsDoc.bin.
        props.setProperty("DATA_SCHEMA_RESOURCES",
                "schemas/test/policy.xsd[Element:Doc];schemas/test/policy-ns.xsd[Namespace:urn:t,Element:NsDoc,CollectionName:Ns]", false);
        APDOMFactory.init();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void registersXsdModelsAndReadsThemBackFromTheCache() throws Exception {
        assertTrue(Files.exists(cache.resolve("Doc.bin")));
        assertTrue(Files.exists(cache.resolve("Ns.bin")));
        // The cache holds one schema, so Doc's rules come back from Doc.bin.
        APDOMMetaInfo vehicle = APDOMFactory.getMetaInfo("Doc", "Policy.Vehicle");
        // Vehicle repeats, Policy is required, LOBCd is optional, and a path the schema does not
        // declare returns null.
        assertTrue(vehicle.isRepeating());
        assertTrue(APDOMFactory.getMetaInfo("Doc", "Policy").isRequired());
        assertFalse(APDOMFactory.getMetaInfo("Doc", "Policy.LOBCd").isRequired());
        assertTrue(APDOMFactory.getMetaInfo("Ns", "Policy.Vehicle").isRepeating());
        assertNull(APDOMFactory.getMetaInfo("Doc", "Policy.Bogus"));
    }

    @Test
    void registersDynamicModelFromCode() throws Exception {
        SchemaInfo schema = SchemaInfo.create(true, "dyn");
        // The test later reads Policy.Vehicle back from this model as repeating.
        schema.registerFields(new SchemaInfo.Entry[] {new SchemaInfo.Entry("Policy", false, true),
            new SchemaInfo.Entry("Policy.Vehicle", true), new SchemaInfo.Entry("Policy.Vehicle.Make", false)});
        APDOMFactory.registerDynamicSchema("dyn", schema, true);
        APDataCollection dc = APDOMFactory.createDataCollection("dyn");
        // A collection from this dynamic model has a root named dynamicDataCollection with version
        // 5.0.
        assertEquals("5.0", dc.getRootElement().getAttributeValue("version"));
        assertEquals("dynamicDataCollection", dc.getRootElement().getName());
        // Each -1 adds a new Vehicle occurrence, so the calls return 0 and 1, summing to 1.
        assertEquals(1, dc.addElementText("Policy.Vehicle.Make", new int[] {-1}, "Ford") + dc.addElementText("Policy.Vehicle.Make", new int[] {-1}, "Chevy"));
        // Policy.Other was never registered, yet this model accepts it, unlike the XSD-based Doc
        // model.
        dc.setFieldValue("Policy.Other", "x");
        assertEquals("x", dc.getFieldValue("Policy.Other", null));
        assertTrue(APDOMFactory.getMetaInfo("dyn", "Policy.Vehicle").isRepeating());
    }
}
