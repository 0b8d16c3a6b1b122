package com.quatator.locale;

import com.quatator.factory.GenericFactory;
import com.quatator.logging.ExceptionLogger;
import com.quatator.utils.AppProperties;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An abstract implementation of {@code IResourceBundle}. This implementation can be used to wrap other instances of {@code IResourceBundle} (like java's normal resource bundles). For more
 * interesting implementations look at {@link DatabaseResourceBundle}.
 */
abstract class AbstractResourceBundle implements IResourceBundle {

    private final ResourceBundleName bundleName;
    private final IResourceBundle htmlEncoder;
    private final Locale locale;

    /**
     * Loaded lazily on the first getEntries and guarded by readWriteLock. It stays null until a
     * load succeeds.
     */
    private Map<String,String> entries;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Creates a resource bundle for the specified bundle name and locale.
     * 
     * @param bundleName
     *            the name of this bundle
     * @param locale
     *            the locale for this bundle
     */
    protected AbstractResourceBundle(ResourceBundleName bundleName, Locale locale) {
        this.bundleName = bundleName;
        this.locale = locale;
        // Each bundle owns one encoder that wraps it, so encoded reads always see this bundle's
        // entries.
        this.htmlEncoder = new HTMLEncodedResourceBundle(this);
    }

    @Override
    public final String getString(String propertyKey, String defaultValue) {
        // getObject must return a String or null here. Any other value throws ClassCastException.
        return (String)getObject(propertyKey, defaultValue);
    }

    @Override
    public final String getString(ResourceBundleProperty property, String defaultValue) {
        return getString(property.getKey(), defaultValue);
    }

    @Override
    public final String getString(String propertyKey) {
        return getString(propertyKey, null);
    }

    @Override
    public final ResourceBundleName getName() {
        return this.bundleName;
    }

    @Override
    public final Locale getLocale() {
        return this.locale;
    }

    @Override
    public final IResourceBundle getHTMLEncoder() {
        return this.htmlEncoder;
    }

    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder("resource bundle name: ");
        stateAsString.append(this.bundleName);
        stateAsString.append(", locale: ");
        stateAsString.append(getLocale());
        stateAsString.append(", contents: {");
        stateAsString.append(AppProperties.LINE_BREAK);

        // toString triggers the load if entries are not yet present, so it can query the provider
        // and throw MissingResourceException.
        Map<String, String> ourEntries = getEntries();
        for (Map.Entry<String, String> entry : ourEntries.entrySet()) {
            stateAsString.append("\t");
            stateAsString.append(entry.getKey());
            stateAsString.append("=");
            stateAsString.append(entry.getValue());
        }
        stateAsString.append(AppProperties.LINE_BREAK);
        stateAsString.append("}");
        return stateAsString.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatator.locale.IResourceBundle#getEntries()
     */
    @Override
    public final Map<String,String> getEntries() {

        try {
            this.readWriteLock.readLock().lock();

            if(this.entries != null ) return entries;

        } finally {
            // The read lock is released before the write lock is taken because
            // ReentrantReadWriteLock cannot upgrade a held read lock. Taking the write lock while
            // still holding it would block forever.
            this.readWriteLock.readLock().unlock();
        }

        try {
            this.readWriteLock.writeLock().lock();

            // The null check is not repeated here. Threads that all missed the cache each load in
            // turn, and the last load wins.
            entries = getDataMap();
            return entries;

        } finally {
            this.readWriteLock.writeLock().unlock();
        }

    }

    /**
     *
     * @return a map with the required data for the resource bundle.
     */
    private Map<String, String> getDataMap() {

        IResourceBundleDataProvider resourceBundleDataProvider = getResourceBundleProvider();
        Map<String,String> dataMap = resourceBundleDataProvider.load(this.bundleName, this.locale);

        // A null map is reported as MissingResourceException. entries stays null, so the next call
        // tries again.
        if(null != dataMap) return dataMap;

        throw new MissingResourceException("Unable to retrieve data map for resource bundle: " + bundleName + " for locale: " + locale , this.bundleName.getName(), "");
    }


    /**
     * Gives subclasses an opportunity to override how the bundle's data is loaded.
     * @return the data provider for this bundle.
     */
    protected IResourceBundleDataProvider getResourceBundleProvider(){
        try {
            // A new provider is created from the bundle name's class name on each load. Any
            // creation failure is logged and rethrown unchecked.
            return (IResourceBundleDataProvider)GenericFactory.create(this.bundleName.getResourceBundleProviderClassName());
        } catch (Exception exception) {
            ExceptionLogger.log(exception, getClass(), "getDataBundleProvider");
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * @param rbValue
     *            a bundle value to convert into an array (reference the javadoc for {@link #getStringArray(String, String, String)}
     * @param delimiter
     *            the delimiter to use in the conversion
     * @return an array of strings derived from the passed in value
     */
    static String[] bundleValueToArray(Object rbValue, String delimiter) {
        if (rbValue instanceof String[]) {
            // The same array is returned, not a copy.
            return (String[]) rbValue;
        } else if(rbValue instanceof String){
            // tokenize!
            String value = (String)rbValue;
            // split takes a regular expression, with ";" by default: "a;b;c" gives three elements.
            // Trailing empty strings are dropped, so "a;b;" gives two. Any other value type,
            // including null, yields null.
            return value.split(delimiter == null ? ";" : delimiter);
        }
        return null;
    }
}
