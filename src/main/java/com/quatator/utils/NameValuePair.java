package com.quatator.utils;

import com.quatator.locale.LocaleStore;

import java.util.Locale;

/**
 * Associates a name (key) with a value.
 * NameValuePair's are immutable
 * @param <N> The template class type that contains Key
 * @param <V> The template class type that references some Value related to Key
 */
public final class NameValuePair<N, V> implements Comparable<NameValuePair<N, V>>{
    /** The NameValue Key */
    private final N name;
    /** The NameValue Value, objects can be cast based on the name attribute */
    private final V value;

    /**
     * Constructor
     * @param name The name key
     * @param value The name key's Value
     */
    public NameValuePair(N name, V value) {
        // Only name must be non-null. value may be null, and equals and hashCode both handle that.
        if (name == null) {
            throw new IllegalArgumentException("Name argument cannot be null");
        }
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public N getName() {
        return name;
    }
    /**
     * @return the value
     */
    public V getValue() {
        return this.value;
    }
    
    /** {@inheritDoc}
     */
    @Override
    public int compareTo(NameValuePair<N, V> compare) {
        // Ordering uses only the names' toString, lower-cased in the system locale, and ignores
        // values. compareTo can therefore return 0 for pairs that equals treats as different.
        Locale locale = LocaleStore.getSystemLocale();
        return name.toString().toLowerCase(locale).compareTo(
            compare.name.toString().toLowerCase(locale));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return name + "=" + value;
    }

    /** {@inheritDoc} */
    @Override
	public boolean equals(Object other) {
    	if (other == this) {
    		return true;
    	}
    	// Compare both names and values
    	if (other instanceof NameValuePair<?, ?>) {   
    		@SuppressWarnings("unchecked")
    		NameValuePair<N, V> another = (NameValuePair<N, V>) other;
    		// Both name and value must be equal. hashCode uses the same two fields, which keeps
    		// equals and hashCode consistent.
    		return EqualityChecker.areEqual(this.name, another.name, this.value, another.value);
    	}
        else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return HashCodeCalculator.calculate(name, value);
    }
}
