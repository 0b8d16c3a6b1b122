package com.quatator.product.locale;

/**
 * A type (encapsulating) class that holds the mapping (a key value pair) entry of
 * a {@link java.util.ResourceBundle}, including the provider with which the entry
 * is associated.
 *
 *
 */
public class ResourceBundleEntry {

    /**
     * All fields are final; value may still be null.
     */
    private final ResourceBundleEntryKey key;
    private final String value;
    private final IResourceBundleInfoProvider resourceBundleInfoProvider;

    /**
     * Construct an instance with key-value required args.
     * @param key See {@link #getKey()}.
     * @param value See {@link #getValue()}.
     * @param resourceContent The resource content generating the mapping entry.
     */
    public ResourceBundleEntry(final ResourceBundleEntryKey key, final String value, final IResourceBundleInfoProvider resourceContent) {

        this.key = key;
        this.value = value;
        // The owning provider is kept as a back-reference and plays no part in toString.
        this.resourceBundleInfoProvider = resourceContent;
    }

    /**
     * Get the mapping key.
     * @return the key
     */
    public ResourceBundleEntryKey getKey() {
        return this.key;
    }


    /**
     * Get the entry value.
     * @return the value
     */
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {

        // Only key and value are printed; a null key or value prints as "null".
        final StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("key: ");
        stateAsString.append(this.key);
        stateAsString.append(", value: ");
        stateAsString.append(this.value);

        return stateAsString.toString();
    }

    /**
     * Return the {@link IResourceBundleInfoProvider} which owns this entry.
     * @return The provider.
     */
    public IResourceBundleInfoProvider getResourceBundleInfoProvider() {
        return resourceBundleInfoProvider;
    }
}
