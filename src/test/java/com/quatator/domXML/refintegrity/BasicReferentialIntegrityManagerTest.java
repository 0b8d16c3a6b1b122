/*
 * Checks the basic referential integrity manager on a small dynamic schema: dangling VehicleRef
 * attributes are dropped, or the whole drivers carrying them when a per-LOB property asks for it,
 * and empty aggregates are removed when the manager is built with that option. Setup writes the
 * schema cache to a temp directory, names this manager class as the one the factory creates, and
 * turns off empty aggregate removal in the properties.
 */
package com.quatator.domXML.refintegrity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.schema.SchemaInfo;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BasicReferentialIntegrityManagerTest {

    @BeforeAll
    static void register() throws Exception {
        AppProperties props = AppProperties.getAppProperties();
        props.setProperty("schema_cache_directory", Files.createTempDirectory("schema_cache").toString(), false);
        props.setProperty("defer_LOB_code_db_load", "true", false);
        props.setProperty("referential_integrity_manager_class_name", BasicReferentialIntegrityManager.class.getName(), false);
        props.setProperty("remove_empty_aggregates", "false", false);
        // The schema registered as ri holds just Policy, Vehicle, Driver and Driver.Name, enough
        // for the collections built below.
        SchemaInfo schema = SchemaInfo.create(true, "ri");
        schema.registerFields(new SchemaInfo.Entry[] {new SchemaInfo.Entry("Policy", false, true),
            new SchemaInfo.Entry("Policy.Vehicle", true), new SchemaInfo.Entry("Policy.Driver", true),
            new SchemaInfo.Entry("Policy.Driver.Name", false)});
        APDOMFactory.registerDynamicSchema("ri", schema, true);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Position -1 appends, so Ann is driver 0, whose VehicleRef nope matches no id, and Bob is
     * driver 1, whose VehicleRef v1 names the one vehicle.
     */
    private static APDataCollection collection() {
        APDataCollection dc = APDOMFactory.createDataCollection("ri");
        dc.setAttributeText("Policy.Vehicle", new int[] {-1}, "id", "v1");
        dc.setFieldValue("Policy.Driver.Name", new int[] {-1}, "Ann");
        dc.setAttributeText("Policy.Driver", new int[] {0}, "VehicleRef", "nope");
        dc.setFieldValue("Policy.Driver.Name", new int[] {-1}, "Bob");
        dc.setAttributeText("Policy.Driver", new int[] {1}, "VehicleRef", "v1");
        return dc;
    }

    private static ReferentialIntegrityVariables variables(APDataCollection dc) {
        ReferentialIntegrityVariables vars = new ReferentialIntegrityVariables();
        vars.addLOBCode(LOBCode.getLOBType("AUTOP"));
        vars.addAPDataCollection(dc);
        return vars;
    }

    @Test
    void factoryManagerRemovesInvalidIdRefs() throws Exception {
        APDataCollection dc = collection();
        ReferentialIntegrityManagerFactory.create(variables(dc)).apply(dc);
        // Only the dangling reference goes; Bob's valid one stays, and the change marks the
        // collection dirty.
        assertNull(dc.getAttributeText("Policy.Driver", 0, "VehicleRef"));
        assertEquals("v1", dc.getAttributeText("Policy.Driver", 1, "VehicleRef"));
        assertTrue(dc.isDirty());
    }

    @Test
    void removesAggregatesWithInvalidIdRefsWhenConfigured() throws Exception {
        // Set for the AUTOP LOB code that variables() adds, and removed in finally so the other
        // tests see the default.
        AppProperties.getAppProperties().setProperty("AUTOP.remove_aggregates_with_invalid_idrefs", "true", false);
        try {
            APDataCollection dc = collection();
            ReferentialIntegrityManagerFactory.create(variables(dc)).apply(dc);
            // Ann's driver is removed as a whole, so Bob moves to position 0.
            assertEquals(1, dc.getCount("Policy.Driver"));
            assertEquals("Bob", dc.getFieldValue("Policy.Driver.Name", 0, null));
        } finally {
            AppProperties.getAppProperties().removeProperty("AUTOP.remove_aggregates_with_invalid_idrefs");
        }
    }

    @Test
    void constructedManagerRemovesEmptyAggregates() throws Exception {
        APDataCollection dc = collection();
        // Emptying Bob's name leaves driver 1 empty; the manager removes it and also the vehicle,
        // which holds only its id attribute, while Ann's driver, still holding a name, stays.
        dc.setFieldValue("Policy.Driver.Name", 1, "");
        new BasicReferentialIntegrityManager(true, false, false, false).apply(dc);
        assertEquals(1, dc.getCount("Policy.Driver"));
        assertEquals("Ann", dc.getFieldValue("Policy.Driver.Name", 0, null));
        assertEquals(0, dc.getCount("Policy.Vehicle"));
    }
}
