package com.quatator.utils.text;

/**
 * A mapping from special characters to the entities that replace them in markup.
 */
public final class MappingEntities {

    private static final MappingEntities XML_ENCODING_MAP = new MappingEntities(
            new char[] {'&', '<', '>', '"', '\''},
            new String[] {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"});

    private final char[] characters;

    private final String[] entities;

    /**
     * @param characters the characters to replace
     * @param entities the replacement for the character at the same position
     */
    private MappingEntities(char[] characters, String[] entities) {
        this.characters = characters;
        this.entities = entities;
    }

    /**
     * @return the mapping of the five XML special characters (&amp; &lt; &gt; &quot; &apos;), which is safe for
     *         both element text and attribute values
     */
    public static MappingEntities getXMLEncodingMap() {
        return XML_ENCODING_MAP;
    }

    /**
     * Replaces each mapped character with its entity.
     *
     * @param text the text to encode; null gives null
     * @return the encoded text
     */
    public String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = null;
        for (int ix = 0; ix < text.length(); ix++) {
            char ch = text.charAt(ix);
            String entity = entityFor(ch);
            if (entity != null && encoded == null) {
                encoded = new StringBuilder(text.length() + 16);
                encoded.append(text, 0, ix);
            }
            if (encoded != null) {
                if (entity != null) {
                    encoded.append(entity);
                } else {
                    encoded.append(ch);
                }
            }
        }
        return encoded == null ? text : encoded.toString();
    }

    private String entityFor(char ch) {
        for (int ix = 0; ix < characters.length; ix++) {
            if (characters[ix] == ch) {
                return entities[ix];
            }
        }
        return null;
    }
}
