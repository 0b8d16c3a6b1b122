/*
 * Builds an XPath factory on top of the JDOM2 default XPath factory, and registers nine custom
 * Jaxen functions when it is constructed. Every registration goes into the XPathFunctionContext
 * instance returned by getInstance(). Functions in the example namespace are also registered with
 * no namespace, and so are their aliases.
 */
package com.quatator.xpath.jaxen;

import com.quatator.xpath.XPathFactory;
import com.quatator.xpath.jaxen.function.CurrentPosition;
import com.quatator.xpath.jaxen.function.DateAdd;
import com.quatator.xpath.jaxen.function.DateAfter;
import com.quatator.xpath.jaxen.function.DateAfterOrEquals;
import com.quatator.xpath.jaxen.function.DateBefore;
import com.quatator.xpath.jaxen.function.DateBeforeOrEquals;
import com.quatator.xpath.jaxen.function.DateEquals;
import com.quatator.xpath.jaxen.function.IntegerCount;
import com.quatator.xpath.jaxen.function.VariableProvider;

import org.jaxen.Function;
import org.jaxen.XPathFunctionContext;

public final class JaxenXPathFactory extends XPathFactory {

	public JaxenXPathFactory() {
		super(org.jdom2.xpath.XPathFactory.instance());
		
		// The trailing strings are aliases. Because the namespace matches, "DateAfter" can also be
		// called with or without a prefix.
		this.registerCustomFunction("http://www.functions.example", "dateAfter", new DateAfter(), "DateAfter");
		this.registerCustomFunction("http://www.functions.example", "dateBefore", new DateBefore(), "DateBefore");
		this.registerCustomFunction("http://www.functions.example", "dateEquals", new DateEquals(), "DateEquals");
		this.registerCustomFunction("http://www.functions.example", "dateAfterOrEquals", new DateAfterOrEquals());
		this.registerCustomFunction("http://www.functions.example", "dateBeforeOrEquals", new DateBeforeOrEquals());
		this.registerCustomFunction("http://www.functions.example", "dateAdd", new DateAdd());
		this.registerCustomFunction("http://www.functions.example", "currentPosition", new CurrentPosition());
		this.registerCustomFunction("http://www.functions.example", "getVar", new VariableProvider());
		this.registerCustomFunction("http://www.functions.example", "intCount", new IntegerCount());
	}
	
	/**
	 * Registers a function with the XPath system.
	 * @param namespaceURI
	 * @param localName
	 * @param function
	 * @param aliases
	 */
	@Override
	public void registerCustomFunction(String namespaceURI, String localName, Object function, String... aliases) {
		// Any object that is not a Jaxen Function fails here with a ClassCastException, before
		// anything is registered.
		final Function customFunction = (Function)function;
		final XPathFunctionContext xPathFunctionContext = (XPathFunctionContext)XPathFunctionContext.getInstance();
		xPathFunctionContext.registerFunction(namespaceURI, localName, customFunction);
		
		boolean registerNoNameSpaceVersion = false;
		// By registering the function with the null namespace we can also support 
		// programmer error 
		if( "http://www.functions.example".equals(namespaceURI) ) {
			// Only this namespace also gets a copy under the null namespace, so an unprefixed call
			// such as dateAfter(a, b) resolves to the same function.
			registerNoNameSpaceVersion = true;
			xPathFunctionContext.registerFunction(null, localName, customFunction);	
		}
		
		// Give the function some aliases as well
		for (String s : aliases) {
			// Each alias gets the namespaced entry, plus a null-namespace entry when the flag
			// above is set. An empty alias array adds nothing.
			xPathFunctionContext.registerFunction(namespaceURI, s, customFunction);
			if( registerNoNameSpaceVersion) {
				xPathFunctionContext.registerFunction(null, s, customFunction);
			}
		}
	}
}
