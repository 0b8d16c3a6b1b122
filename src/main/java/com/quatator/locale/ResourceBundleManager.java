package com.quatator.locale;

import com.quatator.key.MultiPartKey;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;
import com.quatator.utils.TimeBasedCacheRefresher;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This class manages the loading and caching of resource bundles.
 */
public final class ResourceBundleManager implements IResourceDestroyer 
{
  private final ResourceBundleLoader rbLoader;
	
  /////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  
  /**
   * Class that allows us ease in shoving things into the bundle
   * cache, i.e., for locale info. With this we can reuse the
   * cache code.
   */
  private static class LocaleBundleKey {
    /**
     * Cache key for a bundle in one locale. Bundle equality uses only the base name, so two names
     * that share a base name but differ in data source type share one cache slot.
     */
    private final MultiPartKey localeKey;
    private final ResourceBundleName bundleName;
       
    public LocaleBundleKey(Locale locale, ResourceBundleName bundleName) 
    {
      this.bundleName = bundleName;
      localeKey = new MultiPartKey(locale.toString(), "_");
    }
        
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
      boolean isEqual = false;
      if (other == this) 
      {
        isEqual = true;
      }
      else if (other instanceof LocaleBundleKey) 
      {
        LocaleBundleKey another = (LocaleBundleKey) other;
        isEqual = another.bundleName.equals(bundleName) && another.localeKey.equals(localeKey); 
      }
      return isEqual;
    }
        
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
      // Consistent with equals: both parts feed the hash.
      return localeKey.hashCode() + bundleName.hashCode();
    }        
  }
    
  private final ObjectCache<LocaleBundleKey, IResourceBundle> bundleCache = initializeCache();
    
  private static ObjectCache<LocaleBundleKey, IResourceBundle> initializeCache() 
  {
    // Defaults to 30 minutes and 20 entries when unset. Locales reads the same age property but
    // defaults to 60.
    final int whenStale = AppProperties.getAppProperties().getIntProperty("resource_bundle_cache_age_in_minutes", 30);
    final int maxSize = AppProperties.getAppProperties().getIntProperty("resource_bundle_cache_max_size", 20);
    return new ObjectCache<LocaleBundleKey, IResourceBundle>( new TimeBasedCacheRefresher(whenStale), maxSize);
  }
	
  private static final ResourceBundleManager SINGLETON = new ResourceBundleManager();
	
  /**
   * Only one instance, please.
   */
  private ResourceBundleManager() 
  {
    // Creating a class loader can be refused by a security manager. The error is logged and
    // rethrown, and since this runs during static initialisation the class then fails to load.
    try
    {
      // Lookups that miss both path sets fall through to the loader of ResourceBundleName.
      rbLoader = new ResourceBundleLoader(ResourceBundleName.class.getClassLoader());
    }
    catch(SecurityException securityException)
    {
      ExceptionLogger.log(securityException, getClass(), "<init>");
      Logger logger  = LoggingManager.getLogger( getClass().getPackage().getName() );
      logger.severe( "A Java 2 security issue has been encountered while attempting to create a class loader of type: '" +
                    ResourceBundleLoader.class.getName()+ "'." );
      logger.severe("Please update the Java security policy file with the correct permission java.lang.RuntimePermission \"createClassLoader\" configuration to avert this issue. Exception is unbypassable.");
      throw securityException;
    }
		
    // Registration lets release() clear the bundle cache at shutdown.
    ApplicationShutdownOfficer.getApplicationShutdownOfficer().register(this);
  }

  /**
   * Get an instance.
   * 
   * @return the resource bundle manager.
   */
  public static ResourceBundleManager get() 
  { 
    return SINGLETON; 
  }

  /**
   * Use the JDK's ability to retrieve a bundle with our custom implementation of
   * Classloader, i.e., ResourceBundleLoader.
   * 
   * @param bundleName The name of the bundle to load.
   * @param locale The locale to obtain.
   * @return the resource bundle (Java'ish) 
   */
  private ResourceBundle getJDKBundle(final ResourceBundleName bundleName, final Locale locale)
  {
    // Not cached here; each call goes through ResourceBundle.getBundle.
    return rbLoader.getBundle(bundleName, locale);
  }
	
  /**
   * Used to retrieve the HTML Encoded version of the Resource Bundle. The Encoder
   * checks for Entity tags in the property values and will encode using the 
   * default substitutions.
   *
   * @param bundleName The name of the bundle to load.
   * @return the resource bundle
   */
  public IResourceBundle getHTMLEncodedResourceBundle(final ResourceBundleName bundleName) 
  {
    IResourceBundle rb = getBundle(bundleName);
    return rb.getHTMLEncoder();
  }
	
  /**
   * Get a locale dependent HTML Encoded version of the Resource bundle. The Encoder
   * will check for entities and encode using the default substitutions.
   *
   * @param bundleName the name of the bundle to load.
   * @param servletRequest the servlet request.
   * @return  locale dependent resource bundle.
   */
  public IResourceBundle getHTMLEncodedResourceBundle(final ResourceBundleName bundleName,
                                                             final HttpServletRequest servletRequest) 
  {
    // The locale comes from the request via LocaleFactory, not from LocaleStore.
    IResourceBundle rb = getBundle(bundleName, LocaleFactory.get().acquireLocale(servletRequest));
    return rb.getHTMLEncoder();
  }
   
  /**
   * Obtain a bundle
   * @param bundleName The name of the bundle to load.
   * @return the resource bundle
   */
  public IResourceBundle getBundle(final ResourceBundleName bundleName) 
  {
    return getBundle(bundleName, LocaleStore.getLocale());
  }
  
  /**
   * Obtain a locale dependent resource bundle.
   *  
   * @param bundleName The name of the bundle to load.
   * @param servletRequest The servlet request to aid in locale acquisition.
   *
   * @return the resource bundle
   */
  public IResourceBundle getBundle(final ResourceBundleName bundleName, 
                                          final HttpServletRequest servletRequest) 
  {
    return getBundle(bundleName, LocaleFactory.get().acquireLocale(servletRequest));
  }

  /**
   * Obtain a locale dependent resource bundle.
   *  
   * @param bundleName The name of the bundle to load.
   * @param locale The locale to obtain.
   * @return the resource bundle
   */
  public IResourceBundle getBundle(final ResourceBundleName bundleName, final Locale locale)
  {
    // Building the key with a null locale throws NullPointerException. Two threads missing the
    // same key may each build a bundle; the later update replaces the earlier.
    LocaleBundleKey localeBundleKey = new LocaleBundleKey(locale, bundleName);
    IResourceBundle resourceBundle = bundleCache.lookup(localeBundleKey);
    if( resourceBundle == null )
    {
      // Any type other than PROPERTIES is served by DatabaseResourceBundle.
      if( bundleName.getDataSourceType().equals( ResourceBundleName.DataSourceType.PROPERTIES ) )
      {
        resourceBundle = new StandardResourceBundle(getJDKBundle(bundleName, locale), bundleName, locale);
      }
      else
      {
        resourceBundle = new DatabaseResourceBundle(bundleName, locale);
      }

      bundleCache.update(localeBundleKey, resourceBundle);
    }
      
    return resourceBundle;
  }
	
  /**
   * Retrieves the value of a property for the given locale. For bundles that are
   * not properties based, a missing value is looked up in the default locale.
   * 
   * @param bundleName The name of the bundle to load.
   * @param propertyKey The key of the property to load.
   * @param defaultValue A default value.
   * @param locale The locale of the property to load.
   *
   * @return the object value of the resource
   */
  private Object getObject(final ResourceBundleName bundleName, final String propertyKey, final String defaultValue, final Locale locale)
  {
    // Properties bundles bypass bundleCache and get no default-locale retry here. Database bundles
    // retry in the JVM default locale.
    if( bundleName.getDataSourceType().equals( ResourceBundleName.DataSourceType.PROPERTIES ) )
    {
      ResourceBundle rb = getJDKBundle(bundleName, locale);
      return StandardResourceBundle.getObject(rb, propertyKey, defaultValue);
    }
    else
    {
    	IResourceBundle rb = getBundle(bundleName, locale);
    	// if the property isn't defined in the locale, try the default locale
    	Object returnValue = rb.getObject(propertyKey, null);
    	Locale defaultLocale = Locale.getDefault();
    	if (returnValue == null)
    	{
    		// only recheck if our current isn't already the default
    		if (locale.equals(defaultLocale))
    		{
    			returnValue = defaultValue;
    		}
    		else
    		{
    			rb = getBundle(bundleName, defaultLocale);
    			returnValue = rb.getObject(propertyKey, defaultValue);
    		}
    	}
    	return returnValue;
    }
  }
	
  /**
   * Retrieves the value of a resource bundle property. This method assumes
   * you're using the current locale.
   * 
   * @param property the resource bundle property.
   * @param defaultValue A default value.
   *
   * @return the localized <code>String</code> of the property if available.
   */
  public String getString(final ResourceBundleProperty property, final String defaultValue)
  {
    // A non-String value throws ClassCastException at this cast.
    return (String) getObject(property.getResourceBundleName(), property.getKey(), defaultValue, LocaleStore.getLocale());
  }
		
  /**
   * Retrieve the value of a resource boundle property.
   * 
   * @param bundleName The name of the bundle to load. If necessary the bundle will be created
   * 					and loaded with the <code>Locale</code> as returned by the
   * 					<code>LocaleStore</code>
   * 
   * @param propertyKey The key of the property to load.
   * 
   * @param defaultValue A default value.
   *
   * @return the localized <code>string</code> of the property if available.
   */
  public String getString(final ResourceBundleName bundleName, final String propertyKey, final String defaultValue) 
  {
    return getString(bundleName, propertyKey, defaultValue, LocaleStore.getLocale());
  }
	
  /**
   * Retrieve the value of a resource boundle property.
   * 
   * @param bundleName The name of the bundle to load. If necessary the bundle will be created
   * 					and loaded with the given <code>Locale</code>
   * 
   * @param propertyKey The key of the property to load.
   * 
   * @param defaultValue A default value.
   * 
   * @param locale localized property is filtered on (Locale)
   *
   * @return the localized <code>string</code> of the property if available.
   */
  public String getString(final ResourceBundleName bundleName, final String propertyKey, final String defaultValue, final Locale locale) 
  {
    return (String) getObject( bundleName, propertyKey, defaultValue, locale );
  }
  
  /**
   * Retrieve the value of a resource boundle exception property for the current
   * locale. If it does not exist, returns null.
   * 
   * @param excBundleKey The catalog dependent key used to reference the message.
   * 					
   * @return the localized <code>string</code> of the property if available else null.
   */
  public String getExceptionText(String excBundleKey) 
  {
    // The null default means a missing key yields null. For database bundles this happens only
    // after the default-locale retry.
    return getString(ILocaleConstants.EXCEPTION_MSGS_BUNDLE, excBundleKey, null);
  }

  /**
   * Retrieve the value of a resource boundle exception property.  If it does
   * not exist, returns null.
   * 
   * @param excBundleKey The catalog dependent key used to reference the message.
   * 
   * @param locale The locale of the property to load.
   * 					
   * @return the localized <code>string</code> of the property if available else null.
   */
  public String getExceptionText(String excBundleKey, Locale locale) 
  {
    return (String) getObject(ILocaleConstants.EXCEPTION_MSGS_BUNDLE, excBundleKey, null, locale);
  }

  /**
   * Get a sequence of string values from an ResourceBundle.
   *
   * @param  property        Indicates the resource bundle and property
   *                         to get this string array from.
   * @param  defaultValue    Default value should be a comma-delimited
   *                         set of fields.
   * @param  delimiter       The delimiter to parse the string on.
   *
   * @return array of string values as defined & separated by the delimiter.
   */
  public String[] getStringArray(final ResourceBundleProperty property, final String defaultValue, final String delimiter)
  {
    ResourceBundleName bundleName = property.getResourceBundleName();
    // Same split by data source type as getObject, but the database branch has no default-locale
    // retry.
    if( bundleName.getDataSourceType().equals( ResourceBundleName.DataSourceType.PROPERTIES ) )
    {
      ResourceBundle rb = getJDKBundle(bundleName, LocaleStore.getLocale());
      return StandardResourceBundle.getStringArray(rb, property.getKey(), defaultValue, delimiter);
    }
    else
    {
      IResourceBundle rb = getBundle(bundleName, LocaleStore.getLocale());
      return rb.getStringArray(property.getKey(), defaultValue, delimiter);
    }
  }
	

  /**
   * Retrieves the value for the date display format for the
   * current locale. This value can be overridden by specifying it in the
   * DATE_FORMAT_BUNDLE resource bundle.
   * @param defaultDateDisplayFormat return default display format if none found
   * @return date display format default date display format
   */
  public String getDefaultDateDisplayFormat(final String defaultDateDisplayFormat) {
    // Uses the LocaleStore locale, falling back to the JVM default.
    return getString(ILocaleConstants.DATE_FORMAT_PROPERTY,
                     defaultDateDisplayFormat);
  }
	

  /**
   * Retrieves the value of the date display format for the
   * specified locale. This value can be overridden by specifying it in the
   * DATE_FORMAT_BUNDLE resource bundle.
   * @param defaultDateDisplayFormat return default display format if none found
   *
   * @param locale the locale to retrieve date display format for
   * @return date display format default date display format
   */
  public String getDateDisplayFormat(final String defaultDateDisplayFormat, final Locale locale) {
    return (String)getObject(ILocaleConstants.DATE_FORMAT_PROPERTY.getResourceBundleName(),
                     ILocaleConstants.DATE_FORMAT_PROPERTY.getKey(),
                     defaultDateDisplayFormat, locale);
  }
	
 /**
  * Release the resources.
  */
  @Override
  public void release() throws APException 
  {
    bundleCache.clear();
  }
}
