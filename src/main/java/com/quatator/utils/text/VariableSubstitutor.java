package com.quatator.utils.text;

/**
 * Base class for substitutors that replace {@code ${name}} tokens with values supplied by the subclass through
 * {@link #getTokenValue(String)}. A token whose value is null is left as it is, and substituted values are not
 * scanned again.
 */
public abstract class VariableSubstitutor {

    /**
     * Constructor for subclasses.
     */
    protected VariableSubstitutor() {
    }

    /**
     * @param token the name between {@code ${} and {@code }}
     * @return the value for the token, or null to leave the token unchanged
     */
    protected abstract String getTokenValue(String token);

    /**
     * Replaces every {@code ${name}} token in the text with its value.
     *
     * @param text the text holding tokens; null gives null
     * @return the text with the known tokens replaced; the same string if there was nothing to replace
     */
    public String normalize(String text) {
        return CoreVariableSubstitutor.getStandardVariableSubstitor().substitute(text, this::getTokenValue);
    }

    /**
     * @param text the text to test; null gives false
     * @return true if the text holds at least one {@code ${name}} token
     */
    public static boolean containsVariables(String text) {
        return CoreVariableSubstitutor.getStandardVariableSubstitor().containsTokens(text);
    }

    /**
     * Tells whether a position falls inside a {@code ${name}} token, so that markers in a token's name are not taken
     * as part of the surrounding text.
     *
     * @param text the text to test; null gives false
     * @param index a position in the text
     * @return true if index lies after the start and before the end of a token
     */
    public static boolean enclosedWithin(String text, int index) {
        return CoreVariableSubstitutor.getStandardVariableSubstitor().isWithinToken(text, index);
    }
}
