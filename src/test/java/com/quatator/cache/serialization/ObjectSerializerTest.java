/*
 * Checks that ObjectSerializer round-trips objects: a list written to a byte stream deserializes
 * to an equal list, and a string deflated to bytes deserializes back to the same string.
 */
package com.quatator.cache.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ObjectSerializerTest {

    @Test
    void objectSurvivesStreamRoundTrip() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The false and true flags are passed as given, and the test asserts only that the values
        // come back equal.
        ObjectSerializer.serialize(new ArrayList<>(Arrays.asList("a", "b")), out, false);

        assertEquals(Arrays.asList("a", "b"),
            ObjectSerializer.deserialize(new ByteArrayInputStream(out.toByteArray()), true));
        assertEquals("x", ObjectSerializer.deserialize(ObjectSerializer.deflate("x"), true));
    }
}
