package com.quatator.utils;

import com.quatator.shared.APException;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility methods to deal with dates.
 */
public class DateUtil {
    private final APDate apDate;
    
    public DateUtil() {
        apDate = new APDate();
    }
    
    /**
     * Set the date
     * @param date java.util.Date
     */
    public void setDate(Date date) {
    	apDate.set(date);
    }
    
    /**
     * @return the day for the set date
     */
    public String getDay() {
    	return Integer.toString(apDate.getDay());
    }

    /**
     * @return the month for the set date
     */
    public String getMonth() {
    	return Integer.toString(apDate.getMonth());
    }
    
    public String getMonthAbbreviation() {
    	return apDate.getMonthAbbreviation();
    }
    
    public String getYear() {
    	return Integer.toString(apDate.getYear());
    }
    
    /**
     * Add the specified incremental year value
     * @param year Year to add
     * @return year as a String
     */
    public String addYear(int year) {    	
    	Calendar calendar = apDate.get();
    	calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year);
    	return getYear();
    }
    
	/**
	 * <p>Tests whether sMonth, sDay, sYear constitute a valid date.</p> 
	 */
	public static boolean isValidDate(String sYear, String sMonth, String sDay) {
		// sMonth is a month name, not a number, and is turned into a zero based month before
		// validation. A non-numeric day or year throws NumberFormatException.
		final int numMonth = decodeMonthForJavaCalendar(sMonth);
		final int numDay = Integer.parseInt(sDay);
		final int numYear = Integer.parseInt(sYear); 
		return APDate.isValid( numMonth, numDay, numYear );
	}

	/**
	 * Leap years are any that can be divided by 4 unless it is divided by 100 and not 400
	 * Examples: 1600 1996, 2000 are leap years. 1900, 2100 are not leap years
	 * @param year The year to test
	 * @return true if it is a leap year, otherwise false
	 */
	public static boolean isLeapYear(int year) {
		return APDate.isLeapYear( year );
	}
    
    /**
     * Test whether a specified date is less than today
     * @param year The year in YYYY format
     * @param month The month in MMM format
     * @param day The day in DD format
     * @return true if the specified date is less that today's date, otherwise false
     */
    public static boolean dateIsLessThanToday(int year, String month, int day) {
    	// The month name is converted to its zero based number before the comparison.
    	return dateIsLessThanToday(year, decodeMonthForJavaCalendar(month), day);
    }
    
    /**
     * Test whether a specified date is less than today
     * @param year The year in YYYY format
     * @param month The month in zero based MM format
     * @param day The day in DD format
     * @return true if the specified date is less that today's date, otherwise false
     */
    public static boolean dateIsLessThanToday(int year, int month, int day) {
    	try {
    		APDate today = new APDate();
        	APDate date  = new APDate( month, day, year );
        	return (APDate.compare( date, today ) < 0);
    	}
    	catch (APException exception) {
    		// The checked APException is rethrown unchecked so that callers need no throws clause.
    		throw new IllegalArgumentException( exception );
    	}
    }

	/**
	 * Tests whether the specified date lies before today minus daysDiff days
	 *
	 * @param year The year in YYYY format
	 * @param month The month in zero based MM format
	 * @param day The day of the month
	 * @param daysDiff The number of days to go back from today
	 * @return true if the date is older than today - daysDiff, otherwise false
	 */
    public static boolean dateIsOlderThan(int year, int month, int day, int daysDiff) {
        // Calendar.getInstance starts from the current moment, so only year, month and day are
        // replaced and the current time of day stays on both calendars. month is zero based, and
        // an out-of-range day rolls over under Calendar's default lenient mode.
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month);
        date.set(Calendar.DAY_OF_MONTH, day);
        final  Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, -daysDiff);
        // if the date is older than today - daysDiff, return true
        if (date.before(today)) {
        	return true;
        }
        // else return false
        return false;
    }
    
	/**
	 * Converts 3-char month string, e.g. "Jan" to Java GregorianCalendar.JAN, e.g., '0'
	 * @throws IllegalArgumentException if the argument month name is not found
	 */
	public static int decodeMonthForJavaCalendar( String sMonth) {
		final APDate date = new APDate();
		String [] monthsOfYear = date.getMonthsOfYear(true);
		// The result is the position in the array from getMonthsOfYear(true), so that array's
		// order defines the numbers. Matching ignores case.
		int numericMonth = 0;
		boolean foundMonth = false;
		for (String monthOfYear: monthsOfYear) {
			if (monthOfYear.equalsIgnoreCase( sMonth )) {
				foundMonth = true;
				break;
			}
			++numericMonth;
		}
		if (foundMonth) {
			return numericMonth;
		}
		throw new IllegalArgumentException( "Month name of " + sMonth + " could not be resolved" );
	}
  
    public static String formatToYYYYDDMM(String date)
    {
        return format( date, "yyyy-MM-dd" );
    }
    
    /**
     * Formats date according to format. The input date is expected in the format of
     * DD-MMM-YYYY
     * @param date The date expressed in DD(+separator)MMM(+separator)YYYY format
     * @param format format string patterns found in the java.text.SimpleDateFormat class
     * @return date reformatted according to format, or an empty string if date is null or empty
     */
    public static String format(String date, String format)
    {
        try {
            if (date == null || date.equals( "" )) {
                return "";
            }
            APDate calendar = decodeCalendar(date);    
            return calendar.getStringDate( format );
        }
        catch (APException apException) {
            throw new IllegalArgumentException( apException );
        }
    }
    
    private static APDate decodeCalendar(String date) throws APException {
        // The input is read as a day before the first '-', a three letter month, one separator and
        // a four digit year at the end. With the dash at index 2, the month spans 3 to 5, the
        // separator is at 6 and the year starts at 7 (dash + 5). With no '-', indexOfDash is -1
        // and substring throws.
        int indexOfDash = date.indexOf( '-' );
        int day = Integer.parseInt( date.substring( 0, indexOfDash) );
        int year = Integer.parseInt(date.substring(indexOfDash+5, date.length()));    
        int month = decodeMonth(date);
        return new APDate(month, day, year);    
    }
    
    private static int decodeMonth(String date) {
        int indexOfDash = date.indexOf( '-' );
        int dateLength = date.length();
        // The month is everything between the first dash and the last five characters, which are
        // the separator and the four digit year.
        String sMonth = date.substring(indexOfDash + 1, dateLength - 5);
        return decodeMonthForJavaCalendar(sMonth);
    }

    /**
     * Decodes a month in MMM format to MM format
     * @param sMonth The month name in MMM format
     * @return MM
     */
    public static String decodeMonth2(String sMonth) {
        // Adding 1 turns the zero based index into a one based month number, with no leading zero.
        return Integer.toString( decodeMonthForJavaCalendar(sMonth) + 1);
    }
}
