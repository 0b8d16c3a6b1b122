/*
 * Ways to handle an invalid id reference, chosen from the removal flags.
 */
package com.quatator.domXML.refintegrity;

public enum InvalidIdRefHandlingMode {
	DO_NOTHING,
	/**
	 * Removes the whole element carrying the reference from its parent.
	 */
	REMOVE_AGGREGATE,
	REMOVE_IDREF;
}
