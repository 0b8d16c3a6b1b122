package com.quatator.xpath.jaxen.function;

import com.quatator.logging.LoggingManager;
import com.quatator.utils.text.StringUtilities;
import com.quatator.xpath.function.DateCalculator;

import java.util.List;
import java.util.logging.Logger;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * A class representing the "dateAfter" function for XPath evaluation.
 */
public final class DateAfter implements Function {

	private static final Logger LOGGER = LoggingManager.getLogger(DateAfter.class.getPackage().getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		// Exactly two arguments are required.
		if (args.size() == 2) {
			return evaluate(args.get(0), args.get(1), context.getNavigator());
		}

		throw new FunctionCallException("date compare requires two arguments.");
	}

	/**
	 * Compare two dates
	 * 
	 * @param date1Arg
	 * @param date2Arg
	 * @param nav
	 * @return true if the first date is after the second
	 * @throws FunctionCallException
	 */
	protected boolean evaluate(Object date1Arg, Object date2Arg, Navigator nav) throws FunctionCallException {

		try {
			String date1 = StringFunction.evaluate(date1Arg, nav);
			String date2 = StringFunction.evaluate(date2Arg, nav);
			
			// A blank value on either side gives false, not an error. The negation of this call is
			// therefore true for blank input.
			if (StringUtilities.isEmptyOnTrim(date1) || StringUtilities.isEmptyOnTrim(date2)) {
				return false;
			}
			
			int returnValue = DateCalculator.compare(date1, date2);
			// Strictly later only. Because both times are cleared, two values on the same day give
			// false.
			return returnValue > 0 ? true : false;
		} catch (IllegalArgumentException e) {
			LOGGER.severe("invalid arguments for dataAfter function : " + date1Arg + " , " + date2Arg);
			// An unparsable date fails the evaluation and does not yield false.
			throw new FunctionCallException(e);
		}
	}

}
