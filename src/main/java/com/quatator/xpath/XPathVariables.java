package com.quatator.xpath;

import java.util.HashMap;

/**
 * A map of XPath variables keyed by qualified name. Please conform to the rules and restrictions found in
 * <a href="http://jdom.org/docs/apidocs/org/jdom2/xpath/XPathExpression.html#setVariable(java.lang.String,%20java.lang.Object)">
 * official JDOM XPath engine documentation</a>.
 * 
 */
public final class XPathVariables extends HashMap<QualifiedName, Object>{

	/**
	 * For Java serialization compatibility.
	 */
	private static final long serialVersionUID = 6249946468478345342L;

	/**
	 * Constructor.
	 */
	public XPathVariables() {
		// Keys are QualifiedName, so lookups match on both local name and namespace.
		super();
	}

	/**
	 * @param src
	 */
	public XPathVariables(XPathVariables src) {
		// A HashMap copy is shallow. The new map has its own entries but shares the key and value
		// objects with src.
		super(src);
	}
	
	@Override
	public String toString() {
		return "XPathVariables ["+ super.toString()  +"]";
	}
	
}
