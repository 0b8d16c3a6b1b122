/*
 * Tests loading, querying, editing and saving an XML product database. The shared database holds
 * product p1 with one PDF artifact and product p2 with a dependency on p1's type. It is written
 * once to a shared temporary directory, and its manager becomes the application's before resource
 * providers start. Tests that commit changes work on their own database files, except one that
 * saves the shared file unchanged in structure and reads it back. Each check reopens the file with
 * a new manager, so it asserts what was written to disk rather than what is held in memory.
 */
package com.quatator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

class ProductDefinitionsManagerTest {

    /**
     * Static, so all tests share one directory and the database files they write there.
     */
    @TempDir
    static Path dir;

    private static ProductDefinitionsManager manager;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Product p1 (type auto, path auto) has a PDF artifact whose resource id reaches into a
     * subdirectory. Product p2's dependency names only the product type auto and carries no
     * version.
     */
    private static final String DATABASE = "<productDatabase>"
        + "<product id=\"p1\" type=\"auto\" version=\"1.0\" path=\"auto\" shared=\"false\">"
        + "<artifact id=\"a1\" type=\"pdf\" resourceId=\"sub/a.pdf\"/></product>"
        + "<product id=\"p2\" type=\"home\" version=\"1.0\" path=\"home\" shared=\"false\">"
        + "<dependency id=\"d1\" productRefType=\"auto\"/></product>"
        + "</productDatabase>";

    /** Writes the database and a file for its artifact, and makes its manager the application's. */
    @BeforeAll
    static void open() throws Exception {
        // Schema definitions are loaded before any manager parses a database.
        ProductDefinitionsManager.loadSchemaDefinitions();
        Files.write(dir.resolve("productDatabase.xml"), DATABASE.getBytes(StandardCharsets.UTF_8));
        // The artifact file goes under product path, then type folder, then resource id:
        // auto/pdf/sub/a.pdf.
        Files.createDirectories(dir.resolve("auto/pdf/sub"));
        Files.write(dir.resolve("auto/pdf/sub/a.pdf"), new byte[] {1, 2});
        manager = reopen();
        // The manager is made the application's before resource providers are initialized.
        ProductDefinitionsManager.setSingleton(manager);
        manager.initializeResourceProviders();
    }

    private static ProductDefinitionsManager reopen() {
        // Each call builds a new manager over the same file, so data comes from disk and not from
        // memory.
        return new ProductDefinitionsManager(null, dir.toString(), "productDatabase.xml");
    }

    @Test
    void loadsProductDatabaseAndQueriesIt() throws Exception {
        assertEquals("auto", manager.getProductByType("auto").getPath());
        assertEquals(2, manager.getProducts().length);
        // Only p1 has a PDF artifact, so the first one found must belong to it.
        assertEquals("p1", manager.getArtifacts(ResourceType.PDF)[0].getProduct().getId());
        // The dependency stores only the type "auto", and resolving it must yield p1.
        assertEquals("p1", manager.getProductById("p2").getDependencies()[0].getDependentProduct().getId());
    }

    @Test
    void commitKeepsArtifactPathAndVersionlessDependency() throws Exception {
        final Artifact artifact = manager.getProductById("p1").getArtifact("a1");
        // Metadata is loaded before the title changes and the manager commits.
        artifact.getMetaData();
        artifact.setTitle("changed");
        manager.getProductById("p2").getDependency("d1").setTitle("changed");
        // Writes the shared productDatabase.xml that the other tests read. The reopened manager
        // then checks that the subdirectory in the resource id survived the save, and that the
        // dependency without a version still resolves.
        manager.commit();

        final ProductDefinitionsManager reopened = reopen();
        assertEquals("sub/a.pdf", reopened.getProductById("p1").getArtifact("a1").getResourceId());
        assertEquals("p1", reopened.getProductById("p2").getDependency("d1").getDependentProduct().getId());
    }

    @Test
    void dependencyPointedAtAnotherProductIsCommitted() throws Exception {
        // A separate copy with an extra product p3 (type boat), so retargeting leaves the shared
        // database untouched.
        Files.write(dir.resolve("retarget.xml"), DATABASE.replace("</productDatabase>",
            "<product id=\"p3\" type=\"boat\" version=\"1.0\" path=\"boat\" shared=\"false\"/></productDatabase>")
            .getBytes(StandardCharsets.UTF_8));
        final ProductDefinitionsManager editor = new ProductDefinitionsManager(null, dir.toString(), "retarget.xml");
        editor.getProductById("p2").getDependency("d1").setDependentProduct(editor.getProductById("p3"));
        editor.commit();

        // After the commit, the dependency must store the new target's type, "boat", instead of
        // "auto".
        assertEquals("boat", new ProductDefinitionsManager(null, dir.toString(), "retarget.xml")
            .getProductById("p2").getDependency("d1").getProductRefType());
    }

    @Test
    void importFromMergesProductsAndRefusesUnknownOnesWithoutOverwrite() throws Exception {
        // Two-argument manager over merged.xml, a file no other test writes.
        final ProductDefinitionsManager target = new ProductDefinitionsManager(dir.toString(), "merged.xml");
        // With NO_OVERWRITE and false, importing the shared manager's products must fail with a
        // ResourceException.
        assertThrows(ResourceException.class, () -> target.importFrom(manager, ProductConstants.NO_OVERWRITE, false));

        // With OVERWRITE_ALL and true, the import goes through and is written, so a fresh reader
        // finds p2's type "home".
        target.importFrom(manager, ProductConstants.OVERWRITE_ALL, true);
        assertEquals("home", new ProductDefinitionsManager(null, dir.toString(), "merged.xml").getProductByType("home").getPath());
    }

    @Test
    void createdProductWithArtifactAndDependencyIsCommittedThenDeleted() throws Exception {
        final ProductDefinitionsManager editor = new ProductDefinitionsManager(dir.toString(), "edited.xml");
        final Product product = editor.createProduct();
        product.setType("boat");
        product.setPath("boat");
        // The file is placed where an artifact of this product resolves, following the layout used
        // in open().
        Files.createDirectories(dir.resolve("boat/pdf"));
        Files.write(dir.resolve("boat/pdf/b.pdf"), new byte[] {3});
        editor.addProduct(product);
        final Artifact artifact = product.createArtifact();
        artifact.setResource(ResourceType.PDF, "b.pdf");
        artifact.getMetaData();
        product.addArtifact(artifact);
        final Dependency dependency = product.createDependency();
        // The dependency targets a product owned by the shared manager, not by this editor.
        dependency.setDependentProduct(manager.getProductByType("auto"));
        product.addDependency(dependency);
        editor.commit();

        final Product reread = new ProductDefinitionsManager(null, dir.toString(), "edited.xml").getProductByType("boat");
        assertEquals("b.pdf", reread.getArtifacts()[0].getResourceId());
        // Only the target product's type is stored as the reference.
        assertEquals("auto", reread.getDependencies()[0].getProductRefType());

        // Deleting the product and committing again leaves a file with no products, as the re-read
        // shows.
        editor.deleteProduct(product.getId());
        editor.commit();
        assertEquals(0, new ProductDefinitionsManager(null, dir.toString(), "edited.xml").getProducts().length);
    }
}
