package com.quatator.xpath.jaxen.function;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.FunctionCallException;
import org.jaxen.function.CountFunction;

public class IntegerCount extends CountFunction {

	/**
	 * Evaluates the arguments and returns the whole-number result of a count function call.
	 * @param context The XPath context to use.
	 * @param args A <code>java.util.List</code> containing one XPath node set as an argument.
	 * @see org.jaxen.function.CountFunction#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		// Exactly one node-set argument is required.
		if (args.size() == 1) {
			// The count is a whole number kept as a Double, the one number type XPath compares.
			return CountFunction.evaluate(args.get(0));
		}

		throw new FunctionCallException("intCount() requires one argument.");
	}


}
