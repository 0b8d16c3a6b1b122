package com.quatator.domXML;

import com.quatator.shared.APException;

/**
 * Provides an interface when field lookup and replacement is required.  
 * For example, to resolve alias names to valid element path strings for use in queries.
 * @param <T> Template type of the provider
 */
public interface IValueProvider<T> {
	
	/**
	 * Returns the requested value of the type managed by the provider
	 * @param key the data entered by the template manager in the exppath attribute.
	 * @return the desired value as the generic type provided 
	 */
	public T getValue(final String key) throws APException;
}
