/*
 * Tests the resource repository with small providers that name their own files: property files
 * loaded into application properties and reloaded when stale, versioned XML entities found by key,
 * aggregated XML documents, and file references kept by name. Dynamic repository mode is switched
 * on once before any test, so staleness is checked again on access. Each test writes its files
 * into its own temporary directory.
 */
package com.quatator.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;
import com.quatator.version.VersionNumber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.jdom2.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceRepositoryTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void dynamicMode() {
        // Dynamic mode makes the repository check files for changes, which the reload test relies
        // on.
        AppProperties.getAppProperties().setProperty("resource_repository_mode", "dynamic", false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /** Product definitions are not loaded here, so each provider names its own resources. */
    private static final class HotProperties extends PropertyFileResourceProvider {
        private final Resource[] resources;

        HotProperties(String... paths) {
            this.resources = FileResource.getFileResources(paths, null);
        }

        @Override
        public Resource[] getResources() {
            return this.resources;
        }
    }

    /**
     * Builds new resources on every call, giving f1.xml version 1.0 and f2.xml version 2.0.
     */
    private static final class Forms extends SimpleXMLResourceProvider {
        private final Path dir;

        Forms(Path dir) {
            super(ResourceType.VIEW);
            this.dir = dir;
        }

        @Override
        public Resource[] getResources() {
            final Resource[] resources = XMLFileResource.getXMLFileResources(new String[] { "f1.xml", "f2.xml" },
                    this.dir.toString() + File.separator);
            resources[0].setVersionNumber(new VersionNumber("1.0"));
            resources[1].setVersionNumber(new VersionNumber("2.0"));
            return resources;
        }
    }

    /**
     * Takes full file paths, so no base directory is passed.
     */
    private static final class Lists extends AggregatedXMLResourceProvider {
        private final String[] ids;

        Lists(String... ids) {
            super(ResourceType.OPTION_LIST);
            this.ids = ids;
        }

        @Override
        public Resource[] getResources() {
            return XMLFileResource.getXMLFileResources(this.ids, null);
        }
    }

    private Path write(String name, String content) throws Exception {
        return Files.write(this.dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void propertyFilesLoadAndStaleOnesReloadInDynamicMode() throws Exception {
        // Lines with "+=" add to a property; more.properties adds more values to hot.b and
        // hot.list.
        final Path hot = write("hot.properties", "hot.a=1\nhot.b=p\nhot.list+=x\nhot.list+=y\n");
        final HotProperties provider = new HotProperties(hot.toString(), write("more.properties", "hot.b+=q\nhot.list+=z\n").toString());
        final ResourceRepository repository = ResourceRepository.getRepository();

        // Loads both files in order, so hot.a is 1 right away.
        provider.initialize();
        assertEquals("1", AppProperties.getAppProperties().getStringProperty("hot.a"));
        assertFalse(repository.isStale(provider));

        write("hot.properties", "hot.a=2\nhot.b=p\nhot.list+=x\nhot.list+=y\n");
        // Moves the modification time 2000 ms ahead, so the rewrite is seen as a change even if it
        // lands on the same timestamp as the first write.
        assertTrue(hot.toFile().setLastModified(hot.toFile().lastModified() + 2000));
        assertTrue(repository.isStale(provider));
        // Fetching a stale provider reloads it.
        repository.get(provider);
        assertEquals("2", AppProperties.getAppProperties().getStringProperty("hot.a"));
        // Values are joined with ';' in file order: x and y from hot.properties, then z. The
        // reload rebuilt the list rather than adding to the old one, which would have given
        // x;y;z;x;y;z.
        assertEquals("x;y;z", AppProperties.getAppProperties().getStringProperty("hot.list"));
        // p from the first file, q added by the second.
        assertEquals("p;q", AppProperties.getAppProperties().getStringProperty("hot.b"));
        assertFalse(repository.isStale(provider));

        // Initializing the same provider again is refused.
        final ResourceException duplicate = assertThrows(ResourceException.class, provider::initialize);
        assertTrue(duplicate.getMessage().contains("Duplicate resource provider"));
    }

    @Test
    void xmlEntitiesAreFoundByKeyNewestVersionFirst() throws Exception {
        write("f1.xml", "<form id=\"quote\"><v>one</v></form>");
        // Both files define the entity "quote", in different versions.
        write("f2.xml", "<form id=\"quote\"><v>two</v></form>");
        final Forms forms = new Forms(this.dir);
        forms.initialize();

        // Without a version part, the key returns the newest version, 2.0.
        assertEquals("two", forms.getXMLResource(new ResourceEntityKey("quote", ".")).getRootElement().getChildText("v"));
        final ResourceEntityKey first = new ResourceEntityKey("quote", ".");
        // Adding version 1.0 to the key selects the older document.
        first.addPart(new VersionNumber("1.0"));
        assertEquals("one", forms.getXMLResource(first).getRootElement().getChildText("v"));
    }

    @Test
    void aggregatedDocumentsJoinChildrenAndRejectRepeatedIds() throws Exception {
        final String a = write("a.xml", "<lists><list id=\"x\"/></lists>").toString();
        final String b = write("b.xml", "<lists><list id=\"y\"/></lists>").toString();
        // c.xml repeats list id "x" from a.xml.
        final String c = write("c.xml", "<lists><list id=\"x\"/></lists>").toString();

        final Lists lists = new Lists(a, b);
        lists.initialize();
        final Document joined = lists.getAggregatedXMLResource();
        // The aggregated document holds the list children of both files: x and y.
        assertEquals(2, joined.getRootElement().getChildren("list").size());
        // Loading a and c together throws, because the id x appears twice.
        assertThrows(IllegalStateException.class, () -> new Lists(a, c).load(new Lists(a, c).getResources()));
    }

    @Test
    void fileReferencesAreKeptByFileName() throws Exception {
        final Path pdf = write("form.pdf", "%PDF");
        final FileReferenceResourceProvider provider = new FileReferenceResourceProvider(ResourceType.PDF_FORM) {
            @Override
            public Resource[] getResources() {
                return FileResource.getFileResources(new String[] { pdf.toString() }, null);
            }
        };
        provider.initialize();
        final Map<?, ?> byKey = provider.getCompiledResourceEntities();
        // The entry's key is the file name with a null second part, and its resource id is the
        // full path.
        assertEquals(pdf.toString(), ((Resource) byKey.get(new ResourceEntityKey("form.pdf", null))).getResourceId());

        final FileResource later = new FileResource(write("later.pdf", "%PDF").toString());
        // The map fetched earlier now holds the registered resource too, so it is the provider's
        // live map and not a copy.
        provider.register(later);
        assertSame(later, byKey.get(new ResourceEntityKey("later.pdf", null)));
    }
}
