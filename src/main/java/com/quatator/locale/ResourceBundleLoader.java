package com.quatator.locale;

import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.FileResource;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class extends the standard ClassLoader and provides for 
 * loading resource bundles from the application configured paths,
 * then the product paths and finally the parent class loader.
 */
final class ResourceBundleLoader extends ClassLoader 
{
  /**
   * Inner class that allows us to pass this class back as part
   * of the getResourceAsStream method.
   */
  private static class NullInputStream extends InputStream 
  {
    /**
     * Always at end of stream, so anything read from it has no content.
     */
    public int read() throws IOException 
    {
      return -1;
    }
  }
  // a cheap but less confusing way to return null Input Stream
  private static final InputStream NULL_INPUT_STREAM = new NullInputStream();
	
  private static final Logger LOGGER = 
    LoggingManager.getLogger(ResourceBundleLoader.class.getPackage().getName());

  /**
   * Root paths configured by the application where resource bundles are searched first.
   */
  private final String[] appConfiguredResourceBundlePaths = loadAppConfiguredResourceBundleRootPaths();	
  /**
   * Searched after the application paths and before the parent loader.
   */
  private final String[] productResourceBundlePaths = 
  { "(asResource)resource_bundles" };
  	
  private static String[] loadAppConfiguredResourceBundleRootPaths()
  {
    // Empty when "locale.resource_bundle_paths" is unset, so the application step finds nothing.
    List<String> pathNames = AppProperties.getAppProperties().getPropertyAsTokens("locale.resource_bundle_paths", null, false);
    return ArrayHelper.copyToArray( pathNames, String.class);
  }

  /**
   * No argument constructor.
   */
  ResourceBundleLoader() 
  {
    super();
  }

  /**
   * Constructor with a parent class loader.
   * @param parent the parent ClassLoader (may be null)
   */
  ResourceBundleLoader(final ClassLoader parent) 
  {		 
    super(parent);
  }
	
  /**
   * Returns an input stream for reading the specified resource. 
   * This will check all the paths that
   * may contributed resource properties files: App->Product->JDK.
   */
  public InputStream getResourceAsStream(final String name) 
  {
    // Search order is application paths, then product paths, then the parent loader. This method
    // never returns null: a miss everywhere returns the shared empty stream.
    InputStream inputStream = null;
    inputStream = getResourceAsStream(name, appConfiguredResourceBundlePaths);
		
    if (inputStream == null)
    {
      inputStream = getResourceAsStream(name, productResourceBundlePaths);
      
      if( inputStream == null )
      {
        inputStream = super.getResourceAsStream(name);
        
        if( inputStream == null )
        {
          inputStream = NULL_INPUT_STREAM;
        }
      }
    }
		
    return inputStream;
  }
	
  /**
   * Helper method for getResourceAsStream
   * @param name name of bundle to retrieve as a stream
   * @param resourceBundlePaths The array of root paths where this method will attempt
   * to search for the name of the bundle, i.e., its personalized file name use 
   * for resource bundle properties files.
   * @return the input stream reading the resource
   */
  private InputStream getResourceAsStream(final String name, final String[] resourceBundlePaths)
  {
    LOGGER.finest("Checking for availability of resource bundle " + name);
		
    InputStream inputStream = null;
    List<String> resourcesAttempted    = new ArrayList<String>();
    FileResource resource      = null;
    // The first path whose resource is available and opens wins. An IOException on open is logged
    // and the next path is tried.
    for( String path : resourceBundlePaths )
    {
      // For example, path "resource_bundles" and name "x.properties" give
      // "resource_bundles/x.properties".
      resource = new FileResource( path + '/' + name );
      resourcesAttempted.add( resource.getResourceId() );
			
      if( resource.isAvailable() )
      {
        LOGGER.info("Resource bundle " + resource.getResourceId() + " is available, attempting to open for reading");
        try
        {
          inputStream = resource.open();
          break; // only read first occurrence of resource bundle
        }
        catch(IOException ioException)
        {
          ExceptionLogger.log(ioException, getClass(), "getResourceAsStream");
        }
      }
    } 
		
    // The guard avoids building the attempted-paths string unless FINEST is on.
    if( inputStream == null && LOGGER.isLoggable(Level.FINEST) )
    {
      LOGGER.finest("No resource bundle named: " + name + ", attempted paths: " + resourcesAttempted.toString());
    }

    return inputStream;
  }
  
  /**
   * Use the JDK's ability to retrieve a bundle with our custom implementation of
   * Classloader, i.e., this class.
   * 
   * @param bundleName The name of the bundle to load.
   * @param locale The locale to obtain.
   * @return the resource bundle (Java'ish)
   */
  ResourceBundle getBundle(final ResourceBundleName bundleName, final Locale locale)
  {
    // Passes this loader as the one the JDK searches for the bundle. The control reads properties
    // through getResourceAsStream, which the JDK's own control has not called since Java 9.
    return ResourceBundle.getBundle(bundleName.getName(), locale, this, PROPERTIES_CONTROL);
  }

  private static final ResourceBundle.Control PROPERTIES_CONTROL = new ResourceBundle.Control()
  {
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
      throws IllegalAccessException, InstantiationException, IOException
    {
      if (!"java.properties".equals(format))
      {
        return super.newBundle(baseName, locale, format, loader, reload);
      }
      try (InputStream inputStream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties")))
      {
        return new PropertyResourceBundle(inputStream);
      }
    }
  };
}
