package com.quatator.utils.text;

/**
 * Null-safe checks on strings.
 */
public final class StringUtilities {

    /**
     * Not instantiable.
     */
    private StringUtilities() {
    }

    /**
     * @param value the string to test, may be null
     * @return true if the string is null or has no characters. A whitespace-only string is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * @param value the string to test, may be null
     * @return true if the string is null, empty or holds only whitespace (characters trimmed by {@link String#trim()})
     */
    public static boolean isEmptyOnTrim(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * @param first a string, may be null
     * @param second a string, may be null
     * @return true if both are null or both hold the same characters
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
