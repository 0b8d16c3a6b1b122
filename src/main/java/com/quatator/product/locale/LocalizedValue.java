package com.quatator.product.locale;

import com.quatator.locale.ResourceBundleName;

import java.io.Serializable;

/**
 * A value-holder class that tracks whether its value has been localized (altered), and whether
 * it is immutable.  Immutable instances keep the value set in the constructor; mutable instances
 * store the localized value the first time it is looked up.
 *
 *
 */
public class LocalizedValue implements Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 8998445423285716162L;
    /**
     * The value.
     */
    private String value;
    /**
     * A bit set of flags that identify immuttability, and/or whether the current value
     * has been altered (localized).
     */
    private byte flags;
    /**
     * An {@link #flags} bit flag that indicates the value is
     * immutably fixed.
     */
    private final static byte IMMUTABLE = 0x01;
    /**
     * An {@link #flags} bit flag that determines whether value is altered from its
     * original constructor state.
     */
    private final static byte ALTERED = 0x02;

    /**
     * Construct a mutable instance.
     * @param value The value, whose default may need to be overriden (localized) by a
     * resource bundle entry (as indicated by the arguments to {@link #getLocalizedValue(ResourceBundleEntryKey, ResourceBundleName)}).
     */
    public LocalizedValue(final String value) {
        // Mutable by default, so the first lookup result replaces the value.
        this(value, false);
    }

    /**
     * Construct an instance.
     * @param value The value, whose default may need to be overriden (localized) by a
     * resource bundle entry (as indicated by the arguments to {@link #getLocalizedValue(ResourceBundleEntryKey, ResourceBundleName)}).
     * If the instance is immutable, the value is never altered.
     * @param immutableValue Indicate if value is immutably fixed.
     */
    public LocalizedValue(final String value, final boolean immutableValue) {
        this.value = value;
        // setFlag can only turn bits on, so a false argument leaves flags at zero and immutability
        // can never be cleared later.
        this.setFlag(IMMUTABLE, immutableValue);
    }

    /**
     * Replace the stored value and mark it as altered, unless this instance is immutable,
     * in which case nothing happens.
     * @param altered The value which will replace any other value.
     */
    public void alter(final String altered) {

        // An immutable instance ignores the call silently and ALTERED is never set, so
        // getLocalizedValue looks the value up again on every call.
        if (!getFlag(IMMUTABLE)) {

            // This value is mutable.
            value = altered;

            // Set the flag indicating that the value has been altered.
            setFlag(ALTERED, true);
        }
    }

    /**
     * Return true if the {@link #alter(String)} method leaves the value unchanged.
     * @return True if value is not configurable.
     */
    public boolean isImmutable() {
        return getFlag(IMMUTABLE);
    }

    /**
     * Turn an instance flag on if requested.
     * @param flagBit The bit flag whose state should be altered.
     * @param flag Whether to turn the flag on.
     */
    private void setFlag(final byte flagBit, final boolean flag) {

        // No branch clears a bit. Since alter refuses immutable instances, flags only ever holds
        // 0x00, 0x01 or 0x02.
        if (flag) {

            // Turn the bit on.
            flags |= flagBit;
        }
    }

    /**
     * A get-flag state method.
     * @param flagBit The bit flag whose state should be returned.
     * @return The state of the flag.
     */
    private boolean getFlag(final byte flagBit) {
        // "> 0" is sound because only the low bits are used, never the byte's sign bit.
        return (flags & flagBit) > 0;
    }

    /**
     * Return this class's {@link #value} if it has already been altered, but otherwise look
     * the value up in the resource bundle, store it (if mutable) and return it.
     * @param entryKey The key identifying the {@link ResourceBundleEntry} to fetch.
     * @param bundleName The resource bundle name in which the call needs to perform the lookup.  This
     * value is allowed to be null.
     * @return The localized value, or the {@link #value} (which may be null) if no lookup is possible.
     */
    public String getLocalizedValue(final ResourceBundleEntryKey entryKey, final ResourceBundleName bundleName) {

        // Once altered, the stored value is returned whatever key or bundle later calls pass.
        if (getFlag(ALTERED)) {

            // We altered already, just return up-to-date value
            return this.value;
        }

        // Look up the localized value and remember it.
        final String localizedValue = getLocalizedValue(entryKey, bundleName, this.value);
        // Stored even when the lookup fell back to the current value or returned null, so a
        // mutable instance consults the bundle only once.
        alter(localizedValue);
        // Returns the looked-up value rather than this.value, so an immutable instance reports the
        // localized text without keeping it.
        return localizedValue;
    }


    /**
     * Return the localized mapping of the entry and bundle name values passed as arguments, or
     * return the default value if entry cannot be retrieved.
     * @param entryKey The key identifying the {@link ResourceBundleEntry} to fetch.
     * @param bundleName The name used to identify the resource bundle from which to fetch the entry.
     * @param defaultValue The default value to return in the absence of a value mapping retrieval
     * @return The mapping value, or defaultValue if retrieval fails.
     */
    public static String getLocalizedValue(final ResourceBundleEntryKey entryKey, final ResourceBundleName bundleName, final String defaultValue) {

        // Ignores any instance state; the same defaults apply as in ResourceBundleAssistant.
        return ResourceBundleAssistant.getLocalizedValue(bundleName, entryKey, defaultValue);
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // May be null, as the constructor accepts a null value.
        return value;
    }
}
