/*
 * Checks Status, a class built on ExtensibleEnum, through its static lookups: by constant name, by
 * ordinal, by the full list, by a display value read from AppProperties, and by membership. The
 * second test pins the failure cases: unknown names throw, yield false or yield null, and building
 * a second constant under an existing name is refused.
 */
package com.quatator.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatator.rest.Status;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.AppProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Runs through rest.Status, the program's own extensible enum.
 */
class ExtensibleEnumTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void looksUpConstantsByNameAndByDisplayValue() {
        // The display value is stored under the class name joined to the constant name before
        // reverseLookup runs, so reverseLookup can find WORKITEM_ISSUE by that text.
        AppProperties.getAppProperties().setProperty("com.quatator.rest.Status.WORKITEM_ISSUE", "Work item problem", false);
        assertSame(Status.WORKITEM_ISSUE, Status.valueOf("WORKITEM_ISSUE"));
        assertEquals(6, Status.WORKITEM_ISSUE.ordinal());
        assertEquals(22, ExtensibleEnum.values(Status.class).size());
        assertSame(Status.WORKITEM_ISSUE, ExtensibleEnum.reverseLookup(Status.class, "Work item problem"));
        assertEquals("SUCCESS", Status.SUCCESS.getAlternateValue());
    }

    @Test
    void unknownNamesAndDuplicatesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> Status.valueOf("NO_SUCH_STATUS"));
        assertFalse(ExtensibleEnum.oneOf("NO_SUCH_STATUS", Status.class));
        assertNull(ExtensibleEnum.reverseLookup(Status.class, "nothing"));
        // SUCCESS already exists, so a new constant with that name throws at construction.
        assertThrows(IllegalArgumentException.class, () -> new Status("SUCCESS", 1));
    }
}
