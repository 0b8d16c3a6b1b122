package com.quatator.utils.text;

import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces variable tokens in text with values looked up by name.
 *
 * <p>
 * The token syntax is set by a {@link TokenPattern}: a regular expression matching a whole token, and the length of
 * the token's opening marker. The closing marker is one character. The standard substitutor (see
 * {@link #getStandardVariableSubstitor()}) uses {@code ${name}}; for example {@code XPATH\{[^{}]*\}} with prefix
 * length 6 gives {@code XPATH{name}}.
 * </p>
 * <p>
 * The text is scanned once, left to right. A token whose name has no value is left as it is, and substituted values
 * are not scanned again for tokens.
 * </p>
 */
public class CoreVariableSubstitutor {

    /**
     * The syntax of a variable token.
     */
    public static final class TokenPattern {
        private final Pattern pattern;

        private final int prefixLength;

        /**
         * @param pattern matches a whole token, opening and closing markers included
         * @param prefixLength the length of the opening marker; the closing marker is one character
         */
        public TokenPattern(Pattern pattern, int prefixLength) {
            if (pattern == null || prefixLength < 0) {
                throw new IllegalArgumentException("A token pattern needs a pattern and a prefix length >= 0");
            }
            this.pattern = pattern;
            this.prefixLength = prefixLength;
        }
    }

    /**
     * {@code ${name}}, where the name holds no brace.
     */
    static final TokenPattern STANDARD_TOKEN_PATTERN = new TokenPattern(Pattern.compile("\\$\\{[^{}]*\\}"), 2);

    private static final CoreVariableSubstitutor STANDARD_SUBSTITUTOR =
            new CoreVariableSubstitutor(STANDARD_TOKEN_PATTERN);

    /**
     * The values used when no other source is given: the JVM system properties, read at the time of each lookup.
     */
    public static final Properties DEFAULT_VALUE_PROVIDER = new SystemPropertiesView();

    private final TokenPattern tokenPattern;

    /**
     * @param tokenPattern the token syntax
     */
    public CoreVariableSubstitutor(TokenPattern tokenPattern) {
        if (tokenPattern == null) {
            throw new IllegalArgumentException("tokenPattern must not be null");
        }
        this.tokenPattern = tokenPattern;
    }

    /**
     * @return the shared substitutor for {@code ${name}} tokens
     */
    public static CoreVariableSubstitutor getStandardVariableSubstitor() {
        return STANDARD_SUBSTITUTOR;
    }

    /**
     * Replaces each token whose name is a property in values ({@link Properties#getProperty(String)}, so defaults
     * count) with the property value.
     *
     * @param text the text holding tokens; null gives null
     * @param values the values by name; null leaves the text unchanged
     * @return the text with the known tokens replaced
     */
    public String applyVariableSubstitutions(String text, Properties values) {
        if (values == null) {
            return text;
        }
        return substitute(text, values::getProperty);
    }

    /**
     * @param text the text to test; null gives false
     * @return true if the text holds at least one token
     */
    boolean containsTokens(String text) {
        return text != null && tokenPattern.pattern.matcher(text).find();
    }

    /**
     * @param text the text to test
     * @param index a position in the text
     * @return true if the position lies inside a token (after its first character and before its end)
     */
    boolean isWithinToken(String text, int index) {
        if (text == null) {
            return false;
        }
        Matcher matcher = tokenPattern.pattern.matcher(text);
        while (matcher.find() && matcher.start() < index) {
            if (index < matcher.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each token by the value the lookup returns for its name; a null value leaves the token in place.
     *
     * @param text the text holding tokens; null gives null
     * @param lookup gives the value for a token name, or null
     * @return the text with the known tokens replaced; the same string if nothing was replaced
     */
    String substitute(String text, Function<String, String> lookup) {
        if (text == null) {
            return null;
        }
        Matcher matcher = tokenPattern.pattern.matcher(text);
        StringBuilder result = null;
        int copiedTo = 0;
        while (matcher.find()) {
            String token = matcher.group();
            String name = token.substring(Math.min(tokenPattern.prefixLength, token.length()),
                    Math.max(tokenPattern.prefixLength, token.length() - 1));
            String value = lookup.apply(name);
            if (value != null) {
                if (result == null) {
                    result = new StringBuilder(text.length() + 16);
                }
                result.append(text, copiedTo, matcher.start()).append(value);
                copiedTo = matcher.end();
            }
        }
        if (result == null) {
            return text;
        }
        return result.append(text, copiedTo, text.length()).toString();
    }

    /**
     * A read-only view of the current system properties. An empty name has no value.
     */
    private static final class SystemPropertiesView extends Properties {
        private static final long serialVersionUID = 1L;

        @Override
        public String getProperty(String key) {
            return key.isEmpty() ? null : System.getProperty(key);
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            String value = getProperty(key);
            return value == null ? defaultValue : value;
        }
    }
}
