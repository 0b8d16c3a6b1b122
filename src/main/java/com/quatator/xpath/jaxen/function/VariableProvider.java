/*
 * Jaxen function that parses its first argument as a qualified name and returns the value of that
 * variable from the XPathVariableStore variables.
 */
package com.quatator.xpath.jaxen.function;

import com.quatator.xpath.QualifiedName;
import com.quatator.xpath.XPathVariableStore;
import com.quatator.xpath.XPathVariables;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public final class VariableProvider implements Function {

	public VariableProvider() {
	}

	public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
		
		if (!args.isEmpty()) {
			XPathVariables variables = XPathVariableStore.getVariables();
			// The argument must already be a String, or this cast fails with a ClassCastException.
			// Any extra arguments are ignored.
			String qualifiedName = (String)args.get(0);
			QualifiedName qName = QualifiedName.parse(qualifiedName);
			return variables.get(qName);
		}
		
		throw new FunctionCallException("getVar() requires one argument.");
	}
}
