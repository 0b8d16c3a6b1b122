/*
 * Exercises DateExpressionEvaluator in two forms. The static evaluate applies an adjustment such
 * as "+1m", an ISO period or a bare number to a date. Instances parse comparison expressions like
 * before(...), after(...) and on(...), which matches() checks against a date. Field names inside
 * an expression are resolved through the function passed to matches(). Mixed-sign adjustments must
 * keep every term and give the same result in any written order. Bad dates and amounts raise
 * APException.
 */
package com.quatator.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.utils.APDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DateExpressionEvaluatorTest {

    @AfterAll
    static void shutdown() {
        ApplicationShutdownOfficer.getApplicationShutdownOfficer().shutdown();
    }

    @Test
    void adjustsDatesAndMatchesComparisons() throws Exception {
        // 2020-01-31 plus one month stops at 2020-02-29, the end of February in a leap year;
        // P1Y2M3D from 2020-03-15 gives 2021-05-18; a bare "-2" counts days, so tomorrow minus 2
        // is yesterday.
        assertEquals("2020-02-29", DateExpressionEvaluator.evaluate("2020-01-31", "+1m").getStringDate());
        assertEquals("2021-05-18", DateExpressionEvaluator.evaluate("2020-03-15", "P1Y2M3D").getStringDate());
        assertEquals(APDate.today().addDays(-1), DateExpressionEvaluator.evaluate("#tomorrow", "-2"));

        // Policy.BirthDt resolves to 2000-01-01, so the limit is 2001-01-01, and 2001-01-02 is
        // after it.
        DateExpressionEvaluator birthDate = new DateExpressionEvaluator("after(Policy.BirthDt + 1y)");
        assertTrue(birthDate.matches(key -> APDate.parse("Policy.BirthDt".equals(key) ? "2000-01-01" : "?"), APDate.parse("2001-01-02")));
        // The expression holds only a literal date, so no resolver is needed and null is passed.
        assertTrue(new DateExpressionEvaluator("before('2020-01-01')").matches(null, APDate.parse("2019-12-31")));
    }

    @Test
    void keepsEveryPartOfAMixedSignAdjustment() throws Exception {
        // Two days short of the 18th birthday plus four days: before the limit only if +4d counts.
        APDate date = APDate.today().addYears(-18).addDays(2);
        // With date = today-18y+2d, the limit today+4d-18y lies two days later, so the date is
        // before it; without the +4d the limit today-18y is two days earlier and the check fails.
        assertTrue(new DateExpressionEvaluator("before(#today+4d-18y)").matches(null, date));
        assertFalse(new DateExpressionEvaluator("before(#today-18y)").matches(null, date));
    }

    @Test
    void appliesMixedSignAdjustmentsInTheSameOrderHoweverWritten() throws Exception {
        // Near a month end the order matters: 2024-02-27 +4d -18y differs from -18y +4d.
        assertEquals(DateExpressionEvaluator.evaluate("2024-02-27", "-18y+4d").getStringDate(),
                DateExpressionEvaluator.evaluate("2024-02-27", "+4d-18y").getStringDate());
    }

    @Test
    void negatesAndDefaultsToEquality() throws Exception {
        APDate newYear = APDate.parse("2020-01-01");
        // '!' negates: 2020-01-01 is not before itself, so the negated test holds; on() matches
        // only the same day, and '2019-12-31'+1d is 2020-01-01.
        assertTrue(new DateExpressionEvaluator("!before('2020-01-01')").matches(null, newYear));
        assertTrue(new DateExpressionEvaluator("on('2019-12-31'+1d)").matches(null, newYear));
        assertFalse(new DateExpressionEvaluator("on('2019-12-31')").matches(null, newYear));
    }

    @Test
    void rejectsUnparseableDatesAndAdjustments() {
        // Month 13 cannot be parsed, and "x" is not a number of days; both raise APException.
        assertThrows(APException.class, () -> DateExpressionEvaluator.evaluate("2020-13-45", "+1d"));
        assertThrows(APException.class, () -> DateExpressionEvaluator.evaluate("2020-01-01", "+xd"));
    }
}
