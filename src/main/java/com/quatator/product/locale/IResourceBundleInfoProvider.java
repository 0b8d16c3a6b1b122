package com.quatator.product.locale;

import com.quatator.locale.ResourceBundleName;
import com.quatator.resource.ResourceEntityKey;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface implemented by source content data objects that can be partitioned into sets
 * of resource bundle entries, each with their own unique resource bundle name key, and
 * resource bundle name & key.
 *
 *@see ResourceBundleEntry
 *
 *
 */
public interface IResourceBundleInfoProvider {

    /** A list of zero size, which may be returned by implementors when there are no resource
     * bundle entries associated with an object. */
    public static final List<ResourceBundleEntry> NO_ENTRIES = new ArrayList<>(0);

    /**
     * Return the {@link ResourceBundleName} corresponding to the resource bundle used by this
     * class's resource bundle entries.
     * @return The {@link ResourceBundleName}.
     */
    ResourceBundleName getResourceBundleName();

    /**
     * Return the {@link ResourceEntityKey} which this class uses internally to obtain the
     * the {@link ResourceBundleName}.
     * @return The {@link ResourceEntityKey}.
     */
    ResourceEntityKey getResourceBundleNameKey();

    /**
     * Return a list of "entries", which are localized bits of data tracked in a resource
     * bundle.  The returned list may also be empty in the case
     * when no entries are stored locally and it's expected that no localization will be
     * performed.
     * @return The {@link List} of {@link ResourceBundleEntry}, or {@link #NO_ENTRIES}.
     */
    List<ResourceBundleEntry> getEntries();
}
