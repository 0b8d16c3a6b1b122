/*
 * Splits a predicate text into one SpecialExpression per "&&"-separated term and compares those
 * terms with strings, other expressions or positions. parse classifies each term as POSITION_TYPE,
 * ATTRIBUTE_TYPE or ELEMENT_TYPE by looking for "position()" and "@", then stores the text left of
 * "=" as token and the right side as value. The matches methods compare against value, and use a
 * substring search when value holds several '|'-separated alternatives.
 */
package com.quatator.domXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpecialExpression implements Serializable{
	
	private static final long serialVersionUID = 5746948673686117090L;

	private static final String POSITION_TOKEN = "position()";
	private static final String MULTIPLE_SPECIAL_EXPRESSION_DELIMITER = "&&";
		
	// -1 unknown, 1 attribute, 2 position, 3 attribute or value
	private int expressionType = ElementPathExpression.NO_TYPE;
	private String token;
	private String value;
	private String originalExpression;

	/**
	 * Default constructor.
	 */
	public SpecialExpression() {
		super();
	}
	
	/**
	 * Constructor with passed values.
	 */
	public SpecialExpression(int expressionType, final String token, final String value, final String originalExpression) {
		super();
		this.expressionType = expressionType;
		this.token = token;
		this.value = value;
		this.originalExpression = originalExpression;
	}
	
    public static List<SpecialExpression> parse(String expressionIn) {
        List<SpecialExpression> listOfSpecialExpressions = new ArrayList<SpecialExpression>(1);

        // "&&" holds no regex metacharacters, so split cuts on it literally; for example,
        // "position()=2 && @type=\"A\"" yields two trimmed terms.
        String[] expressionParser = expressionIn.split(MULTIPLE_SPECIAL_EXPRESSION_DELIMITER);
        for (int i = 0; i < expressionParser.length; i++) {
            String expression = expressionParser[i].trim();
            int startIndex = expression.indexOf(POSITION_TOKEN);

            SpecialExpression specialExpression = new SpecialExpression();
            specialExpression.originalExpression = expression;

            // The term is added before its fields are filled, so it stays in the list even when
            // the bare-position branch below ends the iteration early with continue.
            listOfSpecialExpressions.add(specialExpression);

            if (-1 != startIndex) {
                /*
                 * This is a position expression.
                 */
                specialExpression.expressionType = ElementPathExpression.POSITION_TYPE;
                // The first "=" after the token ends it; with no "=" indexOf gives -1 and
                // substring throws StringIndexOutOfBoundsException.
                int endIndex = expression.indexOf("=", startIndex + 1);

                // For "position() = 3" the token becomes "position()" and the value, taken
                // unquoted after the "=", becomes "3".
                specialExpression.token = expression.substring(startIndex, endIndex);
                specialExpression.token = specialExpression.token.trim();

                startIndex = endIndex + 1;
                specialExpression.value = expression.substring(startIndex).trim();

            } else {
                /*
                 * This is an attribute or value expression, or a bare position.
                 */
                startIndex = expression.indexOf("@");

                if (-1 != startIndex) {
                    specialExpression.expressionType = ElementPathExpression.ATTRIBUTE_TYPE;
                    // Skipping the "@" keeps it out of the token, so "@type=\"A\"" gives the token
                    // "type".
                    ++startIndex;
                } else {
                    startIndex = 0;
                    // The search starts after the first character, so an "=" at index 0 is not
                    // seen.
                    int equalSign = expression.indexOf("=", startIndex + 1);
                    if (equalSign == -1) {
                        specialExpression.expressionType = ElementPathExpression.POSITION_TYPE;
                        specialExpression.token = POSITION_TOKEN;
                        specialExpression.value = expression.trim();
                        // A term with no '=' after its first character, such as "3", becomes a
                        // position with that value. Parsing then moves on to the next term.
                        continue;
                    }
                    specialExpression.expressionType = ElementPathExpression.ELEMENT_TYPE;
                }

                int endIndex = expression.indexOf("=", startIndex + 1);

                specialExpression.token = expression.substring(startIndex, endIndex);
                specialExpression.token = specialExpression.token.trim();

                // The value is the text between the first two double quotes after the "="; for
                // "@type=\"A\"" it is A.
                startIndex = expression.indexOf("\"", endIndex);
                endIndex = expression.indexOf("\"", startIndex + 1);

                specialExpression.value = expression.substring(startIndex + 1, endIndex);
            }
        }

        return listOfSpecialExpressions;
    }
	  
	/**
	 * @return the expressionType
	 */
	public int getSpecialExpressionType() {
		return expressionType;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @return the originalExpression
	 */
	public String getOriginalExpression() {
		return originalExpression;
	}

	public boolean matches(String compareValue) {
	    if (compareValue == null) {
	        return false;
	    }
		if (!hasMultipleValues()) {
			return compareValue.equals(value);
		} else {
			// Multiple values are matched by substring, so "B" matches a value of "A|B".
			return value.indexOf(compareValue) != -1;
		}
	}

	public boolean matches(SpecialExpression compare) {
		if (compare == null) {
			return false;
		} else {
			if (compare == this) {
				return true;
			} else if (!token.equals(compare.token)) {
				return false;
			} else if (!hasMultipleValues()) {
				return value.equals(compare.getValue());
			} else {
				return value.indexOf(compare.getValue()) != -1;
			}
		}
	}


	public boolean matches(int searchId, int position) {
		if (value.equals("@id")) {
			if (position == searchId) {
				return true;
			}
		} else {
			int positionValue = Integer.parseInt(value);
			if (position == positionValue) {
				return true;
			}
		}
		return false;
	}

	public boolean hasMultipleValues() {
		return (value != null && value.indexOf('|') != -1);
	}
}
