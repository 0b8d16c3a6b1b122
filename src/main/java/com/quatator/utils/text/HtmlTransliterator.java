package com.quatator.utils.text;

/**
 * Makes text safe to place in an HTML page.
 */
public final class HtmlTransliterator {

    /**
     * Not instantiable.
     */
    private HtmlTransliterator() {
    }

    /**
     * Replaces the HTML markup characters with entities: {@code &amp; &lt; &gt; &quot; &#39;}. Characters outside
     * printable ASCII (other than tab, line feed and carriage return) become numeric references such as
     * {@code &#233;}, so the result does not depend on the page's character set.
     *
     * @param text the text to encode; null gives null
     * @return the encoded text
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length() + 16);
        int ix = 0;
        while (ix < text.length()) {
            int codePoint = text.codePointAt(ix);
            ix += Character.charCount(codePoint);
            switch (codePoint) {
                case '&':
                    encoded.append("&amp;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                case '\t':
                case '\n':
                case '\r':
                    encoded.append((char) codePoint);
                    break;
                default:
                    if (codePoint < 0x20 || codePoint > 0x7E) {
                        encoded.append("&#").append(codePoint).append(';');
                    } else {
                        encoded.append((char) codePoint);
                    }
            }
        }
        return encoded.toString();
    }
}
