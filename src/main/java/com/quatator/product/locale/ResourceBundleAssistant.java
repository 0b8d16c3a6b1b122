package com.quatator.product.locale;

import com.quatator.locale.IResourceBundle;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.locale.ResourceBundleName;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceType;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ObjectCache;

import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A locale/resource bundle assistant implementation that manages resource bundle names (see {@link #register(ResourceEntityKey)}.
 * Resource bundle name keys are obtained for specific content objects from their {@link IResourceBundleInfoProvider}.
 *
 *
 */
public final class ResourceBundleAssistant {

    /**
     * Construct single instance.
     */
    private static final ResourceBundleAssistant SINGLETON = new ResourceBundleAssistant();

    /**
     * Name of application property indicating whether or not the application is locale aware.
     * <br> Default value -- false.
     */
    private static final String LOCALE_AWARENESS_FLAG = "application.is_locale_aware";
    /**
     * The registered resource bundle names.
     */
    private final ObjectCache<ResourceEntityKey, ResourceBundleName> resourceBundleNameMap = new ObjectCache<>();

    /**
     * Storage of field of which value is -1 if flag hasn't been initialized; otherwise, 1
     * if value is true or 0 if false.
     * @see #LOCALE_AWARENESS_FLAG
     */
    private static final AtomicInteger IS_LOCALE_AWARE_FLAG = new AtomicInteger(-1);

    /**
     * Disabled default constructor.
     */
    private ResourceBundleAssistant() {
        // Default constructor
    }

    /**
     * Return the single instance of this assistant class.
     * @return The single instance of this assistant class.
     */
    public static ResourceBundleAssistant getInstance() {
        return SINGLETON;
    }

    /**
     * Return the sub-key used to identify internally a {@link ResourceBundleName}.
     * @param recordType The record type with which the sub-key identifies a {@link ResourceBundleName}.
     * @param uniqueIdentifier The unique identifier with which the sub-key identifies a {@link ResourceBundleName}.
     * @return The key.
     */
    public ResourceEntityKey createResourceBundleNameKey(final ResourceType recordType, final String uniqueIdentifier) {

        // Dot-delimited, with the record type first and the identifier second. register reads the
        // application property named by this key's string form.
        final ResourceEntityKey key = new ResourceEntityKey(".");
        key.addPart(recordType.getType());
        key.addPart(uniqueIdentifier);
        return key;
    }

    /**
     * Obtain the {@link ResourceBundleName} for the key passed as an argument, registering the
     * bundle name configured under that key in the application properties if not yet cached.
     * @param resourceBundleNameMapKey The bundle-name key.
     * @return The bundle name, or null if the application is not locale aware or no valid bundle is configured.
     * @see IResourceBundleInfoProvider#getResourceBundleNameKey()
     */
    public ResourceBundleName register(final ResourceEntityKey resourceBundleNameMapKey) {

        // When not locale aware nothing is cached and null is returned, so lookups with that
        // bundle name fall back to their defaults.
        if (isLocaleAware()) {

            // A missing property yields null, which the private register treats as nothing to
            // register.
            return register(resourceBundleNameMapKey,
                    AppProperties.getAppProperties().getStringProperty(resourceBundleNameMapKey.asString(), null));
        }
        return null;
    }

    /**
     * Register a resource bundle name and register it in the cache using a mapping key.
     * @param resourceBundleNameMapKey The key used to register a resource bundle name.  This is the key
     * value obtained from {@link IResourceBundleInfoProvider#getResourceBundleNameKey()}.
     * @param resourceBundleName The name.
     * @return The name, if registered successfully.
     */
    private ResourceBundleName register(final ResourceEntityKey resourceBundleNameMapKey, final String resourceBundleName) {

        // A cached name wins over the property value passed in; the cache is keyed by the map key
        // alone.
        ResourceBundleName rbName = resourceBundleNameMap.lookup(resourceBundleNameMapKey);
        // A null property value returns null without caching, so the next call checks again.
        if (rbName == null && resourceBundleName != null) {

            // Not in cache.
            rbName = new ResourceBundleName(resourceBundleName, true);

            // The bundle is fetched only to prove it exists; the result is discarded.
            try {

                // Validate resource bundle name.
                ResourceBundleManager.get().getBundle(rbName);
            } catch (MissingResourceException missingResourceException) {

                // The bundle does not exist; nothing is registered.
                return null;
            }

            // Only names whose bundle was found are cached. A missing bundle is retried on every
            // later call.
            resourceBundleNameMap.update(resourceBundleNameMapKey, rbName);
        }
        return rbName;
    }

    /**
     * Given a {@link ResourceBundleName}, lookup the key {@link ResourceBundleEntry} in the bundle,
     * and return the resource bundle mapping {@link ResourceBundleEntry#getValue()}.
     * @param bundleName The bundle name object instance passed as an argument indicates the
     * resource bundle to access.
     * @param key A key to access an entry within the resource bundle acquired from {@link ResourceBundleName}.
     * @param defaultValue The default value which will be returned if any of the intermediate steps to
     * acquire a value, such as retrieving a mapping entry from the resource bundle, fails.
     * @return The resource bundle mapping {@link ResourceBundleEntry}, or defaultValue if resource bundle or
     * a value could not be obtained.
     */
    static String getLocalizedValue(final ResourceBundleName bundleName, final ResourceBundleEntryKey key, final String defaultValue) {

        // Covers NULL_KEY, which every create method returns when not locale aware, so no bundle
        // is loaded in that case.
        if ((bundleName == null) || (ResourceBundleEntryKey.isNull(key))) {
            // This isn't in a bundle, cannot have a value
            return defaultValue;
        }

        // Exceptions from getBundle reach the caller here; only register catches
        // MissingResourceException.
        final IResourceBundle resourceBundle = ResourceBundleManager.get().getBundle(bundleName);

        // Get the value
        return resourceBundle.getString(key.asString(), defaultValue);
    }

    /**
     * Return whether the application is locale aware, reading {@link #LOCALE_AWARENESS_FLAG}
     * from the application properties the first time.
     * @return True if the application is locale aware.
     */
    public static boolean isLocaleAware() {

        // Holds -1 until first use, then 1 for true or 0 for false.
        int usingLocaleSensitiveDateFormats = IS_LOCALE_AWARE_FLAG.get();
        // Concurrent first calls may each read the property, but they store the same result.
        if (usingLocaleSensitiveDateFormats == -1) {

            final boolean configuredValue = AppProperties.getAppProperties().getTrueFalseBooleanProperty(LOCALE_AWARENESS_FLAG, false);
            usingLocaleSensitiveDateFormats = configuredValue ? 1 : 0;
            // Once stored, the property is not read again, so later changes to it are ignored
            // unless setLocaleAware overrides them.
            setLocaleAware(configuredValue);
        }

        return usingLocaleSensitiveDateFormats != 0;
    }

    /**
     * Override the value of the {@link #LOCALE_AWARENESS_FLAG}.
     * @param localeAware The new value of the flag.
     */
    public static void setLocaleAware(final boolean localeAware) {
        // Keys already created as NULL_KEY while unaware stay NULL_KEY after this is switched on.
        IS_LOCALE_AWARE_FLAG.set(localeAware ? 1 : 0);
    }
}
