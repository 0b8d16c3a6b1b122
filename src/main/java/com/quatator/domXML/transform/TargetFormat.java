package com.quatator.domXML.transform;

import com.quatator.type.ExtensibleEnum;

/**
 * Represent the possible target formats for a transformation operation.
 * <p>
 * This class is an extensible enum, so further target formats can be created.
 * </p>
 *
 */
public class TargetFormat extends ExtensibleEnum<TargetFormat> {

	/**
	 * ACORD Standard format.
	 */
	public static final TargetFormat ACORDStandard = new TargetFormat("ACORDStandard");

	/**
	 * ACORD Simplified format.
	 */
	public static final TargetFormat ACORDSimplified = new TargetFormat("ACORDSimplified");

	/**
	 * Work item format with down fill.
	 */
	public static final TargetFormat ACORDWorkItemDownFill = new TargetFormat("ACORDWorkItemDownFill");

	/**
	 * Work item format with up fill.
	 */
	public static final TargetFormat ACORDWorkItemUpFill = new TargetFormat("ACORDWorkItemUpFill");

	/**
	 * Catch all use case.
	 */
	public static final TargetFormat ANY = new TargetFormat("ANY");

	/**
	 * Constructor.
	 *
	 * @param targetFormat
	 *            the name of the target format.
	 */
	public TargetFormat(final String targetFormat) {
		// Passing the class keeps this name within TargetFormat's own set of values, which valueOf
		// searches by the same class.
		super(targetFormat, TargetFormat.class);
	}

	/**
	 * Returns the target format with the given name.
	 *
	 * @param name
	 *            the name of the target format.
	 *
	 * @return the matching target format.
	 */
	public static TargetFormat valueOf(final String name) {
		// Used for the "targetFormat" configuration attribute. Aggregators with ANY are reachable
		// only by name, never by LOB and format.
		return valueOf(name, TargetFormat.class);
	}

}
