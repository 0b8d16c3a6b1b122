package com.quatator.domXML.transform;

/**
 * Represents the types of possible transformers.
 *
 */
public enum TransformerType {

	/**
	 * Names are matched case-sensitively against the configuration type attribute.
	 */
	XSLT, link, java, aggregator
}
