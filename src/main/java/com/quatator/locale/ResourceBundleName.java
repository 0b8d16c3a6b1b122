package com.quatator.locale;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class defines the name, data source type, and free form data fields,
 * for a particular resource bundle name. 
 */
public final class ResourceBundleName implements Serializable {  
  
  /////////////////////////////////////////////////////////////////////////////////////////
  // Members
  
  private static final long serialVersionUID = 3957493864990728373L;
  private final String baseName;
  
  /**
   * Defines the supported resource bundle data source types
   *
   */
  public static enum DataSourceType 
  { 
    PROPERTIES, DATABASE 
  }
  
  private final DataSourceType  dataSourceType;
  private final boolean isProductDefinitionOriented;
  
  /**
   * Registry of known resource bundle names
   */
  private static final Set<ResourceBundleName> REGISTERED_RB_NAMES = Collections.synchronizedSet(new HashSet<ResourceBundleName>());
  
  /**
   * Stores, if applicable, the name of the resource bundle provider class.
   */
  private final String resourceBundleProviderClassName;
  
  /////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  
  /**
   * Constructs an instance of this class with the specified properties
   * bundle name. The resource bundle is not product definition oriented.
   * 
   * @param baseName The name of the resource bundle.
   */
  public ResourceBundleName(final String baseName)
  {
    this( baseName, false );
  }
  
  /**
   * Constructs an instance of this class with the specified properties
   * bundle name. 
   * 
   * @param baseName The name of the resource bundle.
   * @param isProductDefinitionOriented If <code>true</code>, the resource
   *        bundle property values are typically product-dependent. 
   */
  public ResourceBundleName(final String baseName, final boolean isProductDefinitionOriented)
  {
    // Properties based, with no provider class.
    this( baseName, DataSourceType.PROPERTIES, null, isProductDefinitionOriented );
  }
  
  
  /**
   * Constructs an instance of this class with the specified name,
   * data source type and resource bundle provider class name.
   * 
   * @param baseName The name of the resource bundle or properties key
   * used to get the resource bundle name when it's defined as a property.
   * 
   * @param dataSourceType The resource bundle data source type.
   * 
   * @param resourceBundleProviderClassName the name of the third-party 
   * resource bundle provider class.
   */
  public ResourceBundleName(final String baseName, final DataSourceType dataSourceType, final String resourceBundleProviderClassName)
  {
    this( baseName, dataSourceType, resourceBundleProviderClassName, false );
  }
  
  
  /**
   * Constructs an instance of this class with the specified name,
   * data source type and resource bundle provider class name.
   * 
   * @param baseName The name of the resource bundle or properties key
   * used to get the resource bundle name when it's defined as a property.
   * 
   * @param dataSourceType The resource bundle data source type.
   * 
   * @param resourceBundleProviderClassName the name of the third-party 
   * resource bundle provider class.
   * 
   * @param isProductDefinitionOriented If <code>true</code>, the resource
   *        bundle property values are typically product-dependent. 
   *  
   */
  public ResourceBundleName(final String baseName, final DataSourceType dataSourceType, final String resourceBundleProviderClassName,
                            final boolean isProductDefinitionOriented)
  {
    this.baseName = baseName;
    this.dataSourceType = dataSourceType;
    this.resourceBundleProviderClassName = resourceBundleProviderClassName;
    this.isProductDefinitionOriented = isProductDefinitionOriented;
    
    // Every constructed instance is checked against the registry. Equality is by base name only,
    // so the first instance for a base name stays registered and later ones with another type or
    // provider are not added. The registry never shrinks. contains() hashes the base name, so a
    // null base name throws NullPointerException here.
    if (!REGISTERED_RB_NAMES.contains(this))
    {
      REGISTERED_RB_NAMES.add(this);
    }
  } 
  
  /**
   * Convenience function to expose the base name
   * @return the base name of the resource bundle
   */
  public String getName()
  {
    return baseName;
  }
  
  /**
   * @see Object#toString()
   * @return the "State" of the object in string format
   */
  public String toString()
  {
    // Provider class and product flag are not included.
    StringBuilder stateAsString = new StringBuilder("bundle name: ");
    stateAsString.append(getName());
    stateAsString.append(", data source type: ");
    stateAsString.append(getDataSourceType());
    return stateAsString.toString();
  }
  
  /**
   * Returns true if the specified object reference is the same as this object reference or if the other
   * object reference has the same base resource bundle name
   * @param another reference to test against
   * @return true if reference is the same, otherwise false 
   */
  @Override
  public boolean equals(final Object another)
  {
    if (another == this)
    {
      return true;
    }
    else if (another instanceof ResourceBundleName)
    {
      ResourceBundleName other = (ResourceBundleName)another;
      // Only the base name counts. Data source type, provider class and product flag are ignored.
      return other.baseName.equals(baseName);
    }

    return false;
  }  

  /**
   * Get the resource bundle's data source type.
   * @return the data source type for the resource bundle.
   */
  public DataSourceType getDataSourceType()
  {
    return dataSourceType;
  }

  /**
   * Obtain hash code for this speicific object type
   * @return a quick key
   */ 
  public int hashCode()
  {
    // Consistent with equals, since it hashes the base name only.
    return baseName.hashCode();
  }
  

  /**
   * @return the resourceBundleProviderClassName
   */
  public String getResourceBundleProviderClassName()
  {
    return resourceBundleProviderClassName;
  }

  /**
   * @return {@code true} if this resource bundle is product-dependent
   *         otherwise, {@code false}.
   */
  public boolean isProductDefinitionOriented()
  {
    return isProductDefinitionOriented;
  }
  
  /**
   * @return a cloned of the set of registered resource bundle names.
   */
  public static Set<ResourceBundleName> getRegisteredResourceBundleNames()
  {
    // A snapshot copy; later registrations do not appear in it.
    synchronized (REGISTERED_RB_NAMES)
    {
      return new HashSet<ResourceBundleName>(REGISTERED_RB_NAMES);
    }
  }
}
