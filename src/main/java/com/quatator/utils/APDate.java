package com.quatator.utils;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.LocaleStore;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.shared.APException;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * APDate is a wrapper around the standard Java Calendar. This class is locale
 * sensitive. Date Formats function according to locale definitions.
 * This is intended behavior. 
 * 
 */
public final class APDate implements Serializable, Cloneable, Comparable<APDate> {

    /** UID for object serialization which makes the class version explicit. */
    private static final long serialVersionUID = 5433995120720856102L;
    /** create an APDate with the default date format */
    public static final int DEFAULT_DATE_FORMAT = 0;
    /** create an APDate with a default date/time format. */
    public static final int DEFAULT_DATETIME_FORMAT = 1;
    /** create an APDate using the format MM-dd-yyyy */
    public static final int DATE_FORMAT_MM_DD_YYYY = 2;

    /** Default Date format display pattern. */
    public static final String DEFAULT_DATE_DISPLAY_FORMAT_PATTERN = "MM-dd-yyyy"; //$NON-NLS-1$
    /** Default Date format display mask. */
    public static final String DEFAULT_DATE_DISPLAY_FORMAT_MASK_PATTERN = "##-##-####"; //$NON-NLS-1$
    /** Default Date storage pattern */
    public static final String DEFAULT_DATE_STORAGE_FORMAT_PATTERN = "yyyy-MM-dd"; //$NON-NLS-1$

    /** Default Time format display pattern. */
    public static final String DEFAULT_TIME_DISPLAY_FORMAT_PATTERN = "HH:mm:ss"; //$NON-NLS-1$
    /** Default Time format display mask pattern. */
    public static final String DEFAULT_TIME_DISPLAY_FORMAT_MASK_PATTERN = "##:##"; //$NON-NLS-1$

    /** Default DateTime format display pattern. */
    public static final String DEFAULT_DATETIME_DISPLAY_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

    /** format of an ISO date */
    private static final DateFormat DEFAULT_DATE_FORMAT_DT;
    /** format of an ISO date time */
    private static final DateFormat DEFAULT_DATE_TIME_FORMAT_DT;
    /** m-d-y format */
    private static final DateFormat MMDDYYYY_FORMAT;
    
    /** 
     * determines whether the application makes use of locale sensitive
     * date formats when processing dates. This value is pulled in from
     * application properties and cached.
     */
    private static final AtomicInteger USES_LOCALE_SENSITIVE_DATE_FORMATS_FLAG;
    static {
        // These shared formats capture the LocaleStore locale at class-load time. Each instance
        // works only on its own clones of them, made in defaultDateFormats.
        DEFAULT_DATE_FORMAT_DT = createDateFormat(DEFAULT_DATE_STORAGE_FORMAT_PATTERN, false);
        DEFAULT_DATE_TIME_FORMAT_DT = createDateFormat(DEFAULT_DATETIME_DISPLAY_FORMAT_PATTERN, false);
        MMDDYYYY_FORMAT = createDateFormat(DEFAULT_DATE_DISPLAY_FORMAT_PATTERN, false);
        // -1 means the property has not been read yet. 1 means true and 0 means false.
        USES_LOCALE_SENSITIVE_DATE_FORMATS_FLAG = new AtomicInteger(-1);
    }
 
    /**
     * Creates a dateformat object with the specified pattern and locale. The resulting
     * format is always non-lenient.
     * @param pattern The pattern to use for the format.
     * @param lenient Not used; the format is always non-lenient.
     * @param locale The locale of the format.
     * @return The date format to use to display date and time.
     */
    public static DateFormat createDateFormat(final String pattern, final boolean lenient, final Locale locale) {
        // The lenient argument is ignored. A non-lenient format rejects input like 13-45-2020
        // instead of rolling it over into a later date.
        final DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setLenient(false);
        return dateFormat;
    }
    
    /**
     * Creates a dateformat object with the specified pattern using the
     * locale from the LocaleStore.
     * @param pattern The pattern to use for the format.
     * @param lenient Not used; the format is always non-lenient.
     * @return The date format to use to display date and time.
     */
    public static DateFormat createDateFormat(final String pattern, final boolean lenient) {
        return createDateFormat(pattern, lenient, LocaleStore.getLocale());
    }
    
 

    /**
     * the calendar that represents this date
     */
    private final Calendar myDate;

    /**
     * locale that this date is associated with.
     */
    private final Locale locale;

    /**
     * Returns a copy of the given date format.
     * @param src the date format to copy
     * @return the copy
     */
    private static DateFormat cloneDateFormat(final DateFormat src) {
        // DateFormat instances are not synchronized, so each APDate formats and parses with
        // private copies rather than the static ones.
        return (DateFormat) src.clone();
    }
    
    /**
     * A java.sql.Date updateable instance that is returned by the getSQLDate method.
     */
    private final java.sql.Date sqlDate  = new java.sql.Date(System.currentTimeMillis());
    /**
     * A java.sql.Timestamp updateable instance that is returned by the getTimestamp method.
     */
    private final java.sql.Timestamp sqlTimestamp = new Timestamp(System.currentTimeMillis());
    
    /**
     * constructs an APDate instance representing the current date/time
     */
    public APDate() {
        this(LocaleStore.getLocale());
    }

    /**
     * constructs an APDate instance representing the current date/time for the given locale
     * @param locale the particular locale to use for processing dates
     */
    public APDate(final Locale locale) {
        this.locale = locale;
        this.myDate = Calendar.getInstance(locale);
        this.myDate.setTimeInMillis(System.currentTimeMillis());
        
    }

    /**
     *  Constructs a copy of a date instance
     * @param src
     */
    public APDate(final APDate src) {
        this.locale = src.locale;
        // The calendar is cloned so that the copy keeps the source's time zone and calendar
        // settings without sharing mutable state with it.
        this.myDate = (Calendar) src.myDate.clone();
        this.set(src);
    }

    /**
     * constructs an APDate instance from a string using the specified built in
     * format type. formatType is one of DEFAULT_DATE_FORMAT,
     * DEFAULT_DATETIME_FORMAT or DATE_FORMAT_MM_DD_YYYY
     * @param dateTimeString
     * @param formatType
     * @throws ParseException
     */
    public APDate(final String dateTimeString, final int formatType) throws ParseException {
        // formatType indexes defaultDateFormats: 0 is yyyy-MM-dd, 1 is yyyy-MM-dd HH:mm:ss and 2
        // is MM-dd-yyyy. Any other value throws ArrayIndexOutOfBoundsException.
        this();
        set(dateTimeString, formatType);
    }

    /**
     * constructs to APDate instance from a string using a specified SimpleDateFormat
     * @param dateTimeString the string to parse
     * @param dateFormat the SimpleDateFormat instance to use to do the parsing.
     * 
     * 
     * @throws ParseException
     */
    public APDate(final String dateTimeString, final DateFormat dateFormat) throws ParseException {
        this.locale = LocaleStore.getLocale();
        // The calendar comes from the format so that this date uses the format's time zone. The
        // locale still comes from LocaleStore, not from the format.
        this.myDate = (Calendar) dateFormat.getCalendar().clone();        
        set(dateTimeString, dateFormat);
    }

    /**
     * constructs an APDate from a java.util.Date instance
     * @param date
     */
    public APDate(final java.util.Date date) {
        this();
        set(date);
    }

    /**
     * constructs an APDate instance from a string using the best guess at the format
     * @param dateTimeString date string to parse
     * @throws ParseException
     */
    public APDate(final String dateTimeString) throws ParseException {
        this(dateTimeString, LocaleStore.getLocale());
    }
    
    /**
     * constructs an APDate instance from a string using the best guess at the format
     * 
     * @param dateTimeString date string to parse
     * @param locale the locale of the date
     * @throws ParseException
     */
    public APDate(final String dateTimeString, final Locale locale) throws ParseException {
        this(locale);
        set(dateTimeString);
    }

    /**
     * constructs an APDate from a month/day/year
     * 
     * @param month
     *        0 - 11 inclusive
     * @param date
     *        1 - N
     * @param year
     *        full year value
     */
    public APDate(final int month, final int date, final int year) throws APException {
        this(month, date, year, LocaleStore.getLocale());
    }

    /**
     * constructs an APDate from a month/day/year pair specified for a given locale
     * @param month
     *        0 - 11 inclusive
     * @param date
     *        1 - N
     * @param year
     *        full year value
     * @param locale The locale to use to generate the date.
     */
    public APDate(final int month, final int date, final int year, final Locale locale) throws APException {
        this(locale);
        set(month, date, year);
    }

    /**
     * sets an APDate from a month/day/year pair
     * @param month
     * @param date
     * @param year
     */
    public void set(final int month, final int date, final int year) throws APException {
        // clear() zeroes the time fields, so a valid date ends up at midnight. Months are 0-based:
        // set(1, 30, 2021) asks for February 30.
        myDate.clear();
        myDate.setLenient(false);
        myDate.set(year, month, date);
        try {
            // A non-lenient Calendar validates only when a field is computed. Reading the month
            // forces that check, so an impossible date like February 30 throws here.
            getMonth();
        } catch (IllegalArgumentException exception) {
            throw new APException("Detected invalid date value " + exception.getMessage(), exception);
        }        
    }

    /**
     * Sets the date's time to midnight on the associated date
     * @return The original date with the time set to midnight 
     */
    public APDate clearTime() {
        // Year, month and day are read before anything is cleared, because clearing fields first
        // would change what they return.
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        myDate.clear(Calendar.MILLISECOND);
        myDate.set(year, month, day, 0, 0, 0);
        return this;
    }
    

    
    /**
     * 
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // The copy constructor gives the clone its own calendar, its own cached SQL objects and
        // its own format copies.
        return new APDate(this);
    }

    /**
     * sets an APDate from a string
     * 
     * @param dateTimeString
     *        the string to parse
     * @param formatType
     *        any of the formats supported by the constructor that takes a String and an int
     */
    public void set(final String dateTimeString, final int formatType) throws ParseException {
        set(dateTimeString, defaultDateFormats[formatType]);
    }

    /**
     * sets an APDate instance with a string using a specified SimpleDateFormat
     * 
     * @param dateTimeString
     *        the string to parse
     * @param dateFormat
     *        the SimpleDateFormat instance to use to do the parsing.
     * @throws ParseException
     */
    public void set(final String dateTimeString, final DateFormat dateFormat) throws ParseException {
        java.util.Date date = dateFormat.parse(dateTimeString);
        set(date);
        // Strings of up to 10 characters are treated as date-only, and their time is reset to
        // midnight. For example, "2020-05-04" is 10 characters and is reset, while "2020-05-04
        // 10:15:30" is 19 characters and keeps its time.
        if ( dateTimeString.length() < 11) {
            clearTime();
        }
    }

    /**
     * sets the APDate from a java.util.Date
     * @param date
     */
    public void set(final java.util.Date date) {
        // A null date means "now" rather than an error.
        if (date != null) {
            this.myDate.setTimeInMillis(date.getTime());
        } else {
            this.myDate.setTimeInMillis(System.currentTimeMillis());
        }        
    }

    /**
     * sets the APDate from another APDate
     * @param src
     */
    public void set(final APDate src) {
        // Only the instant is copied. This instance keeps its own locale and time zone.
        this.myDate.setTimeInMillis(src.myDate.getTimeInMillis());
    }
    
    
    /**
     * Sets this calendar's time to the given time in millis.
     * @param timeInMillis
     */
    public void setTimeInMillis(final long timeInMillis)
    {
        myDate.setTimeInMillis(timeInMillis);
    }
    
    /**
     * Returns the time represented by this Calendar, recomputing the time from its fields if necessary.
     * @return Returns the time according to current calendar
     */
    public long getTimeinMillis()
    {
        return myDate.getTimeInMillis();
    }

    /**
     * sets an APDate instance from a string using the best guess at the format. Slashes
     * are treated as dashes. The locale specific date display format is tried first, then
     * MM-dd-yyyy, yyyy-MM-dd HH:mm:ss and yyyy-MM-dd in that order.
     * 
     * @param dateTimeString
     *        the date string to parse
     * @throws ParseException
     *         if the format could not be discerned
     */
    public void set(final String dateTimeString) throws ParseException {
        String dateTimeStringToSet = dateTimeString;
        // Slashes become dashes in both the input and the locale pattern, so "05/04/1978" and
        // "05-04-1978" parse the same way.
        if (dateTimeStringToSet.indexOf('/') > -1) {
            dateTimeStringToSet = dateTimeStringToSet.replace('/', '-');
        }
        // the getDateDisplayFormat parameter is the default value used when the locale has no specific format
        String localeFormat = ResourceBundleManager.get().getDateDisplayFormat(DEFAULT_DATE_DISPLAY_FORMAT_PATTERN, locale);
        if (localeFormat.indexOf('/') > -1) {
            localeFormat = localeFormat.replace('/', '-');
        }

        final DateFormat localeDateFormatter = createDateFormat(localeFormat, false);
        try {
            set(dateTimeStringToSet, localeDateFormatter);
        } catch (ParseException parseEx) {
            // If the locale pattern does not parse the input, the fixed built-in formats are tried
            // next.
            nonLocaleAwareSet(dateTimeStringToSet);
        }

    }
    
    /**
     * Formats are tried in FORMAT_ATTEMPT_ORDER, and the first success stops the loop. A failed
     * parse never reaches set(Date), so it leaves this date unchanged. The order is never empty,
     * so when every format fails the last ParseException is rethrown.
     */
    private void nonLocaleAwareSet(final String dateTimeString) throws ParseException {
        boolean parseSuccess = false;
        ParseException returnException = null;
        int ix=0;
        while ((ix < FORMAT_ATTEMPT_ORDER.length) && !parseSuccess) {
            try {
                set(dateTimeString, FORMAT_ATTEMPT_ORDER[ix]);
                parseSuccess = true;
            } catch (ParseException parseEx) {
                returnException = parseEx;
            }
            ix++;
        }
        
        if (!parseSuccess && (returnException != null)) {
            throw returnException;
        }

        
    }

    /**
     * returns a java.util.Calendar that represents this time
     * @return a Calendar instance set to the date represented by this APDate
     */
    public Calendar get() {
        // This is the live calendar. Changes made through it change this date.
        return this.myDate;
    }

    /**
     * gets the SQL Date representation of this date
     * @return a java.sql.Date representation of this APDate
     */
    public Date getSQLDate() {
        // The same Date object is returned on every call and overwritten each time. A value a
        // caller keeps changes on the next call from anyone.
        sqlDate.setTime(myDate.getTimeInMillis()); // cache internal sqlDate instance.
        return sqlDate;
    }
    
    /**
     * gets the SQL Timestamp representing of this date-time
     * @return a java.sql.TimeStamp representation of this APDate
     */
    public java.sql.Timestamp getTimestamp() {
        // This follows the same rule as getSQLDate: one shared Timestamp per instance, overwritten
        // on each call.
        sqlTimestamp.setTime(myDate.getTimeInMillis()); // cache internal Timestamp instance
        return sqlTimestamp;
    }

    /**
     * gets java.util.Date representing of this date
     * @return a java.util.Date equivalent of this date
     */
    public java.util.Date getUtilDate() {
        // The result is the cached java.sql.Date, a subclass of java.util.Date that carries the
        // full instant, including the time.
        return getSQLDate();
    }

    /**
     * gets the String representation of the date
     * 
     * @return the date as a String using the default format.
     */
    public String getStringDate() {
        return getStringDate(DEFAULT_DATE_FORMAT);
    }

    /**
     * gets the date in a locale-aware format
     * @return the string value of this date using the locale specific date format and locale. 
     * e.g.
     * <br>EN: 05-04-1978
     * <br>FR: 04-05-1978
     * <br>Note the difference in format for the months and days between locales.
     */
    public String getLocalizedDate() {
        // The pattern comes from the resource bundle, falling back to MM-dd-yyyy when the key is
        // missing.
        String format = ResourceBundleManager.get().getString(ILocaleConstants.DATE_FORMAT_PROPERTY, DEFAULT_DATE_DISPLAY_FORMAT_PATTERN);
        return getStringDate(format);
    }

    /**
     * gets the String representation of the date in a specified format
     * @param formatType either DEFAULT_DATE_FORMAT, DEFAULT_DATETIME_FORMAT or DATE_FORMAT_MM_DD_YYYY
     * @return The formatted date.
     */
    public String getStringDate(final int formatType) {
        // This uses the same 0 to 2 index as the constructor. Other values throw
        // ArrayIndexOutOfBoundsException.
        return getStringDate(defaultDateFormats[formatType]);
        
    }

    /**
     * gets the String representation of the date in a specified simple date format
     * 
     * @param dateFormatter
     *        the SimpleDateFormat instance to use for the conversion
     * @return The formatted date.
     */
    public String getStringDate(final DateFormat dateFormatter) {
        return dateFormatter.format(getUtilDate());
    }

    /**
     * Gets the String value of the date in the specified format.
     * @param pattern The pattern used to return the value of the date
     * @return The formatted date.
     */
    public String getStringDate(final String pattern) {
        // A new formatter is built on each call, using the LocaleStore locale and the given
        // pattern.
        final DateFormat formatter = createDateFormat(pattern, false);
        return getStringDate(formatter);
    }

    /**
     * gets the date and time as a String.
     * @return The date and time formatted with the default date/time format.
     */
    public String getStringDateTime() {
        return getStringDate(DEFAULT_DATETIME_FORMAT);
    }

    /**
     * returns the date and time in a locale-aware format
     * @return returns the date in the specific format defined in the DateTimeFormat property key 
     */
    public String getLocalizedDateTime() {
        String format = ResourceBundleManager.get().getString(ILocaleConstants.DATETIME_FORMAT_PROPERTY, DEFAULT_DATETIME_DISPLAY_FORMAT_PATTERN);
        return getStringDate(format);
    }
    
    /**
     * gets the date and time as a String in XML date/time format
     * 
     * @return the String representation of this date that conforms to the XML
     *         schema specification
     */
    public String getXMLDateTime() {
        String xmlDateTime = getStringDateTime();
        // For example, "2020-05-04 10:15:30" becomes "2020-05-04T10:15:30". No zone offset is
        // added.
        return xmlDateTime.replace(' ', 'T');
    }

    /**
     * gets the XML dateTime representation of this date
     * @param dateFormatter the DateFormat instance to use to generate the string representation
     * @return XML dateTime representation of this date
     */
    public String getXMLDateTime(final DateFormat dateFormatter) {
        String xmlDateTime = getStringDate(dateFormatter);
        return xmlDateTime.replace(' ', 'T');
    }

    /**
     * returns a string representation of this date in the default format
     * @return a String representation of this APDate
     */
    @Override
    public String toString() {
        return getStringDateTime();
    }

    /**
     * compares two APDate instances by calculating the difference between the
     * the two dates
     * 
     * @param date1
     *        the first APDate to compare
     * @param date2
     *        the second APDate to compare
     * @return the difference between the two APDate instances
     */
    public static long compare(final APDate date1, final APDate date2) {
        // Null sorts after any date: compare(null, d) is 1 and compare(d, null) is -1.
        if (date1 == null && date2 == null) {
            return 0;
        }
        if (date1 == null) {
            return 1;
        }
        if (date2 == null) {
            return -1;
        }

        // The result is a millisecond difference, positive when date1 is later. Dates one day
        // apart give 86400000.
        return date1.getUtilDate().getTime() - date2.getUtilDate().getTime();
    }
    

    /**
     * compares two strings using the specified SimpleDateFormat type as the
     * format.
     * @param dateTimeString1 date string1 to compare
     * @param dateTimeString2 date string2 to compare
     * @param formatType The format type to be tested
     * @return the difference in milliseconds of the two dates, or 0 if either cannot be parsed
     * @see APDate#set(String, int)
     */
    public static long compare(final String dateTimeString1, final String dateTimeString2, final int formatType) {
        try {
            APDate date1 = new APDate(dateTimeString1, formatType);
            APDate date2 = new APDate(dateTimeString2, formatType);
            return APDate.compare(date1, date2);
        } catch (ParseException parseException) {
            // An unparseable string yields 0, the same result as equal dates.
            return 0;
        }
    }
    

    
    /**
     * tests whether or not this date is identical to another (or not)
     * 
     * @param other
     *        object to compare
     * @return true iff this date is identical to another
     */
    @Override
    public boolean equals(final Object other) {
        // Equality compares instants, including the time of day.
        return !(other instanceof APDate) ? false : ((other == this) ? true : (compare(this, (APDate) other) == 0));
    }

    /**
     * returns the hash code of the instant this date represents.
     * @return the hash code of the instant this date represents.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(this.myDate.getTimeInMillis()).hashCode(); // hash the instant, as equals compares instants
    }

    /**
     * Returns the first day of the week according to the established locale.
     * For US locale, this is Sunday (1).
     * @return the first day of the week for the locale
     */
    public int getFirstDayOfWeek() {
        return this.myDate.getFirstDayOfWeek();
    }

    /**
     * Retrieves day of week symbols for a locale in the form of a string array
     * @param abbreviate True to return abbreviated day names, False otherwise.
     * @return a list of day of week symbols in the form of a string array
     */
    public String[] getDaysOfWeek(final boolean abbreviate) {
        final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(this.locale);
		return abbreviate ? dateFormatSymbols.getShortWeekdays() : dateFormatSymbols.getWeekdays();
    }

    /**
     * Retrieves the months of year symbols for a locale in the form of a string
     * array.
     * @param abbreviate True to abbreviate month names, False otherwise.
     * @return the months of year symbols in the form of a string array
     */
    public String[] getMonthsOfYear(final boolean abbreviate) {
        final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(this.locale);
        return abbreviate ? dateFormatSymbols.getShortMonths() : dateFormatSymbols.getMonths();
    }

    /**
     * Return whether to use locale-sensitive date formats. Can be false
     * to revert back to US-based defaults for date formats, e.g. for
     * date string parsing.
     */
    public static boolean usesLocaleSensitiveDateFormats() {
    	// The property is read once and cached; it defaults to true. Threads racing on first use
    	// may each read it, but they all store the same value.
    	int usingLocaleSensitiveDateFormats = APDate.USES_LOCALE_SENSITIVE_DATE_FORMATS_FLAG.get();
    	if (usingLocaleSensitiveDateFormats == -1) {
        	boolean configuredValue = AppProperties.getAppProperties().getTrueFalseBooleanProperty("locale.uses_locale_sensitive_date_formats", true);
        	usingLocaleSensitiveDateFormats = configuredValue ? 1 : 0;
        	USES_LOCALE_SENSITIVE_DATE_FORMATS_FLAG.set(usingLocaleSensitiveDateFormats);
    	} 
        return usingLocaleSensitiveDateFormats != 0;
    }

    // ------------------ utility methods
    // --------------------------------------------------------------------

    /**
     * Retrieves the day of month for date instance
     * @return  the day of month for date instance
     */
    public int getDay() {
        return this.myDate.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Retrieves the month of date instance
     * @return  the month (0 - 11) of date instance
     */
    public int getMonth() {
        return this.myDate.get(Calendar.MONTH);
    }
    
    /**
     * Retrieves the hour of date instance
     * @return  the hour (0 - 11) of date instance
     */
    public int getHour() {
        return this.myDate.get(Calendar.HOUR);
    }

    /**
     * Retrieves the  minute of date instance
     * @return  the minute of date instance
     */
    public int getMinute() {
        return this.myDate.get(Calendar.MINUTE);
    }
    
    /**
     * Retrieves the second of date instance
     * @return  the second of date instance
     */
    public int getSecond() {
        return this.myDate.get(Calendar.SECOND);
    }

    /**
     * Retrieves the abbreviated month name of the date instance for its locale.
     * @return  the abbreviated month name of date instance.
     */
    public String getMonthAbbreviation() {
        return getMonthsOfYear(true)[getMonth()];
    }

    /**
     * Retrieves the full year (4-digit) of date instance
     * @return  the full year (4-digit) of date instance
     */
    public int getYear() {
        return this.myDate.get(Calendar.YEAR);
    }

    /**
     * Checks if a year is a leap year.
     * @param year  four digit year integer e.g. 1980
     * @return  true if it is a leap yer,  else false
     */
    public static boolean isLeapYear(final int year) {
    	// February 29 exists only in leap years: 2000 gives true, 1900 gives false.
    	return isValid(Calendar.FEBRUARY, 29, year);
    }

    /**
     * Utility method to check a day, month, year combination to see if it
     * represents a valid date.
     * @param month month
     * @param date date
     * @param year year
     * @return    true if it is a valid day,month,year combination, else false
     */
    public static boolean isValid(final int month, final int date, final int year) {
    	try {
			// The current time here is replaced by set, which clears every field.
			APDate testLeapYear = new APDate();
			testLeapYear.set(month, date, year);
			return true;
		} catch (APException exception) {
			return false;
		}
	}
    
    /**
     * Returns a unique integer value based on the combination of the year,month,and day of the month passed in as a parameter.
     * @param date the date for which to calculate the compare value
     * @return an integer value representing a loose ordering of the date
     */
    private static int getCompareValue(final APDate date) {
    	// The value is year times 100000, plus (month+1) times 100, plus day. For example,
    	// 2020-05-04 gives 202000504. Month and day together never exceed 1231, so the year always
    	// dominates the ordering. The value fits in an int for years up to 21474.
    	int value = date.getYear() * 100000;
    	value += (date.getMonth()+1) * 100;
    	value += date.getDay();
    	return value;
    }
    
    /** 
     * Compares the two dates by year, month and day only; the time of day is ignored.
     */
    @Override
    public int compareTo(final APDate that) {
    	int myValue = getCompareValue(this);
    	int theirValue = getCompareValue(that);
    	// Times on the same day compare as 0 here, even though equals returns false for them.
    	return myValue-theirValue;
    }
    
    // ---------- modification utility methods
    //	--------------------------------------------------------------------

    /**
     * Alters the date by years
     * @param years number of years to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addYears(final int years) {
        // Calendar.add carries into larger fields and clamps the day. Adding one month to January
        // 31 gives the last day of February. These add methods all change this instance and return
        // it.
        this.myDate.add(Calendar.YEAR, years);
        return this;
    }
    
    /**
     * Alters the date by months
     * @param months number of months to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addMonths(final int months) {
        this.myDate.add(Calendar.MONTH, months);
        return this;
    }
    
    /**
     * Alters the date by days
     * @param days number of days to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addDays(final int days) {
        this.myDate.add(Calendar.DAY_OF_MONTH, days);
        return this;
    }
    
    /**
     * Alters the date by hours
     * @param hours number of hours to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addHours(final int hours) {
		this.myDate.add(Calendar.HOUR, hours);
		return this;
    }
    
    /**
     * Alters the date by minutes
     * @param minutes number of minutes to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addMinutes(final int minutes) {
        this.myDate.add(Calendar.MINUTE, minutes);
        return this;
    }
    
    /**
     * Alters the date by seconds
     * @param seconds number of seconds to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addSeconds(final int seconds) {
        this.myDate.add(Calendar.SECOND, seconds);
        return this;
    }
    
    /**
     * Alters the date by milliseconds
     * @param milliseconds number of milliseconds to add to the date instance
     * @return APDate the updated date instance
     */
    public APDate addMilliseconds(final int milliseconds) {
        this.myDate.add(Calendar.MILLISECOND, milliseconds);
        return this;
    }
    
    // --------- natural language-like syntax methods
    //	-----------------------------------------------------------

    /**
     * returns an APDate for today's date at midnight
     * @return APDate today's date at midnight
     */
    public static APDate today() {
        // The result is the current date with its time reset to midnight.
        return APDate.now().clearTime();
    }
    
    /**
     * returns an APDate for the current time
     * @return APDate the current date and time
     */
    public static APDate now() {
        return new APDate();
    }
    
    /**
     * Helper method to parse a APDate from a string.
     * @param date the date to parse
     * @return an APDate representing the parsed date
     * @throws APException if unable to parse the date string
     */
    public static APDate parse(final String date) throws APException{
    	try{
    		return new APDate(date); 
    	}catch(ParseException parseException){
    		// A null string never reaches this catch; it throws NullPointerException in
    		// set(String).
    		throw new APException("Unable to parse date string: " + date, parseException);
    	}
    }
    
    // -----------------------class-level private constants
    //	----------------------------------------
    
    /**
     * The order in which the built in formats are tried when the locale format fails:
     * MM-dd-yyyy first, then the ISO date time and ISO date formats.
     */
    private static final int[] FORMAT_ATTEMPT_ORDER = new int[] {DATE_FORMAT_MM_DD_YYYY, DEFAULT_DATETIME_FORMAT, DEFAULT_DATE_FORMAT};    
    
    /**
     * The array order must match the constants DEFAULT_DATE_FORMAT (0), DEFAULT_DATETIME_FORMAT
     * (1) and DATE_FORMAT_MM_DD_YYYY (2), because formatType is used directly as the index.
     */
    private final DateFormat[] defaultDateFormats = new DateFormat[] { cloneDateFormat(DEFAULT_DATE_FORMAT_DT), cloneDateFormat(DEFAULT_DATE_TIME_FORMAT_DT), cloneDateFormat(MMDDYYYY_FORMAT)};
}
