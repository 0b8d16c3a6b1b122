/*
 * Wraps a java.util.ResourceBundle so that every lookup goes through one static helper, which
 * substitutes a caller's default when the bundle, the key or the value is missing. The static
 * getObject and getStringArray take the bundle as an argument; the instance methods pass in the
 * wrapped bundle. The class is also its own data provider, and load copies each key that has a
 * non-null string value into a new HashMap, reading it through the inherited getString with a null
 * default.
 */
package com.quatator.locale;

import com.quatator.logging.LoggingManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Proxy object for an <code>IResourceBundle</code> based on the system class
 * variant.
 *
 */
final class StandardResourceBundle extends AbstractResourceBundle  implements IResourceBundleDataProvider {

	private static final Logger LOGGER = LoggingManager.getLogger(StandardResourceBundle.class.getPackage().getName());
 	
	private final ResourceBundle resourceBundle;

	protected StandardResourceBundle(ResourceBundle resourceBundle,
			ResourceBundleName bundleName, 
			Locale locale){
		super(bundleName, locale);
		this.resourceBundle = resourceBundle;
	}
	
	/**
	 * A null bundle, a missing key (MissingResourceException is caught and logged only at FINEST)
	 * or a null value all yield defaultValue, so a missing key "x" with default "d" returns "d".
	 */
	static Object getObject(ResourceBundle resourceBundle, String propertyKey, String defaultValue){
		Object returnValue = null;
		if(resourceBundle!=null){
			try {
				returnValue = resourceBundle.getObject(propertyKey);
			}catch (MissingResourceException mre) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("Missing resource exception: " + mre.getMessage() + " for key: " + propertyKey + ", returning default value of: " + defaultValue );
				}
			}
		}
		if (null == returnValue) {
			returnValue = defaultValue;
		}
		return returnValue;
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.locale.IResourceBundle#getObject(java.lang.String, java.lang.String)
	 */
	@Override
	public Object getObject(String propertyKey, String defaultValue){
		return getObject(resourceBundle, propertyKey, defaultValue);
	}

	/**
	 * The default is applied before conversion, so a missing key still has its default string
	 * turned into an array by bundleValueToArray with the same delimiter.
	 */
	static String[] getStringArray(ResourceBundle resourceBundle, String propertyKey, String defaultValue, String delimiter){
		Object rbValue = getObject(resourceBundle, propertyKey, defaultValue);
		return AbstractResourceBundle.bundleValueToArray(rbValue, delimiter);
	}
	
	/* (non-Javadoc)
	 * @see com.quatator.locale.IResourceBundle#getStringArray(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public String[] getStringArray(String propertyKey, String defaultValue, String delimiter) {
		return getStringArray(resourceBundle, propertyKey, defaultValue, delimiter);
	}

	/* (non-Javadoc)
	 * @see com.quatator.locale.IResourceBundleDataProvider#load(com.quatator.locale.ResourceBundleName, java.util.Locale)
	 */
	@Override
	public Map<String, String> load(ResourceBundleName bundleName, Locale locale) {
		// Iterate over the resource bundle to store the contents into a HashMap
		Enumeration<String> keys = resourceBundle.getKeys();
		Map<String, String> entries = new HashMap<String, String>();
		while (keys.hasMoreElements()) {
			String propertyKey = keys.nextElement();
			String value = getString(propertyKey, /* defaultValue */ null);

			// It's possible for getString() to return null, so only add non nulls
			if (null != value) {
				entries.put(propertyKey, value); // retains the original property key/value pairs
			}
		}
		return entries;
	}

	/**
	 * Returning this makes the wrapped bundle the source that load reads when the base class asks
	 * for its provider.
	 */
	@Override
	protected IResourceBundleDataProvider getResourceBundleProvider() {
		return this;
	}
	
}
