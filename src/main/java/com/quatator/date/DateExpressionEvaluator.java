package com.quatator.date;

import com.quatator.domXML.IValueProvider;
import com.quatator.locale.LocaleStore;
import com.quatator.shared.APException;
import com.quatator.utils.APDate;
import com.quatator.utils.ArrayHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A date expression with optional year, month, and day adjustments.
 * The date is #today, #yesterday, #tomorrow, a quoted date, or an expression resolved by a value provider.
 * The adjustment expression can include any number of year, month, and day adjustments.
 * <ul>
 * <li> +4d - a positive adjustment of 4 days
 * <li> -18y - a negative adjustment of 18 years.
 * </ul>
 *
 */
public final class DateExpressionEvaluator implements Serializable
{
	/**  Supports serialization. */
	private static final long serialVersionUID = 6633286374992477074L;
	/** negation */
	private final boolean negation;
	/** expectedDateCompareValue */
	private final int expectedDateCompareValue;
	/** staticDate, null if not a specified date.  */
	private final APDate staticDate;
	/** dateValueExpression, identifies what Xpath expression points to the date or #today, #yesterday, or #tomorrow.*/
	private final String dateValueExpression;
	/** Adjustments applied to the date value. */
	private final Adjustment[] adjustments;
	
	/**
	 * An individual year, month, or day adjustment.
	 * Amounts are specified by a signed number followed by the letters y, m, or d; a number without a unit is a number of days.
	 * The letter p is skipped.
	 */
	public static final class Adjustment implements Serializable, Comparable<Adjustment>
	{
		/** Supports serialization. */
		private static final long serialVersionUID = 1362030483895482692L;
		/** DAY_UNIT */
		private static final String DAY_UNIT = "d";
		/** MONTH_UNIT */
		private static final String MONTH_UNIT = "m";
		
		/** YEAR_UNIT */
		private static final String YEAR_UNIT = "y";
		/**
		 * After a number, p counts as a day unit; anywhere else it is skipped.
		 */
		private static final String P = "p";
		/**
		 * All four letters are returned as tokens, so "+4d-18y" tokenizes to "+4", "d", "-18",
		 * "y".
		 */
		private static final String DELIMITERS = "pymd";
		/**
		 * A zero-length result makes applyTo return its date argument unchanged.
		 */
		private static final Adjustment[] NONE = new Adjustment[0];
		private final int units;
		private final int amount;
		
		private Adjustment(int units, int amount)
		{
			this.units = units;
			this.amount = amount;
		}
		
		public void applyTo(APDate date)
		{
			Calendar calendar = date.get();
			// Calendar.add carries into larger fields, so adding 40 days moves into a later month.
			calendar.add(units, amount);
		}
		/**
		 * Parse the adjustmentExpression.
		 * 
		 * @param adjustmentExpression String containing the adjustment items.
		 * @return Adjustment[] The array of adjustments to be applied.
		 */
		@SuppressWarnings("boxing")
		public static Adjustment[] parse(String adjustmentExpression)
		{
			// Whitespace and case are dropped first, so "+ 4 D" parses like "+4d".
			String parsedExpression = stripAllWhiteSpaceFrom(adjustmentExpression);
			parsedExpression = parsedExpression.toLowerCase(LocaleStore.getSystemLocale());
			StringTokenizer tokenizer = new StringTokenizer(parsedExpression, DELIMITERS, true);
			List<Adjustment> adjustments = new ArrayList<Adjustment>();
			
			int adjustmentAmount = 0;
			boolean previousWasNumber = false;
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				// A letter counts as a unit only right after a number. Any other y, m or d goes to
				// parseInt and throws NumberFormatException.
				if (DELIMITERS.contains(token)&&previousWasNumber)
				{
					int units = 0;

					if(YEAR_UNIT.equals(token))
					{
						units = Calendar.YEAR;
					}
					else if(MONTH_UNIT.equals(token))
					{
						units = Calendar.MONTH;
					}
					else if(P.equals(token))
					{
						units = Calendar.DAY_OF_MONTH;
					}
					else
					{
						units = Calendar.DAY_OF_MONTH;
					}
					// A zero amount followed by a unit, such as "0y", adds nothing.
					if (adjustmentAmount != 0)
					{
						adjustments.add(new Adjustment(units, adjustmentAmount));
					}
					previousWasNumber = false;
				}
				else
				{
					//A period marker carries no amount of its own.
					if (token.equals(P))
					{
						continue;
					}
					// parseInt accepts a leading sign, and a sign does not carry over. "-1y2d"
					// gives minus one year and plus two days.
					adjustmentAmount = Integer.parseInt(token);
					previousWasNumber = true;
				}
			}
			
			//if we have a number but no units character its days;
			if (previousWasNumber)
			{
				// A trailing bare number is days, so "4y5" gives four years and five days.
				adjustments.add(new Adjustment(Calendar.DAY_OF_MONTH, adjustmentAmount));
			}
			
			if (adjustments.isEmpty())
			{
				return NONE;
			}
			else
			{
				// Sorting fixes the order of application. "+3d+1y" runs years first, then days.
				Collections.sort(adjustments);
				return ArrayHelper.copyToArray(adjustments, Adjustment.class);
			}
		}
		/**
		 * Applies the date adjustments on the ap date. If we have no adjustments this will return date.
		 * 
		 * @param date the <code>APDate</code> subjected to adjustment
		 * @param adjustments The list of adjustments to apply.
		 * @return The adjusted copy of date.
		 */
		public static APDate applyTo(APDate date, Adjustment[] adjustments)
		{
			if (adjustments.length == 0)
			{
				return date;
			}
			// Adjustments go to a clone rather than the argument. With none, the argument itself
			// is returned, not a copy.
			APDate copy = (APDate)date.clone();
			for (Adjustment adjustment : adjustments)
			{
				adjustment.applyTo(copy);
			}
			return copy;
		}
		/**
		 * Orders by unit; negative adjustments order the units in reverse and come before positive ones.
		 * @param other the object to compare
		 * @return a negative value if it should occur before other, a positive value if after, or 0
		 */
		@Override
		@SuppressWarnings("boxing")
		public int compareTo(Adjustment other)
		{
			// Calendar.YEAR < MONTH < DAY_OF_MONTH, so positive adjustments run year, month, day
			// and negative ones run day, month, year, all negative ones before the positive ones.
			return (amount < 0 ? -units : units) - (other.amount < 0 ? -other.units : other.units);
		}
		/**
		 * @return A <code>String</code> representation of the content of the object.
		 */
		@Override
		public String toString()
		{
			StringBuilder stateAsString = new StringBuilder("Adjustment[");
			stateAsString.append("units=");
			if (Calendar.YEAR == units)
			{
				stateAsString.append("YEAR");
			}
			else if (Calendar.MONTH == units)
			{
				stateAsString.append("MONTH");
			}
			else
			{
				stateAsString.append("DAY");
			}
			stateAsString.append(", amount=");
			stateAsString.append(amount);
			stateAsString.append(']');
			return stateAsString.toString();
		}
	}
	/**
	 * Create a date comparison from an expression such as before(...), after(...), or their negated forms,
	 * whose parentheses hold a date value expression with optional adjustments.
	 * 
	 * @param expression The comparison expression.
	 */
	public DateExpressionEvaluator(String expression)
	{
		// Example: "!before(#today - 18y)" gives negation true, an expected value of -1, a
		// dateValueExpression of "#today" and the adjustment "-18y".
		String parsedExpression = stripAllWhiteSpaceFrom(expression);
		negation = getNegation(parsedExpression);
		expectedDateCompareValue = getExpectedDateCompareValue(negation, parsedExpression);

		int leftParenPos = parsedExpression.indexOf('(');
		int rightParenPos = parsedExpression.lastIndexOf(')');	
		String calculatedDateValueExpression = parsedExpression.substring(leftParenPos + 1, rightParenPos);
		int quoteStartPos = calculatedDateValueExpression.indexOf('\'');
		int quoteEndPos = calculatedDateValueExpression.lastIndexOf('\'');
		
		// The text between the outer quotes becomes a fixed date. Without both quotes the date
		// comes from dateValueExpression when evaluated.
		if (quoteStartPos > -1 && quoteEndPos > -1)
		{	
			APDate parseDate = null;
			try
			{
				parseDate = APDate.parse(calculatedDateValueExpression.substring(quoteStartPos + 1, quoteEndPos));
			}
			catch (APException pe)
			{
				// an unparseable date leaves staticDate null
			}
			staticDate = parseDate;
		}
		else
		{
			staticDate = null;
		}
			
		// The search starts after the closing quote so that dashes inside a quoted date are not
		// taken as an adjustment. Without quotes quoteEndPos is -1 and the search starts at 0. The
		// first sign of either kind starts the adjustments, so "+4d-18y" keeps both.
		int arithmeticOperationPos = calculatedDateValueExpression.indexOf('-', quoteEndPos +1);
		int plusPos = calculatedDateValueExpression.indexOf('+', quoteEndPos + 1);
		if (arithmeticOperationPos == -1 || (plusPos > -1 && plusPos < arithmeticOperationPos))
		{
			arithmeticOperationPos = plusPos;
		}

		if (arithmeticOperationPos > -1)
		{
			// In the quoted case this keeps the quotes, but staticDate takes precedence when
			// evaluating.
			dateValueExpression = calculatedDateValueExpression.substring(0, arithmeticOperationPos);
			String adjustmentValue = calculatedDateValueExpression.substring(arithmeticOperationPos);
			adjustments = Adjustment.parse(adjustmentValue);
		}
		else
		{
			dateValueExpression = calculatedDateValueExpression;
			adjustments = Adjustment.NONE;
		}
		
	}
	/**
	 * Create an adjustable date expression using the date and the optional
	 * adjustments.
	 * 
	 * @param date A date, or #today, #yesterday, or #tomorrow.
	 * @param adjustmentExpression Optional adjustments that are applied to the date value.
	 * @throws APException Thrown if the date or the adjustment expression cannot be parsed.
	 */
	public DateExpressionEvaluator(String date, String adjustmentExpression) throws APException
	{
		negation = false;
		expectedDateCompareValue = 0;
		dateValueExpression = date;
		// #today, #yesterday and #tomorrow are resolved at evaluation time. Any other date must
		// parse now or APException is thrown.
		if (todayYesterdayOrTomorrow(date) == null)
		{
			staticDate = APDate.parse(date);
		}
		else
		{
			staticDate = null;
		}
		
		try 
		{
			adjustments = Adjustment.parse(adjustmentExpression);
		}
		catch (NumberFormatException nfe)
		{
			throw new APException("Adjustment expression="+adjustmentExpression+" was unparseable",nfe);
		}
	}
	/**
	 * Removes all white space from the content associated with this object.
	 * @param value the content to strip
	 * @return the stripped <code>String</code>content
	 */
	private static String stripAllWhiteSpaceFrom(String value)
	{
		char[] valueAsArray = value.toCharArray();
		StringBuilder noWhiteSpaceValue = new StringBuilder(valueAsArray.length);
		for (int ix = 0; ix < valueAsArray.length; ++ix)
		{
			if (!Character.isWhitespace(valueAsArray[ix]))
			{
				noWhiteSpaceValue.append(valueAsArray[ix]);
			}
		}
		return noWhiteSpaceValue.toString();
	}
	private static boolean getNegation(String comparisonExpression)
	{
		// Whitespace is already removed, so "! before(...)" is negated too.
		return comparisonExpression.startsWith("!");
	}
	private static int getExpectedDateCompareValue(boolean negation, String comparisonExpression)
	{
		String compareExpression = comparisonExpression; 
		if (negation)
		{
			compareExpression = compareExpression.substring(1);
		}

		// Names are matched case-sensitively as prefixes. Any other name gives 0, which means
		// equality.
		if (compareExpression.startsWith("before") || compareExpression.startsWith("DateBefore"))
		{
			return -1;
		}
		if (compareExpression.startsWith("after") || compareExpression.startsWith("DateAfter"))
		{
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Return today's date.
	 * 
	 * @return APDate Today's date.
	 * @throws APException Thrown if an error is encountered in getting today's date.
	 */
	public static APDate getToday() throws APException
	{
		return APDate.today();
	}
	
	/**
	 * Return tomorrow's date.
	 * 
	 * @return APDate Tomorrow's date.
	 * @throws APException Thrown if an error is encountered in getting today's date.
	 */
	public static APDate getTomorrow() throws APException
	{
		return getToday().addDays(1);
	}
	
	/**
	 * Return yesterday's date.
	 * 
	 * @return APDate Yesterday's date.
	 * @throws APException Thrown if an error is encountered in getting today's date.
	 */
	public static APDate getYesterday() throws APException
	{
		return getToday().addDays(-1);
	}
	/**
	 * Parse the dateValueExpression and if it matches #today, #yesterday, or #tomorrow return 
	 * today's, yesterday's, or tomorrow's date as an APDate.
	 * 
	 * @param dateValueExpression The Xpath representing the date we are adjusting.
	 * @return APDate representing #today, #yesterday, or #tomorrow or null.
	 * @throws APException Thrown if an error is encountered while preforming this operation.
	 */
	public static APDate todayYesterdayOrTomorrow(String dateValueExpression) throws APException
	{
		// Case-insensitive prefix match, so "#TODAY" and "#today/x" both mean today.
		String lowerDateValueExpression = dateValueExpression.toLowerCase(LocaleStore.getSystemLocale());
		if (lowerDateValueExpression.startsWith("#today"))
		{
			return getToday();
		}
		
		if (lowerDateValueExpression.startsWith("#tomorrow"))
		{
			return getTomorrow();
		}
		
		if (lowerDateValueExpression.startsWith("#yesterday"))
		{
			return getYesterday();
		}
		return null;
	}
	
	/**
	 * Return the given date with the adjustments applied.
	 * 
	 * @param date A date, or #today, #yesterday, or #tomorrow.
	 * @param adjustmentExpression The adjustments to apply.
	 * @return the adjusted date
	 * @throws APException Thrown if the date or the adjustment expression cannot be parsed.
	 */
	@SuppressWarnings("boxing")
	public static APDate evaluate(String date, String adjustmentExpression) throws APException
	{
		DateExpressionEvaluator evaluator = new DateExpressionEvaluator(date, adjustmentExpression);
		// The null provider is consulted only when staticDate is null and the date is not #today,
		// #yesterday or #tomorrow.
		return evaluator.getDateValue(null);
	}
	
	/**
	 * Return an APDate for the dateValueExpression, where dateValueExpression is a Xpath to a date in the document, or representative of today, yesterday, or tomorrow.
	 * 
	 * @param dateValueProvider IValueProvider interface for retrieving an APDate value.
	 * @return APDate for the dateValueExpression.
	 * @throws APException Thrown if an error is encountered while preforming this operation.
	 */
	private APDate getDateValue(IValueProvider<APDate> dateValueProvider) throws APException
	{
		APDate calculatedValue = null;
		if (staticDate != null)
		{
			calculatedValue = staticDate;
		}
		else
		{
			// Resolved on every call, so #today means the day of evaluation, not the day of
			// construction.
			APDate todayYesterdayOrTomorrow = todayYesterdayOrTomorrow(dateValueExpression);
			if (todayYesterdayOrTomorrow != null)
			{
				calculatedValue = todayYesterdayOrTomorrow;
			}
			else
			{
				calculatedValue = dateValueProvider.getValue(dateValueExpression);
			}
		}
		// A null date from the provider is returned as null without adjustment.
		if (calculatedValue != null)
		{
			calculatedValue = Adjustment.applyTo(calculatedValue, adjustments);
		}
		return calculatedValue;
	}
	
	/**
	 * Compare ourValue with incomingValue based on the expected comparison operator supplied,
	 * otherwise default to equality.
	 * 
	 * @param dateValueProvider IValueProvider interface for retrieving an APDate value.
	 * @param incomingValue APDate to compare.
	 * @return boolean true if the comparison expression is evaluated true, else false.
	 * @throws APException Thrown if an error is encountered while preforming this operation.
	 */
	@SuppressWarnings("boxing")
	public boolean matches(IValueProvider<APDate> dateValueProvider, APDate incomingValue) throws APException
	{
		APDate ourValue = getDateValue(dateValueProvider);
		boolean matches = false;
		// A match needs the sign of the comparison to equal the expected value; an expected value
		// of 0 requires equal dates.
		long comparison = APDate.compare(incomingValue, ourValue);
		if (comparison > 0  && expectedDateCompareValue > 0)
		{
			matches = true;
		}
		else if (comparison < 0  && expectedDateCompareValue < 0)
		{
			matches = true;
		}
		else if (comparison == 0  && expectedDateCompareValue == 0)
		{
			matches = true;
		}
		// Negation inverts the final result, so "!before(...)" also holds when the dates are
		// equal.
		if (!negation)
		{
			return matches;
		}
		return !matches;
	}
	
	/**
	 * Return a String representation of this object.
	 * 
	 * @return String Object identifier and attributes.
	 */
	@Override
	public String toString()
	{
		return "DateExpressionEvaluator [negation=" + negation + ", expectedDateCompareValue=" +
									expectedDateCompareValue + ", staticDate=" + staticDate + ", dateValueExpression=" +
									       dateValueExpression + ", adjustments=" + Arrays.toString(adjustments) + "]";
	}
	
}
