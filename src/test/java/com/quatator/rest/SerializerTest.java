/*
 * Checks that the serializer chosen by media type turns beans into text and back. An AtomLink
 * round-trips through JSON and XML, and a link without parameters round-trips through JSON. A
 * response envelope carrying a link survives XML, and a media type with no serializer is refused.
 * The shared shutdown officer is released once after all tests.
 */
package com.quatator.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import java.util.Arrays;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SerializerTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void roundTripsABeanAsJsonAndXml() throws Exception {
        final AtomLink link = new AtomLink("next", "/items", Arrays.asList("page"));
        // The same link goes through both serializers in turn, so each must give back an object
        // equal to the original, not merely parse its own output.
        for (MediaType type : new MediaType[] {MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_XML_TYPE}) {
            final Serializer serializer = Serializer.get(type);
            assertEquals(link, serializer.deserialize(serializer.serialize(link), AtomLink.class));
        }
    }

    @Test
    void roundTripsALinkWithoutParametersAsJson() throws Exception {
        // A null parameter list must still compare equal after the trip through JSON.
        final AtomLink link = new AtomLink("self", "/x", null);
        final Serializer serializer = Serializer.get(MediaType.APPLICATION_JSON_TYPE);
        assertEquals(link, serializer.deserialize(serializer.serialize(link), AtomLink.class));
    }

    @Test
    void serialisesAnEnvelopeHoldingALinkAsXml() throws Exception {
        final Serializer serializer = Serializer.get(MediaType.APPLICATION_XML_TYPE);
        final String xml = serializer.serialize(StandardResponseEntity.create(Status.SUCCESS, new AtomLink("self", "/x")));
        assertTrue(xml.contains("<status>0</status>"), xml);
        final StandardResponseEntity entity = serializer.deserialize(xml, StandardResponseEntity.class);
        // The results come back typed, so this cast holds only if XML deserialization restores the
        // link's class.
        assertEquals("/x", ((AtomLink) entity.getResults()).getHref());
    }

    @Test
    void unsupportedMediaTypeIsRefused() {
        // Plain text has no serializer, and get reports that by throwing IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Serializer.get(MediaType.TEXT_PLAIN_TYPE));
    }
}
