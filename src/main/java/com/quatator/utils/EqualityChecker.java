package com.quatator.utils;

/**
 * <p>Helper class to compare object lists</p>
 */
public final class EqualityChecker {
	
	/**
	 * Default constructor
	 */
	private EqualityChecker() {
	}	
	
	/**
	 * <p>Compares an arbitrarily length list. Always compares
	 * Objects in field 1 to field 2, field 3 to field 4 etc.</p>
	 * <p></p><pre>{@code
	 * Sample Code
	 * 
	 * Object a = "a";
	 * Object b = null;
	 * Object c = new Object();
	 * 
	 * boolean areEqual = EqualityChecker.areEqual(a, b, c, c);
	 * // result would be areEqual would be false
	 * areEqual = EqualityChecker.areEqual(b, b);
	 * // areEqual would be true
	 * areEqual = EqualityChecker.areEqual(c, c);
	 * // areEqual would be true
	 * 
	 * }</pre>
	 * @param duplesToCompare A list of duples - (e.g. field1 is compared with field2, field3 is compared with field4 etc).
	 * @return true if all is equal, otherwise false
	 * @throws IllegalArgumentException if the count of duplesToCompare is not an even, positive, integer
	 */
	public static boolean areEqual(Object...duplesToCompare) {
		final int totalCount = duplesToCompare.length;
		// Zero arguments and odd counts are both rejected. Passing a null Object[] as the var-args
		// throws NullPointerException at length.
		if (totalCount < 2 || (totalCount % 2) != 0) {
			throw new IllegalArgumentException("The argument count: " + totalCount + " is invalid. Only an even number of arguments are acceptable");
		}
		boolean areEqual = true; // true until it is false
		// The loop stops at the first unequal pair, so later pairs are never examined.
		for (int ix = 0; areEqual && ix < totalCount; ix += 2) {
			Object value1 = duplesToCompare[ix];
			Object value2 = duplesToCompare[ix + 1];
			if (value1 == value2) { // really this If can be eliminated by the next, however it has been broken out to assist readability
				areEqual = true;
			} 
			else if ( value1 == null || value2 == null) { // one is null
				areEqual = false;
			}
			else {
				// This uses value1's equals, so an asymmetric equals can give a different result
				// when a pair is swapped.
				areEqual = value1.equals( value2 );
			} 
		} 
		return areEqual;
	}

}
