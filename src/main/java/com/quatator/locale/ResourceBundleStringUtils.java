package com.quatator.locale;

import com.quatator.utils.text.HtmlTransliterator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to provide methods to do substitutions on Strings that come from
 * Resource Bundles.  Some Strings will contain Resource Bundle properties
 * that need to be interpolated (resolved) whereas others might contain variable
 * substitutions that need to be done on retrieved values.  
 * 
 * Method makeSubstitutions will do both types of substitutions on a String.
 */
public final class ResourceBundleStringUtils {

	private static final String BEGIN_MARKER = "${";
	private static final String END_MARKER = "}";
	/**
	 * Matches resource bundle references such as ${rb:bundle:key} or $ { RB:bundle:key}, with rb
	 * in any case and no whitespace inside the trailing segments. Numeric placeholders like ${0}
	 * do not match, so they survive to the positional step.
	 */
	private static final Pattern RB_PROPERTY_PATTERN = Pattern.compile("\\$\\s*\\{\\s*[rR][bB]:[^\\s}]*:[^\\s}]*\\}");
	
	/**
	 * Private Constructor to prevent instantiation
	 */
	private ResourceBundleStringUtils(){
	}
	
	/**
	 * Returns the trimmed text between the first ${ and the first }, so "${ 2 }" gives "2". The
	 * argument must contain both markers in that order.
	 */
	private static String getCurlyBracedContents(String curlyBracedVariable){
		int begin = curlyBracedVariable.indexOf(BEGIN_MARKER)+2;
		int end = curlyBracedVariable.indexOf(END_MARKER);
		String value = curlyBracedVariable.substring(begin, end);
		return value.trim();
	}

	/**
	 * Take a String value which may contain parameter values which need to be
	 * filled in through dynamic variable substitution and do any parameter
	 * substitutions which are possible.
	 * 
	 * Parameters which are not numeric will receive no substitution
	 * 
	 * @param template A String possibly containing embedded resource bundle properties,
	 * dynamic content to be populated, or both
	 * @return  A string with all resource bundle references and parameter values
	 * interpolated
	 */
	public static String makeSubstitutions(String template){
		// The cast picks the array overload; a bare null would be ambiguous with the single String
		// overload.
		return makeSubstitutions(template, (Object[])null);
	}
	
	/**
	 * Take a String value which may contain parameter values which need to be
	 * filled in through dynamic variable substitution and do any parameter
	 * substitutions which are possible.
	 * 
	 * Parameters which are not numeric will receive no substitution
	 * 
	 * @param template A String possibly containing embedded resource bundle properties,
	 * dynamic content to be populated, or both
	 * @param positionalDynamicParameters An array of Objects to use to populate
	 * dynamic parameter values using their string representation
	 * @return  A string with all resource bundle references and parameter values
	 * interpolated
	 */
	public static String makeSubstitutions(String template,
			Object [] positionalDynamicParameters){
		
		ResourceBundleManager rbm = ResourceBundleManager.get();
		// A StringBuffer because the Matcher.appendReplacement form used below takes one.
		StringBuffer returnValue = new StringBuffer();
		// Without any ${ the whole template may itself be a property id; otherwise it is returned
		// as is, since no placeholder could be filled.
		if (template.indexOf(BEGIN_MARKER) == -1) {
			if(!ResourceBundleProperty.isResourceBundlePropertyId(template)){
				return template;
			}
			ResourceBundleProperty property =  ResourceBundleProperty.parse(template);
			// The template itself is passed as the default for the lookup.
			returnValue.append(rbm.getString(property, template));
		}else{

			Matcher rbPropertyMatcher = RB_PROPERTY_PATTERN.matcher(template);
			while(rbPropertyMatcher.find()){
				String rbPropertyGroup = rbPropertyMatcher.group();
				String rbPropertyId = rbPropertyGroup.substring(rbPropertyGroup.indexOf('{') + 1,
						rbPropertyGroup.length() - 1).trim();
				rbPropertyId = "rb" + rbPropertyId.substring(2);
				ResourceBundleProperty property = ResourceBundleProperty.parse(rbPropertyId);
				String propertyValue = rbm.getString(property, rbPropertyId);
				// quoteReplacement keeps $ and \ in looked-up values literal instead of reading
				// them as group references.
				rbPropertyMatcher.appendReplacement(
						returnValue, 
						Matcher.quoteReplacement(propertyValue));
			}
			rbPropertyMatcher.appendTail(returnValue);
		}
		
		// Now do dynamic variable substitutions on intermediate result from above RB property replacements
		if(positionalDynamicParameters==null || positionalDynamicParameters.length<=0){
			// With no parameters, positional placeholders such as ${0} stay in the result as
			// written.
			return returnValue.toString();
		}
		
		StringBuilder replacement = new StringBuilder();
		int position = 0;
		int startMarker = returnValue.indexOf(BEGIN_MARKER);
		while (startMarker > -1) {

			// Append any characters leading up to substitution
			replacement.append(returnValue.substring(position, startMarker));

			// Find the closing curly brace following the start marker
			int endMarker = returnValue.indexOf(END_MARKER, startMarker + 2);

			// Every ${ needs a later }; otherwise the whole call fails, quoting the original
			// template.
			if (endMarker == -1) {
				throw new IllegalArgumentException(
						"Mismatched curly braces found in " + template);
			}

			// Parse the int value between the curly braces
			String curleyBracedContents = returnValue.substring(startMarker,
					endMarker + 1);
			String possibleIndexValue = getCurlyBracedContents(curleyBracedContents);
			String substitutionValue = null;
			try {

				// Contents are trimmed, so ${ 1 } uses index 1. A numeric index must lie within
				// the array and name a non-null element; only non-numeric contents keep their
				// text. Example: "Hi ${0}, ${x}" with {"there"} gives "Hi there, ${x}".
				int index = Integer.parseInt(possibleIndexValue);
				substitutionValue = positionalDynamicParameters[index]
						.toString();
				
			} catch (NumberFormatException nfe) {

				// Could not find a number between curly braces, so do no substitution
				substitutionValue = curleyBracedContents;

			}
			replacement.append(substitutionValue);
			position = endMarker + 1;
			// Scanning resumes at the closing brace and values go into a separate builder, so a ${
			// inside a substituted value is never expanded again.
			startMarker = returnValue.indexOf(BEGIN_MARKER, endMarker);
		}
		// Append any characters following the last substitution
		replacement.append(returnValue.substring(position));
		return replacement.toString();
	}

	/**
	 * Take a String value which may contain parameter values which need to be
	 * filled in through dynamic variable substitution and do any parameter
	 * substitutions which are possible.
	 * 
	 * Parameters which are not numeric will receive no substitution
	 * 
	 * @param template A String possibly containing embedded resource bundle properties,
	 * dynamic content to be populated, or both
	 * @param parameter1 Value to substitute for parameter 1 (even if parameter 1 not present)
	 * @return  A string with all resource bundle references and parameter values
	 * interpolated
	 */
	public static String makeSubstitutions(String template, String parameter1) {

		// parameter1 fills ${0}, not ${1}; indexes are zero-based.
		String[] parameters = {parameter1};
		return makeSubstitutions(template, parameters);
	}

	/**
	 * Take a String value which may contain parameter values which need to be
	 * filled in through dynamic variable substitution and do any parameter
	 * substitutions which are possible.
	 * 
	 * Parameters which are not numeric will receive no substitution
	 * 
	 * @param template A String possibly containing embedded resource bundle properties,
	 * dynamic content to be populated, or both
	 * @param parameter1 Value to substitute for parameter 1 (even if parameter 1 not present)
	 * @param parameter2 Value to substitute for parameter 2 (even if parameter 2 not present)
	 * @return  A string with all resource bundle references and parameter values
	 * interpolated
	 */
	public static String makeSubstitutions(String template,
			String parameter1, String parameter2) {

		String[] parameters = {parameter1, parameter2};
		return makeSubstitutions(template, parameters);
	}

	/**
	 * Take a String value which may contain parameter values which need to be
	 * filled in through dynamic variable substitution and do any parameter
	 * substitutions which are possible.
	 * 
	 * Parameters which are not numeric will receive no substitution
	 * 
	 * @param template A String possibly containing embedded resource bundle properties,
	 * dynamic content to be populated, or both
	 * @param parameter1 Value to substitute for parameter 1 (even if parameter 1 not present)
	 * @param parameter2 Value to substitute for parameter 2 (even if parameter 2 not present)
	 * @param parameter3 Value to substitute for parameter 3 (even if parameter 3 not present)
	 * @return  A string with all resource bundle references and parameter values
	 * interpolated
	 */
	public static  String makeSubstitutions(String template, String parameter1, String parameter2, String parameter3) {
		String[] parameters = {parameter1, parameter2, parameter3};
		return makeSubstitutions(template, parameters);
	}
	
	/**
	 * Get a String value from the passed in Resource Bundle Name for a specified propertyKey.
	 * If no matching key is found, a null return value will be returned.
	 * Additionally, the query return value may include dynamic value place-holders which can
	 * be interpolated and bound by passing in <code>positionalDynamicParameters</code>.
	 * @param rbName The Resource Bundle Name to reference
	 * @param key  The lookup key
	 * @param encode  True to transliterate the output for <code>HTML</code>
	 * @param positionalDynamicParameters The optional dynamic parameters to bind to to the query result.
	 * @return  The reference to the found value or <code>null</code>.  The non-null return value may include
	 * unbound dynamic value parameters.
	 */
	public static String makeSubstitutions( final ResourceBundleName rbName, final String key, final boolean encode,
			final Object ... positionalDynamicParameters){
		IResourceBundle rb = ResourceBundleManager.get().getBundle(rbName);
		String template = rb.getString(key, null);
		// A missing key yields null, with no substitution or encoding attempted.
		if(template==null){
			return template;
		}
		
		// Parameters are bound before encoding so that inserted values are HTML-encoded too.
		String unencodedSequence = makeSubstitutions(template, positionalDynamicParameters);
		if(encode){
			return HtmlTransliterator.encode(unencodedSequence);			
		}
		return unencodedSequence;
	}

}
