/*
 * Wraps a failure in compiling or evaluating an XPath expression together with its cause, and
 * keeps the expression string so that getMessage can append it to the base message.
 */
package com.quatator.xpath;

import com.quatator.shared.APException;

/**
 * An exception for failures involving XPATH expression processing.
 * 
 */
public final class XPathException extends APException {

	private static final long serialVersionUID = -268257187920921319L;
	
	private final String xPathExpression;

	/**
	 * Constructor for XPathException.
	 */
	public XPathException(String message, Throwable cause, String xPathExpression) {
		super(message, cause);
		this.xPathExpression = xPathExpression;
	}


	@Override
	public String getMessage() {
		final StringBuilder stateAsString = new StringBuilder(super.getMessage());
		// For example, message "Unparsable XPath expression" with expression "a[" gives
		// "Unparsable XPath expression, XPath expression with issue= a[".
		stateAsString.append(", XPath expression with issue= ").append(this.xPathExpression);
		return stateAsString.toString();
	}

}
