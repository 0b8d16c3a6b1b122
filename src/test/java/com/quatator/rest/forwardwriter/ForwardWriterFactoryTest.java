/*
 * Drives a streaming writer from the factory through one fixed sequence of calls and compares the
 * JSON and XML it produces, covering attributes, an embedded object and escaping of text.
 */
package com.quatator.rest.forwardwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.rest.AtomLink;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class ForwardWriterFactoryTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Attributes are written between startAttributeSequence and endAttributeSequence, straight
     * after the entity opens and before any child field. The text is read from getWriter only
     * after close.
     */
    private static String write(final MediaType type, final Object object) throws Exception {
        final IForwardWriter writer = ForwardWriterFactory.get().create(type);
        writer.writeStartEntity("item");
        writer.startAttributeSequence();
        writer.writeNumberField("id", 7);
        writer.endAttributeSequence();
        writer.writeObjectField("data", object);
        writer.writeStringField("note", "a<b");
        writer.writeEndObject();
        writer.close();
        return writer.getWriter().toString();
    }

    @Test
    void streamsJsonWithAnEmbeddedJsonObject() throws Exception {
        // In JSON the attribute becomes an ordinary field, and the JSONObject is embedded as an
        // object rather than a string. The < in the note stays unescaped.
        assertEquals("{\"item\":{\"id\":7,\"data\":{\"k\":1},\"note\":\"a<b\"}}",
            write(MediaType.APPLICATION_JSON_TYPE, new JSONObject("{\"k\":1}")));
    }

    @Test
    void streamsXmlWithAttributesAndMarshalledObjects() throws Exception {
        final String xml = write(MediaType.APPLICATION_XML_TYPE, new AtomLink("self", "/x"));
        // In XML the id lands as an attribute and the AtomLink is marshalled to its own element.
        // The note's < is escaped as &lt;.
        assertTrue(xml.contains("<item id=\"7\" >") && xml.contains("<atomLink href=\"/x\" rel=\"self\">")
            && xml.contains("<note>a&lt;b</note>"), xml);
    }
}
