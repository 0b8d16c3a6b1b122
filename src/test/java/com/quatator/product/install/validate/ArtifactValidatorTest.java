/*
 * Checks that the validator made for an artifact accepts a view file that fits its schema and
 * rejects one that does not. One product of type auto is read from a small database. A valid and
 * an invalid view file go under its views folder, and each validation builds a fresh view artifact
 * for one of them.
 */
package com.quatator.product.install.validate;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.product.Artifact;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtifactValidatorTest {

    @TempDir
    static Path dir;

    private static Product product;

    @BeforeAll
    static void open() throws Exception {
        ProductDefinitionsManager.loadSchemaDefinitions();
        // This product element has no shared attribute, unlike the ones in the other product
        // tests.
        Files.write(dir.resolve("productDatabase.xml"),
            "<productDatabase><product id=\"p1\" type=\"auto\" version=\"1.0\" path=\"auto\"/></productDatabase>"
                .getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("auto/views"));
        // The root element is views, with one named view.
        Files.write(dir.resolve("auto/views/good.xml"), "<views><view name=\"a\"/></views>".getBytes(StandardCharsets.UTF_8));
        // The file parses as XML but has the wrong root element for a view.
        Files.write(dir.resolve("auto/views/bad.xml"), "<menuDefinition/>".getBytes(StandardCharsets.UTF_8));
        // Schemas are loaded before this manager parses the database.
        product = new ProductDefinitionsManager(null, dir.toString(), "productDatabase.xml").getProductByType("auto");
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * The artifact is created from the product but never added to it; only its type and resource
     * id matter to the factory.
     */
    private static ArtifactValidator validator(final String resourceId) throws ResourceException {
        final Artifact artifact = product.createArtifact();
        artifact.setResource(ResourceType.VIEW, resourceId);
        return ArtifactValidatorFactory.get().create(artifact);
    }

    @Test
    void validatesArtifactAgainstItsSchema() throws Exception {
        validator("good.xml").validate(true);
        // The same validation call on the mismatching file must throw a ResourceException.
        assertThrows(ResourceException.class, () -> validator("bad.xml").validate(true));
    }
}
