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
 * A class representing the "dateAdd" function for XPath evaluation.  The function
 * can be evaluated against certain date expressions in the style of the DateExpressionEvaluator
 * 
 * The duration is an ISO8601 duration of the format PnYnMnD.
 * 
 * @see com.quatator.date.DateExpressionEvaluator 
 */
public final class DateAdd implements Function {

	private static final Logger LOGGER = LoggingManager.getLogger(DateAdd.class.getPackage().getName());

	/*
	   * (non-Javadoc)
	   * 
	   * @see org.jaxen.Function#call(org.jaxen .Context, java.util.List)
	   */
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		// Exactly two arguments are required. Any other count fails the evaluation.
		if (args.size() == 2) {			
			return evaluate(args.get(0), args.get(1), context.getNavigator());
		}

		throw new FunctionCallException("dateAdd() requires two arguments.");
	}

	private String evaluate(Object dateInArg, Object durationArg, Navigator nav) throws FunctionCallException {
		// A blank input date returns this empty string and not an error. The duration is then
		// never evaluated or checked.
		String date = "";

		try {
			String dateIn = StringFunction.evaluate(dateInArg, nav);
			if (!StringUtilities.isEmptyOnTrim(dateIn)) {				
				String duration = StringFunction.evaluate(durationArg, nav);
				date = DateCalculator.addDuration(dateIn, duration);
			}

		} catch (IllegalArgumentException e) {
			// Logs the raw argument objects, not their string values.
			LOGGER.severe("invalid arguments for dataAdd function : '" + dateInArg + "' , " + durationArg);
			// Wrapping the exception makes Jaxen report the whole expression as failed and not
			// just return false.
			throw new FunctionCallException(e);
		}

		return date;

	}
}
