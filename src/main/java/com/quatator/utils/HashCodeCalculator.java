package com.quatator.utils;

/**
 * <p>Helper class to calculate a hashcode for class objects</p>
 */
public final class HashCodeCalculator {
	private static final int PRIME = 31; ///< Multiplier in hashcode calculation 
	/**
	 * Default constructor
	 */
	private HashCodeCalculator() {
	}	
	
	/**
	 * <p>Calculates a hash code over the individual Objects passed, in the manner of the List
	 * hashcode algorithm, but starting from PRIME.</p>
	 * @param contributors contributors to the hashCode. Null parameters contribute zero.
	 * @return The hash code based upon the contributors
	 */
	public static int calculate(Object... contributors) {		
		// For example, calculate(a, b) = 31 * (31 * 31 + h(a)) + h(b), and no contributors give
		// 31. Argument order matters, and int overflow wraps silently.
		int result = PRIME;
		for (Object contributor: contributors) {
			int contributorHashCode = (contributor != null) ?  contributor.hashCode() : 0;
			result = PRIME * result + contributorHashCode;
		}
		return result;
	}

}
