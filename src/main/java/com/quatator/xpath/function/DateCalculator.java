package com.quatator.xpath.function;

import com.quatator.date.DateExpressionEvaluator;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;

import java.text.ParseException;

/**
 * Static date helpers behind the XPath date functions. Every failure is rethrown as
 * IllegalArgumentException, so callers only need to catch that one type.
 */
public final class DateCalculator {
	
	private DateCalculator() {
	}
	
	/**
	 * Adds a period of time to a date as defined by an ISO8601 Duration
	 * 
	 * @param dateIn  the date to adjust by the given period
	 * @param duration an ISO8601 duration
	 * @return  the resulting date
	 */
	public static String addDuration(String dateIn, String duration) {
		try {
			final APDate date = DateExpressionEvaluator.evaluate(dateIn, duration);
			return date.getStringDate();
		}catch( APException apException ) {
			// The original APException stays as the cause. The message names both inputs because
			// either one may be the bad value.
			throw new IllegalArgumentException("Invalid date expression: " + dateIn + " or invalid duration expression: " + duration  + ". Should be of the format PnYnMnD", apException);
		}
	}
	
	/**
	 * Compares two dates.  The dates can be special date expressions (today, tomorrow, yesterday), or regular dates parsed by APDate
	 * @param date1  the first date
	 * @param date2  the second date
	 * @return  a negative value, zero, or a positive value as date1 is less than, equal to, or greater than date2.
	 */
	public static int compare(String date1, String date2) {
		// Both operands go through getAsAPDate, which calls clearTime on each, so neither side
		// keeps a time part that the other lacks.
		final APDate c1 = getAsAPDate(date1);
		final APDate c2 = getAsAPDate(date2);
		
		return c1.compareTo(c2);
	}
	
	/**
	 * Tries the special tokens first and falls back to plain parsing. Both failure kinds become
	 * IllegalArgumentException with different messages.
	 */
	private static APDate getAsAPDate(String date) {
		try {
			// Is this a special date expression (e.g. today, tomorrow)
			APDate apDate = DateExpressionEvaluator.todayYesterdayOrTomorrow(date);
			if ( apDate == null) {
				// No? Then try to parse the date as a normally formatted date
				apDate = new APDate(date, 0);
			}
			// Applies to both the special-token result and the parsed date.
			apDate.clearTime();
			return apDate;
		}catch(ParseException e) {
			// Not a valid date
			throw new IllegalArgumentException("Invalid date: " + date, e) ;
		}catch(APException e) {
			// Not a valid date expression token
			throw new IllegalArgumentException("Invalid date token: " + date, e) ;
		}
	}

}
