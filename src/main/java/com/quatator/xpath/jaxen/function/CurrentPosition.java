/*
 * Jaxen function that looks up the current index for the element path in its first argument
 * through IndexCalculator, and returns it as a 1-based double.
 */
package com.quatator.xpath.jaxen.function;

import com.quatator.xpath.function.IndexCalculator;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public final class CurrentPosition implements Function {
	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		
		if (!args.isEmpty()) {
			// When there is no index manager or no index state, the -1 result becomes 0.0.
			int index = IndexCalculator.getCurrentIndex((String)args.get(0));
			// 0-based index to 1-based
			return (double)(index + 1);
		}
		throw new FunctionCallException("currentPosition() requires one argument.");
	}
}
