package com.quatator.domXML;

import com.quatator.domXML.schema.XSDQualifiedFile;
import com.quatator.utils.AppProperties;

/**
 * Test helper: registers the test model domXML/policy.xsd under the collection name "Doc".
 */
public final class PolicyModel {

    private PolicyModel() {
    }

    /**
     * Sets the given name=value properties, then loads the model.
     *
     * @param properties name, value, name, value, ...
     * @throws Exception on load failure
     */
    public static void load(final String... properties) throws Exception {
        final AppProperties appProperties = AppProperties.getAppProperties();
        appProperties.setProperty("defer_LOB_code_db_load", "true", false);
        appProperties.setProperty("schema_cache_directory", "target/domXML_schema_cache", false);
        for (int i = 0; i < properties.length; i += 2) {
            appProperties.setProperty(properties[i], properties[i + 1], false);
        }
        APDOMFactory.loadSchemaInformation(new XSDQualifiedFile("(asResource)domXML/policy.xsd[Element:Doc]"));
    }

    /**
     * @return a new collection with LOBCd AUTOP and two vehicles, Ford and Chevy
     */
    public static APDataCollection create() {
        final APDataCollection dc = APDOMFactory.createDataCollection("Doc");
        dc.setFieldValue("Policy.LOBCd", "AUTOP");
        dc.addElementText("Policy.Vehicle.Make", new int[] { -1 }, "Ford");
        dc.addElementText("Policy.Vehicle.Make", new int[] { -1 }, "Chevy");
        return dc;
    }
}
