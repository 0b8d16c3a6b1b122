/*
 * Checks XMLUtilities file round trips, character escaping and parsing from bytes. Writing creates
 * missing parent directories, reading a missing file gives null, and malformed input raises
 * APException.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLUtilitiesTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void writesAndReadsADocumentFile(@TempDir final Path dir) {
        final String file = dir.resolve("a/b/doc.xml").toString();
        final Document document = new Document(new Element("root").addContent(new Element("n").setText("x")));
        assertEquals(true, XMLUtilities.writeDocumentToFile(file, document));
        assertEquals("x", XMLUtilities.readDocumentFromFile(file).getRootElement().getChildText("n"));
        assertNull(XMLUtilities.readDocumentFromFile(dir.resolve("missing.xml").toString()));
    }

    @Test
    void translatesSpecialCharactersOnlyWhenPresent() {
        // Five characters are read from offset 0: < and & become entities and the rest are copied.
        assertEquals("a&lt;b&amp;c", new String(XMLUtilities.translateSpecialCharacters("a<b&c".toCharArray(), 0, 5)));
        final char[] plain = "abc".toCharArray();
        // With nothing to replace, the same array instance is returned, not a copy.
        assertSame(plain, XMLUtilities.translateSpecialCharacters(plain, 0, 3));
    }

    @Test
    void doesNotReadExternalEntitiesAndRejectsBadXml(@TempDir final Path dir) throws Exception {
        final Path secret = Files.write(dir.resolve("secret.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        // The document declares an external entity pointing at a local file and uses it as the
        // root's content.
        final String xml = "<!DOCTYPE r [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><r>&e;</r>";
        // The root's text is empty, so the file's content is not pulled in.
        assertEquals("", XMLUtilities.createDocumentFromByteArray(xml.getBytes(StandardCharsets.UTF_8)).getRootElement().getText());
        // An unclosed root element is refused.
        assertThrows(APException.class, () -> XMLUtilities.createDocumentFromByteArray("<r>".getBytes(StandardCharsets.UTF_8)));
    }
}
