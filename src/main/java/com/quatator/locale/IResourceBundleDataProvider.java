package com.quatator.locale;

import java.util.Locale;
import java.util.Map;

/**
 * Implemented by an object that knows where to load data for a specific or set of specific instances of
 * {@code IResourceBundle}.
 */
public interface IResourceBundleDataProvider {

    /**
     * A method that given a resource bundle name and locale will fetch the data that represents the data for this bundle instance.
     * @param resourceBundleName a name representing the unique identifier for the data that this resource bundle represents.
     * @param locale the locale for which the data provider should fetch data.
     * @return a {@code Map} with all of the required (resource bundle key, resource bundle property) pairs.
     */
    Map<String, String> load(ResourceBundleName resourceBundleName, Locale locale);

}
