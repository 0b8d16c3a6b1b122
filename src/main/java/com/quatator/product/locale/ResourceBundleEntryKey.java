package com.quatator.product.locale;

import com.quatator.key.MultiPartKey;

/**
 * A dot-delimited multi-part key identifying an entry in a resource bundle.
 *
 *
 */
public final class ResourceBundleEntryKey extends MultiPartKey {
    /**
     * Serial version.
     */
    private static final long serialVersionUID = 7942798888039533970L;

    /**
     * A constant instance returned by the create methods when the application is not
     * locale aware or no key can be built.
     */
    private final static ResourceBundleEntryKey NULL_KEY = new ResourceBundleEntryKey();

    /**
     * Return true if key reference is the same as NULL_KEY or null; the intent of this method is to reduce
     * the number of eventual unnecessary calls to acquire localized values.
     * @param key The key to test.
     * @return True if the argument key is null or the same instance as {@link #NULL_KEY}.
     */
    public static boolean isNull(final ResourceBundleEntryKey key) {
        // Identity comparison: a separately built empty key is not treated as null.
        return NULL_KEY == key || key == null;
    }

    /**
     * Return the null key.
     * @return The null key instance reference.
     */
    public static ResourceBundleEntryKey getNullKey() {
        return NULL_KEY;
    }

    /**
     * Construct an empty dot-delimited instance.
     */
    private ResourceBundleEntryKey() {
        // Dot delimiter, matching the separator create(String, String) inserts.
        super(".");
    }

    /**
     * Construct an instance, and populate the parts of the multi-type part key with another
     * instance and then if not null, append the last sub-key string as the last sub-key,
     * essentially concatenating names of an existing entity (as source) with an additional
     * sub-key -- note that it is the responsibility of the caller to ensure that the new
     * mapping key does not contain forbidden characters.
     * @param src Populate the sub-keys, one-by-one, with these values which may be
     * obtained from a different mapping object.
     * @param startIndex The start index, representing the sub-key index of the first
     * value to append in the new mapping object.
     * @param additionalSubKey The optional last sub-key to append.
     */
    private ResourceBundleEntryKey(final MultiPartKey src, final int startIndex, final String additionalSubKey) {
        this();

        // For src parts [a, b, c], startIndex 1 and "label", the parts are [b, c, label]. A
        // startIndex at or past the part count copies nothing.
        for (int ix = startIndex; ix < src.getPartCount(); ix++) {
            this.addPart(src.getPart(ix));
        }

        // A null sub-key is skipped, so the key holds only the copied parts.
        if (additionalSubKey != null) {
            this.addPart(additionalSubKey);
        }
    }

    /**
     * Construct an instance with a string already in one of two forms: either as a single factor
     * without logical partitions (contiguous segments of logical meaning), or as a dot-delimited
     * character sequence identifying one or more mapping levels within the resource bundle .
     * @param multiPartKey The string used to populate a new instance of this class.
     */
    private ResourceBundleEntryKey(final String multiPartKey) {
        this();
        this.update(multiPartKey);
    }

    /**
     * Return an instance constructed with a template, or return {@link #NULL_KEY} if the argument
     * passed for src is null, or {@link ResourceBundleAssistant#isLocaleAware()} returns false.
     * @param src Populate the sub-keys, one-by-one, with these values which may be
     * obtained from a different mapping object.
     * @param startIndex The start index, representing the sub-key index of the first
     * value to append in the new mapping object.
     * @param additionalSubKey The optional last sub-key to append.
     * @return A new instance, or {@link #NULL_KEY}.
     */
    public static ResourceBundleEntryKey create(final MultiPartKey src, final int startIndex, final String additionalSubKey) {

        // When not locale aware, NULL_KEY is returned even for a non-null src, which
        // short-circuits later lookups to their defaults.
        if (ResourceBundleAssistant.isLocaleAware() && (src != null)) {
            return new ResourceBundleEntryKey(src, startIndex, additionalSubKey);
        }
        return NULL_KEY;
    }

    /**
     * Return an instance with content specified by a single flat string (conforming
     * to requirements of the instance constructor, or the null key instance.
     * @param multiPartKey The string used to populate a new instance of this class.
     * @return The new key, or {@link #NULL_KEY} if {@link ResourceBundleAssistant#isLocaleAware()}
     * returns false.
     */
    public static ResourceBundleEntryKey create(final String multiPartKey) {
        // Unlike the template form, a null argument is not mapped to NULL_KEY here.
        if (ResourceBundleAssistant.isLocaleAware()) {
            return new ResourceBundleEntryKey(multiPartKey);
        }
        return NULL_KEY;
    }

    /**
     * Return an instance built from two parts joined by a dot, or the null key instance.
     * @param firstPart The first part of the resource bundle entry key.
     * @param secondPart The second part of the resource bundle entry key.
     * @return The new key, or {@link #NULL_KEY} if  {@link ResourceBundleAssistant#isLocaleAware()}
     * returns false.
     */
    public static ResourceBundleEntryKey create(final String firstPart, final String secondPart) {
        if (ResourceBundleAssistant.isLocaleAware()) {
            // "a" and "b" give "a.b"; a null part becomes the text "null", and a dot inside either
            // part is not escaped.
            return new ResourceBundleEntryKey(firstPart + "." + secondPart);
        }
        return NULL_KEY;
    }
}
