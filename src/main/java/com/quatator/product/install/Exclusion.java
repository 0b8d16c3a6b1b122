package com.quatator.product.install;

/**
 * A rule that excludes resource names which either end with or contain a given token.
 */
public class Exclusion {
	public static final int ENDS_WITH = 1;
	public static final int CONTAINS = 2;

	private String token;
	/**
	 * Zero matches neither constant, so a rule with any type other than ENDS_WITH or CONTAINS
	 * never matches anything.
	 */
	private int type = 0;

	/**
	 * Create a new Exclusion.
	 * @param type One of ENDS_WITH or CONTAINS.
	 * @param token The token the value is tested against.
	 */
	public Exclusion( int type, String token )
	{
		this.type = type;
		this.token = token;
	}

	/**
	 * If the type is ENDS_WITH and the value specified 'value' is the ending suffix for this rule it is a match, otherwise not a match.
	 * If the type is CONTAINS and the value specified 'value' contains the token specified for this rule it is a match, otherwise not a match.
	 * All other type values never match.
	 * @param value String to check for a match.
	 * @return true if this rule matches the value specified, false otherwise.
	 */
	public boolean matches( String value )
	{
		// Matching is case-sensitive, and a null value throws NullPointerException for either
		// type.
		if ( type == ENDS_WITH )
			return value.endsWith( token );
		else if ( type == CONTAINS )
			return value.indexOf( token ) > -1;
		else
			return false;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder stateAsString = new StringBuilder();

		// An unknown type adds no keyword, so the text starts with the space, e.g. " 'tmp'".
		if ( type == ENDS_WITH )
			stateAsString.append( "ends with" );
		else if ( type == CONTAINS )
			stateAsString.append( "contains" );

		stateAsString.append( " '" );
		stateAsString.append( token );
		stateAsString.append( "'" );

		return stateAsString.toString();
	}

	/**
	 * Returns the Exclude sequence passed as a String.
	 * @param exclusions an array of Exclusions.
	 * @return All the exclusions in sequence represented as a string.
	 */
	public static String asString( Exclusion[] exclusions )
	{
		StringBuilder stateAsString = new StringBuilder();
		stateAsString.append( '[' );

		// Every element is followed by a space, e.g. two rules give "[ends with '.bak' contains
		// 'tmp' ]". An empty array gives "[]".
		for ( int ix = 0; ix < exclusions.length; ix++ )
		{
			stateAsString.append( exclusions[ix] );
			stateAsString.append( ' ' );
		}

		stateAsString.append( ']' );
		return stateAsString.toString();
	}

	/**
	 * A static helper routine for determining if a target value matches one of the exclusions specified.
	 * @param value String value to test for a rule match.
	 * @param exclusions an array of Exclusions.
	 * @return true if the value specified matches at least one of the exclusions, false otherwise. Note: if the array is empty, this method returns false.
	 */
	public static boolean matchesOneOf( String value, Exclusion[] exclusions )
	{
		// Returns on the first match, so order changes only how many rules are tested. A null
		// element throws once it is reached.
		for ( int ix = 0; ix < exclusions.length; ix++ )
			if ( exclusions[ix].matches( value ) )
				return true;

		return false;
	}
}
