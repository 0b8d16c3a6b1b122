package com.quatator.xpath;

import org.jdom2.Namespace;

/**
 * Constants associated with XPath definitions
 * 
 */
public interface IXPathConstants {
	
	/** A namespace commonly used in XPath expressions. */
	public String QUATATOR_URI = "http://www.vendor.example";
	
	/** A namespace instance created from {@link #QUATATOR_URI} with the prefix "ap". */
	public Namespace QUATATOR_NS = Namespace.getNamespace("ap", QUATATOR_URI);
	
}
