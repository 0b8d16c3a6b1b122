/*
 * Tests code mapping between two lists of a group whose XML files sit in the /codelists test
 * resource folder. The group's property names the files or folders to load. getInstance builds the
 * group, get picks a mapper by list and element name, and the mapper converts a value in either
 * direction into a result that carries a match flag, a value and a message. An unknown group, list
 * or element throws IllegalArgumentException.
 */
package com.quatator.codelists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CodeListManagerTest {

    private static final String GROUP = "VEHICLE_CODES";

    @BeforeAll
    static void configure() throws Exception {
        // The resource URL becomes a file system path because the group property holds paths, not
        // classpath names.
        final String directory = new File(CodeListManagerTest.class.getResource("/codelists").toURI()).getPath();
        AppProperties.getAppProperties().setProperty(GROUP, directory, false);
    }

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void mapsACodeBetweenTwoLists() {
        assertEquals("SEDAN", CodeListManager.getTargetValue(GROUP, "Vehicles", "BodyType", "01"));
        // The static shortcut gives null for an unmatched code, while the mapper below still
        // reports a fallback value and a message for it.
        assertNull(CodeListManager.getTargetValue(GROUP, "Vehicles", "BodyType", "ZZ"));

        final ICodeMapper mapper = CodeListManager.getInstance(GROUP).get("Vehicles", "BodyType");
        final CodeMappingResult unmatched = mapper.getTargetValue("ZZ");
        assertFalse(unmatched.matched());
        // The unmatched code falls back to OTHER, and the message names the element and the
        // rejected value.
        assertEquals("OTHER", unmatched.getValue());
        assertEquals("BodyType could not be converted from the source system.  Value: ZZ", unmatched.getMessage());
        // The reverse direction maps the target SPORT to the source value SUV.
        assertEquals("SUV", mapper.getSourceValue("SPORT").getValue());
    }

    @Test
    void underscoreTargetIsNoMatchAndSourceValueMayPassThrough() {
        assertFalse(CodeListManager.getInstance(GROUP).get("Vehicles", "BodyType").getTargetValue("VAN").matched());

        // For Color, B is matched and the sent value itself is returned, together with the entry's
        // message.
        final CodeMappingResult kept = CodeListManager.getInstance(GROUP).get("Vehicles", "Color").getTargetValue("B");
        assertTrue(kept.matched());
        assertEquals("B", kept.getValue());
        assertEquals("Colour kept as sent", kept.getMessage());
    }

    @Test
    void pathsListedWithSpacesAfterTheCommasAllLoad() throws Exception {
        final File directory = new File(CodeListManagerTest.class.getResource("/codelists").toURI());
        // Lists one file and then its folder, separated by a comma and a space, so the space after
        // the comma must not stop either entry from loading.
        AppProperties.getAppProperties().setProperty("SPACED_CODES", new File(directory, "vehicles.xml").getPath() + ", " + directory.getPath(), false);
        assertEquals("SEDAN", CodeListManager.getTargetValue("SPACED_CODES", "Vehicles", "BodyType", "01"));
    }

    @Test
    void unknownGroupListOrElementThrows() {
        // Each lookup fails: the group has no property, the group lacks the list, or the list
        // lacks the element.
        assertThrows(IllegalArgumentException.class, () -> CodeListManager.getInstance("NO_SUCH_GROUP"));
        assertThrows(IllegalArgumentException.class, () -> CodeListManager.getInstance(GROUP).get("Trucks", "BodyType"));
        assertThrows(IllegalArgumentException.class, () -> CodeListManager.getTargetValue(GROUP, "Vehicles", "Wheels", "4"));
    }
}
