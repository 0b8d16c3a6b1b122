/*
 * Builds small documents with XMLWriter and parses its output with XMLUtilities. The first test
 * also converts through a W3C DOM and back with XMLConverter.
 */
package com.quatator.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.XMLUtilities;

import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class XMLWriterTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void writesXmlThatParsesAndConvertsBothWays() throws Exception {
        final XMLWriter writer = new XMLWriter();
        // The start tag stays open until content follows, so addAttribute can still add to it.
        writer.startElementWithAttributesPending("root");
        writer.addAttribute("id", 7);
        writer.addElement("n", "a<b");
        writer.endElement();
        final String xml = writer.getXML();
        // The output is matched as text, including the space before > and the escaped <. The xml
        // string serves as the failure message.
        assertTrue(xml.contains("<root id=\"7\" >") && xml.contains("<n>a&lt;b</n>"), xml);

        // The output is trimmed of surrounding whitespace before parsing.
        final Document document = XMLUtilities.createDocumentFromByteArray(xml.trim().getBytes(StandardCharsets.UTF_8));
        // The round trip through the W3C form must keep the attribute and the unescaped text.
        final Document back = XMLConverter.asJDOMDocument(XMLConverter.asW3CDocument(document));
        assertEquals("7", back.getRootElement().getAttributeValue("id"));
        assertEquals("a<b", back.getRootElement().getChildText("n"));
    }

    @Test
    void contentAfterAPendingStartTagGoesInsideTheElement() throws Exception {
        final XMLWriter writer = new XMLWriter();
        writer.startElementWithAttributesPending("root");
        writer.addAttribute("id", 7);
        // With true the text is escaped, which is why the parse succeeds and yields a<b as the
        // root's text.
        writer.addContent("a<b", true);
        writer.endElement();

        final Document document = XMLUtilities.createDocumentFromByteArray(writer.getXML().trim().getBytes(StandardCharsets.UTF_8));
        assertEquals("7", document.getRootElement().getAttributeValue("id"));
        assertEquals("a<b", document.getRootElement().getTextTrim());
    }
}
