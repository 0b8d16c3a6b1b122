/*
 * Tests file-based resources: writing, reading and deleting files, loading class-path entries and
 * URLs, class-name and XML resources, and finding resource types by name. Each test gets its own
 * temporary directory, since the field is not static.
 */
package com.quatator.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileResourceTest {

    @TempDir
    Path dir;

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void writesReadsAndDeletesFilesClassPathEntriesAndClasses() throws Exception {
        // The file's parent directory sub does not exist before the write.
        final File target = this.dir.resolve("sub/data.bin").toFile();
        final FileResource file = new FileResource(target.getPath());
        file.write("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(Resource.LoadMethod.FROM_FILE_SYSTEM, file.getLoadMethod());
        // The key is the bare file name, without directories.
        assertEquals("data.bin", file.getKey());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), (byte[]) file.read());
        // A resource just written is not stale.
        assertFalse(file.isStale());
        file.delete();
        assertFalse(target.exists());

        // The "(asResource)" prefix makes the id load through the class path instead of the file
        // system.
        final FileResource entry = new FileResource("(asResource)com/quatator/resource/Resource.class");
        assertEquals(Resource.LoadMethod.AS_RESOURCE, entry.getLoadMethod());
        // Reading returns the bytes of a compiled class from the class path, so it must not be
        // empty.
        assertTrue(((byte[]) entry.read()).length > 0);

        final Resource classResource = ResourceType.SFH.createResource();
        classResource.initialize("java.lang.String");
        // A resource of type SFH returns the class name it was given.
        assertEquals("java.lang.String", classResource.read());

        // A VIEW resource is an XML file resource, so documents can be written and read back.
        final XMLFileResource xml = (XMLFileResource) ResourceType.VIEW.createResource();
        xml.initialize(this.dir.resolve("v/view.xml").toString());
        xml.write(new Document(new Element("view").setAttribute("id", "v1")));
        // The attribute written with the document comes back after reading.
        assertEquals("v1", ((Document) xml.read()).getRootElement().getAttributeValue("id"));
    }

    @Test
    void idsNamingFilesOrUrlsAreTakenForWhatTheyAre() throws Exception {
        final Path file = Files.write(this.dir.resolve("fileA.properties"), "k=v".getBytes(StandardCharsets.UTF_8));

        assertFalse(FileResource.isURL("fileA.properties"));
        assertFalse(FileResource.isURL("httpd.conf"));
        assertTrue(FileResource.isURL("https://example.invalid/a"));
        final FileResource url = new FileResource(file.toUri().toString());
        // A file: URI is loaded by URL, which counts as AS_RESOURCE, not FROM_FILE_SYSTEM.
        assertEquals(Resource.LoadMethod.AS_RESOURCE, url.getLoadMethod());
        assertArrayEquals("k=v".getBytes(StandardCharsets.UTF_8), (byte[]) url.read());
        // A relative path that names no file fails on read with a ResourceException.
        assertThrows(ResourceException.class, () -> new FileResource("no/such/entry.txt").read());
    }

    @Test
    void resourceTypesAreFoundByName() {
        assertEquals(ResourceType.PDF, ResourceType.getInstance("pdf"));
        // Lists split on ';' and ignore the space after it.
        assertEquals(new HashSet<>(Arrays.asList(ResourceType.PDF, ResourceType.VIEW)),
                ResourceType.getResourceTypes("pdf; view"));
        assertTrue(ResourceType.getResourceTypes("all").contains(ResourceType.TDF));
        // An unknown name in a list gives IllegalArgumentException, while getInstance gives
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> ResourceType.getResourceTypes("pdf;nothing"));
        assertThrows(IllegalStateException.class, () -> ResourceType.getInstance("nothing"));
    }
}
