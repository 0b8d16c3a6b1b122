package com.quatator.locale;

import java.util.Locale;
import java.util.Map;

/**
 * A wrapper for the java.util.ResourceBundle object.
 */
public interface IResourceBundle {

    /**
     * Retrieves the value represented by the specified property key.<br>
     * @param propertyKey the key to the string value you want to obtain.
     * @return the value represented by the specified property key.
     */
    String getString(String propertyKey);

    /**
     * Retrieves the value represented by the specified property key.<br>
     * @param propertyKey the key to the string value you want to obtain.
     * @param defaultValue the default value to return if the value does not exist for the specified property key.
     * @return the value represented by the specified property key, or the defaultValue if the value does not exist.  
     */
    Object getObject(String propertyKey, String defaultValue);
       
    /**
     * Retrieves the value represented by the specified property key.<br>
     * @param propertyKey the key to the string value you want to obtain.
     * @param defaultValue the default value to return if the value does not exist for the specified property key.
     * @return the value represented by the specified property key, or the defaultValue if the value does not exist.  
     */
    String getString(String propertyKey, String defaultValue);

    /**
     * Retrieves the value represented by the specified resource bundle property.<br>
     * @param property the resource bundle property that references the bundle name and property key to use
     * @param defaultValue the default value to return if the value does not exist for the specified property key.
     * @return the value represented by the specified resource bundle property, or the defaultValue if the value does not exist.  
     */
    String getString(ResourceBundleProperty property, String defaultValue);

    /**
     * Retrieves an array of strings based on the value of the resource key specified. If the resource key's
     * value is not an array, the value is parsed by a delimiter.
     * 
     * @param propertyKey
     *            the key to obtain.
     * @param defaultValue
     *            the default value to assign to the array if it's blank.
     * @param delimiter
     *            the delimiter to use in the event the value is not identified as an array.
     * @return the array of string values that best represent the propetyKey's value.
     */
    String[] getStringArray(String propertyKey, String defaultValue, String delimiter);
    
    /**
     * @return the name under which this resource bundle was loaded.
     */
    ResourceBundleName getName();

    /**
     * @return the locale for which this resource bundle was loaded.
     */
    Locale getLocale();

    /**
     * @return a copy of the keys and values as a map.
     */
    Map<String, String> getEntries();

    /**
     * Provides an instance of this resource bundle but with all of the properties encoded in Html.
     * @return an instance of this resource bundle but with the property values as html encoded.
     */
    IResourceBundle getHTMLEncoder();
}
