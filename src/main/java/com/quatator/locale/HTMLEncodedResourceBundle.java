package com.quatator.locale;

import com.quatator.utils.text.HtmlTransliterator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A instance of {@code IResourceBundle} that works as a wrapper for an existing resource bundle instance, and performs html encoding on all of the resource bundle calls.
 */
public final class HTMLEncodedResourceBundle implements IResourceBundle {

    private final IResourceBundle source;

    /**
     * Creates an instance of {@link HTMLEncodedResourceBundle}.
     * @param resourceBundle the resource bundle which will provide all of the non-encoded keys and properties.
     */
    public HTMLEncodedResourceBundle(IResourceBundle resourceBundle){
        source = resourceBundle;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Map<String, String> getEntries() {
        // Builds a new map on every call, encoding both keys and values. The source bundle's
        // entries are not changed.
        Map<String, String> sourceEntries = source.getEntries();
        Map<String, String> encodedEntries = new HashMap<>();

        for (Map.Entry<String, String> entry : sourceEntries.entrySet()) {
            encodedEntries.put(HtmlTransliterator.encode(entry.getKey()), HtmlTransliterator.encode(entry.getValue()));
        }

        return encodedEntries;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Locale getLocale() {
        return source.getLocale();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public ResourceBundleName getName() {
        return source.getName();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Object getObject(String propertyKey, String defaultValue) {
        // Passed through unencoded, unlike the getString methods.
        return source.getObject(propertyKey, defaultValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getString(String propertyKey) {
        return HtmlTransliterator.encode(source.getString(propertyKey));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getString(String propertyKey, String defaultValue) {
        return HtmlTransliterator.encode(source.getString(propertyKey, defaultValue));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String getString(ResourceBundleProperty property, String defaultValue) {
        return HtmlTransliterator.encode(source.getString(property, defaultValue));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String[] getStringArray(String propertyKey, String defaultValue, String delimiter) {
        String[] unencoded = source.getStringArray(propertyKey, defaultValue, delimiter);
        // A null array from the source stays null rather than becoming empty.
        if (unencoded == null) {
            return null;
        }
        String[] encoded = new String[unencoded.length];

        for (int ix = 0; ix < unencoded.length; ix++) {
            encoded[ix] = HtmlTransliterator.encode(unencoded[ix]);
        }

        return encoded;
    }

    @Override
    public String toString() {
        // Shows the source bundle's state, so values appear unencoded.
        return source.toString();
    }

    /**
     * This will return this.
     * @{inheritDoc}
     */
    @Override
    public IResourceBundle getHTMLEncoder() {
        // Returning this keeps encoding from being applied twice.
        return this;
    }
}
