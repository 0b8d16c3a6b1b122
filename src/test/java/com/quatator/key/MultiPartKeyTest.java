/*
 * Tests MultiPartKey: parsing a separated string, equality with a key built from parts, ordering,
 * wildcard matching, and replacing or leaving out the version part. It also checks the ":" split
 * of ResourceEntityKey and that VersionKey counts an UNKNOWN version as no version information.
 */
package com.quatator.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.product.VersionKey;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.version.VersionNumber;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MultiPartKeyTest {

    /**
     * Every parsed key in these tests uses "~" as its separator.
     */
    private static MultiPartKey key(String text) {
        return new MultiPartKey(text, "~");
    }

    @Test
    void parsedKeyMatchesBuiltKey() {
        // The empty parts in "a~~b~" are dropped and leave two parts, and null parts in create are
        // skipped the same way, so both keys are equal. getPart(2) is past the end and gives null.
        final MultiPartKey parsed = key("a~~b~");

        assertEquals(2, parsed.getPartCount());
        assertEquals(MultiPartKey.create("a", null, "b"), parsed);
        assertEquals("a~b", parsed.asString());
        assertNull(parsed.getPart(2));
        assertEquals("y", new ResourceEntityKey("x:y", null).getPart(1));
    }

    @Test
    void keysSortByPartCountThenByParts() {
        final TreeSet<MultiPartKey> keys = new TreeSet<>();
        Arrays.asList("a~c", "z", "a~b").forEach(text -> keys.add(key(text)));

        // Keys with fewer parts sort first, so "z" comes before the two-part keys, which are then
        // compared part by part, b before c.
        assertEquals("[z, a~b, a~c]", keys.toString());
    }

    @Test
    void starAndEmptyPartsMatchAnything() {
        // A "*" or empty part matches any part in the same position, but the part counts must
        // agree, so "a~*" does not match a three-part key.
        assertTrue(key("a~*~c").fuzzyEquals(key("a~b~c")));
        assertTrue(MultiPartKey.create("a", "", "c").fuzzyEquals(key("a~b~c")));
        assertFalse(key("a~*~d").fuzzyEquals(key("a~b~c")));
        assertFalse(key("a~*").fuzzyEquals(key("a~b~c")));
    }

    @Test
    void versionPartIsReplacedAndCanBeLeftOut() {
        // Although the version was given second, asString puts it last after setVersion replaces
        // 1.2 with 2.0. asString with false leaves it out.
        final MultiPartKey versioned = MultiPartKey.create("p", new VersionNumber(1, 2), "x");
        versioned.setVersion(new VersionNumber("2.0"));

        assertEquals("p~x~2.0", versioned.asString());
        assertEquals("p_x", versioned.asString("_", false));
        assertEquals(new VersionNumber(2, 0), versioned.getVersion());
        assertEquals(new VersionNumber(2, 0), versioned.removeVersion());
        assertFalse(versioned.containsVersion());
    }

    @Test
    void unknownVersionIsNoVersionInfo() {
        // UNKNOWN is set here, so hasVersionInfo is false even though a key is present.
        final VersionKey key = new VersionKey();
        key.setVersionNumber(VersionNumber.UNKNOWN);
        key.setKey("product");

        assertEquals("product", key.getKey());
        assertFalse(key.hasVersionInfo());
        assertTrue(new VersionKey("product", new VersionNumber(1)).hasVersionInfo());
    }
}
