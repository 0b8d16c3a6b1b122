package com.quatator.domXML.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.PolicyModel;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transformers registered through the product definitions: found by name, by a link step and by LOB code.
 */
class TransformerResourceProviderTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws Exception {
        PolicyModel.load("system_generated_id_attribute_type", "docuid");
        ProductDefinitionsManager.loadSchemaDefinitions();
        // The files go under auto, the path the product entry below names, so the chains.xml
        // artifact and the std.xsl it refers to are found there.
        final Path transformers = Files.createDirectories(dir.resolve("auto/transformers"));
        try (InputStream xsl = TransformerResourceProviderTest.class.getResourceAsStream("/domXML/transform/std.xsl")) {
            Files.copy(xsl, transformers.resolve("std.xsl"));
        }
        // t1 carries the AUTOP LOB code and the ACORDStandard target format; linked holds only a
        // link step naming t1.
        Files.write(transformers.resolve("chains.xml"), ("<transformers>"
            + "<transformer name=\"t1\" lob=\"AUTOP\" targetFormat=\"ACORDStandard\"><step name=\"std\" xsltResourceId=\"std.xsl\"/></transformer>"
            + "<transformer name=\"linked\"><step name=\"to-t1\" type=\"link\" linkedTo=\"t1\"/></transformer>"
            + "</transformers>").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("productDatabase.xml"), ("<productDatabase><product id=\"p1\" type=\"auto\" version=\"1.0\" path=\"auto\">"
            + "<artifact id=\"a1\" type=\"transformer\" resourceId=\"chains.xml\"/></product></productDatabase>")
            .getBytes(StandardCharsets.UTF_8));
        // The manager reads productDatabase.xml from the temp directory, becomes the singleton,
        // and then sets up its resource providers, from which the test looks up the transformer
        // provider.
        final ProductDefinitionsManager manager = new ProductDefinitionsManager(null, dir.toString(), "productDatabase.xml");
        ProductDefinitionsManager.setSingleton(manager);
        manager.initializeResourceProviders();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void linkStepRunsTheNamedChainAndLobCodeSelectsTheStandardView() throws Exception {
        final TransformerResourceProvider provider = (TransformerResourceProvider) ResourceProvider.getResourceProvider(ResourceType.TRANSFORMER);
        final APDataCollection linked = PolicyModel.create();
        // Running linked runs t1 through the link step, which upper-cases Ford to FORD.
        provider.getByName("linked").transform(linked, TargetFormat.ACORDStandard, null);
        assertEquals("FORD", linked.getFieldValue("Policy.Vehicle.Make", new int[] { 0 }, null));

        // a collection wrapped around a document takes its LOB code from the document's LOBCd
        final APDataCollection byLob = new APDataCollection("Doc", PolicyModel.create().getDocument());
        // No transformer is registered on this collection, so view 4 finds t1 by the AUTOP code
        // and ACORDStandard format given in chains.xml.
        byLob.changeViewType(4);
        assertEquals("CHEVY", byLob.getFieldValue("Policy.Vehicle.Make", new int[] { 1 }, null));
    }
}
