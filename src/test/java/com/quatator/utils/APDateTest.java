/*
 * Exercises APDate construction, parsing, formatting and comparison, and DateUtil's month-name
 * handling. The first three tests use valid dates and the last one impossible dates and unknown
 * text.
 */
package com.quatator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** APDate and DateUtil; the display format comes from the test bundle format_info (MM-dd-yyyy). */
class APDateTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void parsesFormatsComparesAndValidates() throws Exception {
        // The month argument counts from zero, so month 1 with day 29 in 2020 is 29 February. That
        // date is valid because 2020 is a leap year.
        assertEquals("2020-02-29", new APDate(1, 29, 2020).getStringDate());
        APDate mayFourth = APDate.parse("05/04/2020");
        assertEquals("2020-05-04", mayFourth.getStringDate());
        assertEquals(mayFourth, APDate.parse("2020-05-04"));
        // compare returns the difference in milliseconds, so one day later gives 24 × 60 × 60 ×
        // 1000 = 86400000.
        assertEquals(86400000L, APDate.compare(APDate.parse("2020-05-05"), mayFourth));
        assertEquals("2020-05-04", DateUtil.format("04-May-2020", "yyyy-MM-dd"));
        assertTrue(DateUtil.isValidDate("2020", "Feb", "29"));
        assertFalse(DateUtil.isValidDate("2021", "Feb", "29"));
        // 1900 is divisible by 100 but not by 400, so it is not a leap year.
        assertFalse(APDate.isLeapYear(1900));
    }

    @Test
    void dateTimeStringKeepsItsTimeOfDay() throws Exception {
        assertEquals("2020-05-04 10:15:30", APDate.parse("2020-05-04 10:15:30").getStringDateTime());
        assertEquals("2020-05-04 00:00:00", APDate.parse("2020-05-04").getStringDateTime());
    }

    @Test
    void equalDatesHaveEqualHashCodes() throws Exception {
        // Month 4 counted from zero is May, so this is the same day as the parsed text and must
        // hash the same.
        final APDate built = new APDate(4, 4, 2020);
        final APDate parsed = APDate.parse("2020-05-04");
        assertEquals(built, parsed);
        assertEquals(built.hashCode(), parsed.hashCode());
    }

    @Test
    void rejectsImpossibleDatesAndUnknownText() {
        assertThrows(APException.class, () -> new APDate(1, 30, 2021));
        // Under the MM-dd-yyyy display format, 31 is read as the month, which no calendar has.
        assertThrows(APException.class, () -> APDate.parse("31-31-2020"));
        assertThrows(IllegalArgumentException.class, () -> DateUtil.decodeMonthForJavaCalendar("Mai"));
    }
}
