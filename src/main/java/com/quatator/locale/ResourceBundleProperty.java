package com.quatator.locale;

import java.io.Serializable;

/**
 * This class ties a {@link ResourceBundleName} to a string
 * property key. ResourceBundleProperty is immutable and
 * serializable (provided ResourceBundleName and property key
 * are serializable).
 */
public final class ResourceBundleProperty implements Serializable {
  private static final long serialVersionUID = 730867621203137204L;
  
  private final ResourceBundleName resourceBundleName;
  
  private final String key;
  
  /**
   * Constructor that specifies the properties resource
   * bundle name and property key value.
   * 
   * @param resourceBundleName identifies the resource bundle name.
   * 
   * @param propertyKeyValue Property key.
   */
  public ResourceBundleProperty(ResourceBundleName resourceBundleName, String propertyKeyValue) {
    this.resourceBundleName = resourceBundleName;
    this.key = propertyKeyValue;
  }
  
  /**
   * @return the ResourceBundleName for this ResourceBundleProperty.
   */
  public ResourceBundleName getResourceBundleName() {
    return this.resourceBundleName;
  }

  /**
   * @return the key for this ResourceBundleProperty.
   */
  public String getKey() {
    return this.key;
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuilder stateAsString = new StringBuilder(getResourceBundleName().toString());
    stateAsString.append(", property key: ");
    stateAsString.append(getKey());
    return stateAsString.toString();
  }

  /**
   * Static method to test whether a string represents a resource bundle
   * @param resourceBundlePropertyId string to test
   * @return true if resourceBundlePropertyId represents a resource bundle, otherwise false
   */
  public static boolean isResourceBundlePropertyId(String resourceBundlePropertyId) {
    // The prefix check is case sensitive, and null gives false.
    return resourceBundlePropertyId != null && resourceBundlePropertyId.startsWith("rb:");
  }
  
  private static final String ILLEGAL_ARGUMENT_PASSED_TO_PARSE = "An invalid argument was passed to the parse method." +
      " Must be in form of " + "rb:" + "<bundle name:" + "<property name>." +
      " Value passed: ";
  /**
   * Static method to create a new {@link ResourceBundleProperty} from a string value.
   * @param resourceBundlePropertyId value passed to be parsed
   * @return ResourceBundleProperty instance specified by input string
   * @throws IllegalArgumentException if the input string is not a
   *         resource Bundle property specification.
   *         See {@link #isResourceBundlePropertyId(String)}.
   */
  public static  ResourceBundleProperty parse(String resourceBundlePropertyId) {
    if (!isResourceBundlePropertyId(resourceBundlePropertyId))  {
      throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PASSED_TO_PARSE + resourceBundlePropertyId);
    }
    
    // For example, "rb:Messages:title" gives bundle "Messages" and key "title". Parts after the
    // third are ignored, so "rb:a:b:c" gives key "b". split drops trailing empty strings, so
    // "rb:Messages:" yields two tokens and is rejected.
    String[] tokens = resourceBundlePropertyId.split(":");
    if (tokens.length < 3) 
    {
      throw new IllegalArgumentException(ILLEGAL_ARGUMENT_PASSED_TO_PARSE + resourceBundlePropertyId);
    }
    
    // Always a PROPERTIES bundle name, registered if its base name is new.
    return new ResourceBundleProperty(new ResourceBundleName(tokens[1]), tokens[2]);     
  }

  /**
   * Method to obtain a hashcode
   */
  public int hashCode() {  
    // A null key throws NullPointerException here. The hash stays consistent with equals.
    return resourceBundleName.hashCode() + key.hashCode(); 
  }
  
  /**
   * Method to determine equality
   * 
   * @param another other reference to test
   * @return true if references are the same object, false otherwise
   */
  public boolean equals(Object another) {
    if (another == this) {
      return true;
    }
    else if (another instanceof ResourceBundleProperty) {
      ResourceBundleProperty other = (ResourceBundleProperty) another;
      // Bundle names compare by base name only, so properties from bundles of different types but
      // the same base name are equal.
      return other.getResourceBundleName().equals(getResourceBundleName()) && other.getKey().equals(getKey());
    }

    return false;    
  }
}
