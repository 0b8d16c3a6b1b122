/*
 * Builds transformer chains from the transformers.xml resource and runs them on policy
 * collections: a chain of a java and an XSLT step, and one whose java step names an unknown class.
 * The create helper picks the transformer element by its name attribute and hands it to the
 * factory as an aggregator, throwing IllegalArgumentException when no element matches.
 */
package com.quatator.domXML.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.PolicyModel;
import com.quatator.resource.FileResource;
import com.quatator.resource.XMLFileResource;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransformerFactoryTest {

    private static final String DIR = "(asResource)domXML/transform";

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load("system_generated_id_attribute_type", "docuid");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    private static IAPDataCollectionTransformer create(final String name) throws Exception {
        final Document config = (Document) new XMLFileResource(DIR + "/transformers.xml").read();
        for (final Element element : config.getRootElement().getChildren("transformer")) {
            if (name.equals(element.getAttributeValue("name"))) {
                return TransformerFactory.create(element, new FileResource(DIR), TransformerType.aggregator);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Job: a chain of a java step and an XSLT step, also seen as view 4 through registerTransformer. */
    @Test
    void chainTransformsCollectionAndDerivesStandardView() throws Exception {
        final IAPDataCollectionTransformer chain = create("t1");
        final TransformationAggregator aggregator = (TransformationAggregator) chain;
        // the second step has no type attribute and is loaded as XSLT
        assertEquals(TransformerType.XSLT, aggregator.getSteps().get(1).getType());

        final APDataCollection dc = PolicyModel.create();
        // After the chain runs, the root carries std=1, makes are upper-cased so Chevy reads
        // CHEVY, and the second vehicle's id reads N2.
        chain.transform(dc, TargetFormat.ACORDStandard, null);
        assertEquals("1", dc.getRootElement().getAttributeValue("std"));
        assertEquals("CHEVY", dc.getFieldValue("Policy.Vehicle.Make", new int[] { 1 }, null));
        assertEquals("N2", dc.getFieldValue("Policy.Vehicle.@id", new int[] { 1 }, null));

        final APDataCollection other = PolicyModel.create();
        // Registering the chain for ACORDStandard lets view 4 show the transformed document
        // without calling transform; switching back to view 0 shows the unchanged Ford.
        other.registerTransformer(TargetFormat.ACORDStandard, chain);
        other.changeViewType(4);
        assertEquals("FORD", other.getFieldValue("Policy.Vehicle.Make", new int[] { 0 }, null));
        other.changeViewType(0);
        assertEquals("Ford", other.getFieldValue("Policy.Vehicle.Make", new int[] { 0 }, null));
    }

    @Test
    void javaStepWithUnknownClassFails() throws Exception {
        final IAPDataCollectionTransformer bad = create("bad");
        final APDataCollection dc = PolicyModel.create();
        // The failure surfaces as a transformation exception that wraps a non-null cause.
        assertNotNull(assertThrows(APDataCollectionTransformationException.class,
                () -> bad.transform(dc, TargetFormat.ANY, null)).getCause());
    }
}
