/*
 * Exports a product, with its artifact files, from one application directory into a zip archive,
 * then installs that archive into a second, empty application. Both sides keep a product database
 * and files under WEB-INF, with each artifact under product path, then type folder, then resource
 * id. The installed files, the rewritten database and the import report are then checked. A second
 * test builds two products whose paths share a prefix and checks that a library jar is packed only
 * once.
 */
package com.quatator.product.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.product.Product;
import com.quatator.product.ProductConstants;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportTest {

    @TempDir
    static Path dir;

    private static ProductDefinitionsManager source;

    @BeforeAll
    static void open() throws Exception {
        ProductDefinitionsManager.loadSchemaDefinitions();
        // The database and product files live in WEB-INF, while the export and import managers are
        // given its parent directory.
        final Path webInf = Files.createDirectories(dir.resolve("source/WEB-INF"));
        // Artifact a2's resource id includes a subdirectory, which must survive the round trip.
        Files.write(webInf.resolve("productDatabase.xml"), ("<productDatabase><product id=\"p1\" type=\"auto\" version=\"1.0\""
            + " path=\"auto\" shared=\"false\"><artifact id=\"a1\" type=\"pdf\" resourceId=\"a.pdf\"/><artifact id=\"a2\" type=\"pdf\" resourceId=\"sub/b.pdf\"/></product>"
            + "</productDatabase>").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(webInf.resolve("auto/pdf"));
        Files.write(webInf.resolve("auto/pdf/a.pdf"), new byte[] {1, 2, 3});
        Files.createDirectories(webInf.resolve("auto/pdf/sub"));
        Files.write(webInf.resolve("auto/pdf/sub/b.pdf"), new byte[] {4});
        source = new ProductDefinitionsManager(null, webInf.toString(), "productDatabase.xml");
        // The source manager is made the application's before its resource providers are
        // initialized.
        ProductDefinitionsManager.setSingleton(source);
        source.initializeResourceProviders();
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void exportedProductInstallsIntoAnotherApplication() throws Exception {
        final Product product = source.getProductByType("auto");
        // Exports a one-product set and returns the zip file it wrote.
        final File zip = new ExportManager(dir.resolve("source").toFile(), null, source).export(Collections.singleton(product));

        final Path targetWebInf = Files.createDirectories(dir.resolve("target/WEB-INF"));
        // The target application starts with no database file, so the import has to create one.
        final ProductDefinitionsManager target = new ProductDefinitionsManager(targetWebInf.toString(), "productDatabase.xml");
        // The flags are combined with bitwise OR: existing entries may be overwritten and SQL
        // scripts are not run during this import.
        final InstallAuditor auditor = new ImportManager(dir.resolve("target").toFile(), target,
            ProductConstants.OVERWRITE_ALL | ProductConstants.DEFER_EXECUTION_OF_SQL_SCRIPTS_ON_IMPORT).install(new ZipFile(zip));

        // The audit report is also passed as the failure message, so a failed import shows its
        // log.
        assertTrue(auditor.toString().contains("Import operation succeeded"), auditor.toString());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(targetWebInf.resolve("auto/pdf/a.pdf")));
        // The file inside sub/ must land in the same subdirectory on the target.
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(targetWebInf.resolve("auto/pdf/sub/b.pdf")));
        assertEquals("auto", new ProductDefinitionsManager(null, targetWebInf.toString(), "productDatabase.xml")
            .getProductByType("auto").getPath());
        // The raw database text must keep the resource id with its subdirectory.
        assertTrue(new String(Files.readAllBytes(targetWebInf.resolve("productDatabase.xml")), StandardCharsets.UTF_8)
            .contains("resourceId=\"sub/b.pdf\""));
    }

    @Test
    void jarMatchingTwoProductPathsIsExportedOnce() throws Exception {
        // The path "auto" is a prefix of "automobile", so a name test based on prefixes would
        // match lib/automobile.jar for both products.
        final Path webInf = Files.createDirectories(dir.resolve("prefixed/WEB-INF"));
        Files.write(webInf.resolve("productDatabase.xml"), ("<productDatabase>"
            + "<product id=\"p1\" type=\"auto\" version=\"1.0\" path=\"auto\" shared=\"false\"/>"
            + "<product id=\"p2\" type=\"automobile\" version=\"1.0\" path=\"automobile\" shared=\"false\"/>"
            + "</productDatabase>").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(webInf.resolve("lib"));
        Files.write(webInf.resolve("lib/automobile.jar"), new byte[] {5});
        final ProductDefinitionsManager prefixed = new ProductDefinitionsManager(null, webInf.toString(), "productDatabase.xml");

        final File zip = new ExportManager(dir.resolve("prefixed").toFile(), null, prefixed).export(
            new HashSet<>(Arrays.asList(prefixed.getProductByType("auto"), prefixed.getProductByType("automobile"))));

        try (ZipFile zipFile = new ZipFile(zip)) {
            // Counts archive entries ending in automobile.jar; selecting the jar once per matching
            // product would give 2.
            assertEquals(1, Collections.list(zipFile.entries()).stream()
                .filter(entry -> entry.getName().endsWith("automobile.jar")).count());
        }
    }
}
