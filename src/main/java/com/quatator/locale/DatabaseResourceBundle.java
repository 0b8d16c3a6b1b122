package com.quatator.locale;

import java.util.Locale;
import java.util.Map;

/**
 * Provides access to resource bundle information that is stored within the database and retrievable given just a bundle name and locale.
 */
final class DatabaseResourceBundle extends AbstractResourceBundle {

    /**
     * Creates an instance of {@code DatabaseResourceBundle}
     * @param bundleName the name of this bundle to load.
     * @param locale the locale to load for this bundle.
     */
    public DatabaseResourceBundle(ResourceBundleName bundleName, Locale locale){
        super(bundleName, locale);
    }

    @Override
    public Object getObject(String propertyKey, String defaultValue) {

        // The first call loads from the provider. A failed load throws MissingResourceException
        // instead of returning the default.
        Map<String,String> entries = getEntries();
        String rbValue = entries.get(propertyKey);

        if (rbValue == null) {
            rbValue = defaultValue;
        }

        return rbValue;
    }

    @Override
    public String[] getStringArray(String propertyKey, String defaultValue, String delimiter) {
        Object rbValue = getObject(propertyKey, defaultValue);
        // The default value is split the same way as a stored value. With neither present, the
        // result is null.
        return AbstractResourceBundle.bundleValueToArray(rbValue, delimiter);
    }


}
