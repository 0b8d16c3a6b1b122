/*
 * Pins how VersionNumber parses and orders version strings, including qualifiers after a dash and
 * parts beyond the fourth. It also covers text that is not numeric, values from the Version
 * annotation, and a null string.
 */
package com.quatator.version;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class VersionNumberTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    /**
     * Reduces compareTo to its sign, so the tests compare against -1, 0 and 1.
     */
    private static int compare(final String left, final String right) {
        return Integer.signum(new VersionNumber(left).compareTo(new VersionNumber(right)));
    }

    @Test
    void parsesAndComparesVersionStrings() {
        assertEquals(-1, compare("1.2", "1.3"));
        // A missing trailing part counts as 0.
        assertEquals(0, compare("1.2", "1.2.0"));
        // Qualifiers rank as the test pins them: RC1 below the plain release, SNAPSHOT above it,
        // and GA above SNAPSHOT.
        assertEquals(1, compare("2.1-SNAPSHOT", "2.1"));
        assertEquals(1, compare("2.1-GA", "2.1-SNAPSHOT"));
        assertEquals(-1, compare("2.1-RC1", "2.1"));
        // The beta qualifier becomes a third part of -1.
        assertArrayEquals(new int[] {2, 1, -1}, new VersionNumber("2.1-beta-3").getVersionNumberArray());
        assertEquals("1.2.0.0", new VersionNumber("1.2").normalize());
        assertEquals("5.0.0.0", VersionNumber.getDefaultVersion().toString());
    }

    @Test
    void comparesPastTheFourthPart() {
        assertEquals(-1, compare("1.2.3.4.5", "1.2.3.4.6"));
        assertEquals(-1, compare("1.2.3.4", "1.2.3.4.0.1"));
        assertNotEquals(new VersionNumber("1.2.3.4.5"), new VersionNumber("1.2.3.4.6"));
    }

    @Test
    void unparsableVersionsCompareAsText() {
        // The plus sign makes the string unparsable, so the strings are compared as text, where 3
        // comes before 4.
        assertTrue(new VersionNumber("1.2+3").compareTo(new VersionNumber("1.2+4")) < 0);
        assertEquals(new VersionNumber("x+y"), new VersionNumber("x+y"));
    }

    @Version({3, 1, 0, 7})
    private static final class Annotated {
    }

    @Test
    void readsAVersionAnnotation() {
        assertEquals("3.1.0.7", new VersionNumber(Annotated.class.getAnnotation(Version.class)).toString());
    }

    @Test
    void missingVersionHasNoParts() {
        // A null string gives an empty part array.
        assertArrayEquals(new int[0], new VersionNumber((String) null).getVersionNumberArray());
    }
}
