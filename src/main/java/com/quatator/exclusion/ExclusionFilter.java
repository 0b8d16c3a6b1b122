package com.quatator.exclusion;

import com.quatator.utils.AppProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Excludes values named in an application property. The property holds a semicolon separated list of values,
 * e.g. <code>audit_realm_exclusion_filter=login_tracking;workitem_tracking</code>; a value is excluded when it
 * equals one of the listed values (case-sensitive, surrounding blanks of each listed value ignored). A missing or
 * empty property excludes nothing. The property is read once, when the filter is created.
 */
public final class ExclusionFilter {

    /** The values to exclude. */
    private final Set<String> excludedValues = new HashSet<String>();

    /**
     * Creates a filter from the values listed in the given application property.
     *
     * @param propertyName the name of the application property listing the values to exclude
     */
    public ExclusionFilter(final String propertyName) {
        final List<String> tokens = AppProperties.getAppProperties().getPropertyAsTokens(propertyName, null, false);
        for (final String token : tokens) {
            final String value = token.trim();
            if (value.length() > 0) {
                this.excludedValues.add(value);
            }
        }
    }

    /**
     * Tells whether a value is excluded.
     *
     * @param value the value to test, e.g. an audit realm id; null is never excluded
     * @return true if the value is one of the listed values, false otherwise
     */
    public boolean exclude(final String value) {
        return value != null && this.excludedValues.contains(value);
    }
}
