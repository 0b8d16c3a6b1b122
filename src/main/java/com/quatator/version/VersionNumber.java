package com.quatator.version;

import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.io.Serializable;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * The Class VersionNumber is used to extract and manage version number
 * attributes.
 */
public final class VersionNumber implements Comparable<VersionNumber>, Serializable {

    /** Serialization version number. */
    private static final long serialVersionUID = 338748665180394231L;

    private static final String MANIFEST_VERSION_NUMBER_DELIMITERS_PROPERTY_NAME = "manifest.version_number_delimiters";

    /**
     * Each character is a separate delimiter, by default ".", "_" and "-". This must stay declared
     * before APPLICATION_DEFAULT_VERSION, whose initializer parses a string with it.
     */
    private static final String MANIFEST_VERSION_NUMBER_DELIMITERS = AppProperties.getAppProperties().getStringProperty(MANIFEST_VERSION_NUMBER_DELIMITERS_PROPERTY_NAME, "._-");

    /** The Constant STANDARD_VERSION_PLACES. */
    private static final int STANDARD_VERSION_PLACES = 4;

    /** The Constant VERSION_PART_UPPER BOUNDARY. */
    private static final int VERSION_PART_UPPER_BOUNDARY = 999999;

    /**
     * Parts -1.-1.-1.-1: comparable, and below any version whose parts are non-negative.
     */
    public static final VersionNumber UNKNOWN = new VersionNumber();

    /** The default version defined as application property key name. */
    private final static VersionNumber APPLICATION_DEFAULT_VERSION = allocateApplicationDefaultVersion();

    /**
     * Allocates application default version using application property.
     * 
     * @return the application default version
     */
    private static VersionNumber allocateApplicationDefaultVersion() {

        String defaultVersionValue = AppProperties.getAppProperties().getStringProperty("application.default_version", "5.0.0.0");
        return new VersionNumber(defaultVersionValue);
    }

    /**
     * Gets the default version.
     * 
     * @return the default version
     */
    public static VersionNumber getDefaultVersion() {
        return APPLICATION_DEFAULT_VERSION;
    }

    /** The original value of the version number. */
    private final String versionNumber;

    /** The equivalent integer array representing version number. */
    private final int[] versionNumberArray;

    /** Flag indicating whether two version instances supporting comparison. */
    private final boolean comparable;

    /**
     * Creates an instance of <code>VersionNumber</code> from unknown version information. By default can validly compare as equivalent instances 
     * of any other {@link #UNKNOWN} <code>VersionNumber</code> instance.
     */
    private VersionNumber() {
        this(-1, -1, -1, -1);
    }

    /**
     * Creates an instance of <code>VersionNumber</code> using supplied version number specified as an instance of
     * <code>Version</code> annotation.
     * 
     * @param version
     *            the <code>Version</code> object
     */
    public VersionNumber(final Version version) {

        this(version.value());
    }

    /**
     * Creates an instance of <code>VersionNumber</code> using supplied integers representing different parts of a version that is comarable with other
     * version instances.
     * 
     * @param versionNumbers
     *            the initialization integers used to define a comparable version
     */
    public VersionNumber(final int... versionNumbers) {

        // truncation relevant in comparable context but only of arrays of same
        // length
        this.versionNumberArray = new int[versionNumbers.length];

        for (int i = 0; i < versionNumbers.length; i++) {
            // Parts above 999999 are capped and the text is rebuilt from the capped values, so (1,
            // 2000000) reads "1.999999"; negative parts are kept.
            this.versionNumberArray[i] = versionNumbers[i] > VERSION_PART_UPPER_BOUNDARY ? VERSION_PART_UPPER_BOUNDARY : versionNumbers[i];

        }
        this.comparable = true;
        StringBuilder eyeCatcher = new StringBuilder();
        for (int ix = 0; ix < this.versionNumberArray.length; ix++) {
            if (ix > 0) {
                eyeCatcher.append('.');
            }
            eyeCatcher.append(this.versionNumberArray[ix]);
        }
        this.versionNumber = eyeCatcher.toString();
    }

    /**
     * Creates an instance of <code>VersionNumber</code> using supplied character string that may be of integer or non-integer values. Non-integer
     * elements of the version hierarchy are relegated to the comparability of strings.
     * 
     * @param versionNumber
     */
    public VersionNumber(final String versionNumber) {

        // The original text is kept verbatim for toString and for text comparison when numeric
        // comparison is not possible.
        this.versionNumber = versionNumber;

        // A null string gives a non-comparable instance with no parts.
        if (versionNumber == null) {
            this.versionNumberArray = null;
            this.comparable = false;

            return;
        }
        // Extract the parts or places of a legitimate version number using
        // the configured delimiters as markers.
        final StringTokenizer versionNumberParser = new StringTokenizer(versionNumber, MANIFEST_VERSION_NUMBER_DELIMITERS);
        final int versionMarkers = versionNumberParser.countTokens();
        int[] versionNumbers = new int[versionMarkers];

        int versionIx = 0;
        boolean isComparable = true;

        while (versionNumberParser.hasMoreTokens()) {

            String partialVersion = versionNumberParser.nextToken();
            // The first token holding an ASCII letter ends parsing: SNAPSHOT becomes 1000000, GA
            // 1000099, anything else -1, and later tokens are ignored. With default delimiters
            // "2.1-SNAPSHOT" gives [2, 1, 1000000] and "2.1-beta-3" gives [2, 1, -1].
            Pattern p = Pattern.compile("[a-zA-Z]");
            if (p.matcher(partialVersion).find()) {

                if (partialVersion.equalsIgnoreCase("SNAPSHOT")) {
                    versionNumbers[versionIx] = VERSION_PART_UPPER_BOUNDARY + 1;
                } else {
                    if (partialVersion.equalsIgnoreCase("GA")) {
                        versionNumbers[versionIx] = VERSION_PART_UPPER_BOUNDARY + 100;
                    } else {
                        versionNumbers[versionIx] = -1;
                    }
                }

                versionIx++;

                break;
            }

            try {
                // A token without letters that is not an int, such as "2+3" or one too large for
                // int, makes the instance non-comparable; only the parts before it are kept.
                versionNumbers[versionIx] = Integer.parseInt(partialVersion);

                versionNumbers[versionIx] = versionNumbers[versionIx] > VERSION_PART_UPPER_BOUNDARY ? VERSION_PART_UPPER_BOUNDARY : versionNumbers[versionIx];

                versionIx++;
            } catch (NumberFormatException nfe) {
                isComparable = false;
                break;
            }
        }

        // Trims the array to the parts actually read, which can be fewer than the token count.
        this.versionNumberArray = new int[versionIx];
        System.arraycopy(versionNumbers, 0, this.versionNumberArray, 0, this.versionNumberArray.length);
        this.comparable = isComparable;
    }

    /**
     * Gets the version number.
     * 
     * @return the versionNumber
     */
    public String getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Comparisons are considered valid only if and only if both instances allow
     * comparability.
     * 
     * @param compare
     *            the instance to compare to
     * @return true, if is comparable
     */
    private boolean comparable(VersionNumber compare) {
        return this.comparable && compare.comparable;
    }

    /*
     * Compare to.
     * 
     * @param compare the compare
     * 
     * @return the int
     */
    @Override
    public int compareTo(VersionNumber compare) {

        // Only the sign is meaningful. Part differences are weighted 1000, 100, 10, 1 and the loop
        // stops at the first non-zero one, e.g. 1.2 vs 1.3 gives -100.
        if (comparable(compare)) {
            int scale = 1000;
            int diff = 0;
            int versionIx;
            int numberOfComparisons = Math.min(this.versionNumberArray.length, compare.versionNumberArray.length);
            for (versionIx = 0; diff == 0 && versionIx < numberOfComparisons; versionIx++) {
                diff += this.versionNumberArray[versionIx] - compare.versionNumberArray[versionIx];
                diff = diff * scale;
                scale = Math.max(1, scale / 10);
            }
            // Extra parts of the longer version decide: 1.2 equals 1.2.0, 1.2 vs 1.2.1 gives -10,
            // and 1.2 ranks above 1.2-RC1 because the lettered part is -1.
            if (diff == 0 && this.versionNumberArray.length != compare.versionNumberArray.length) {
                // resolve the differences based on longest length
                VersionNumber longer = this.versionNumberArray.length > compare.versionNumberArray.length ? this : compare;
                int direction = this.versionNumberArray.length > compare.versionNumberArray.length ? 1 : -1;
                for (; versionIx < longer.versionNumberArray.length; versionIx++) {
                    diff += longer.versionNumberArray[versionIx] * direction;
                    diff = diff * scale;
                    scale = Math.max(1, scale / 10);
                }

                return diff;
            }
            return diff;

        } else {
            // If either side is non-comparable, the original strings are compared as text; a null
            // string on either side makes the result 0.
            if (this.versionNumber != null && compare.versionNumber != null) {
                return this.versionNumber.compareTo(compare.versionNumber);

            } else {
                return 0;
            }
        }
    }

    /**
     * Establishes a normalized version number representation that is the
     * standard of the number of <code>STANDARD_VERSION_PLACES</code> digits
     * that forms a comparable version number, where each digit of the number is
     * separated by a dot.
     * 
     * @return the expected normalized version number. However, if the version
     *         string doesn't conform to the expected version scheme a literal
     *         interpretation is presented to the caller.
     */
    public String normalize() {
        if (comparable && this.versionNumberArray.length < STANDARD_VERSION_PLACES) {
            StringBuilder normalizedValue = new StringBuilder();
            for (int ix = 0; ix < this.versionNumberArray.length; ix++) {
                if (ix > 0) {
                    normalizedValue.append('.');
                }
                normalizedValue.append(this.versionNumberArray[ix]);
            }
            for (int ix = this.versionNumberArray.length; ix < STANDARD_VERSION_PLACES; ix++) {
                if (ix > 0) {
                    normalizedValue.append('.');
                }
                normalizedValue.append(0);
            }
            return normalizedValue.toString();

        } else {
            // just use the versionNumber as is since parsing this value was not
            // particularly successful.
            return this.versionNumber;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (this.versionNumber == null) {
            return "null";
        }
        return this.versionNumber;
    }

    /*
     * Hash code.
     * 
     * @return the int
     */
    @Override
    public int hashCode() {
        final int prime = 31;

        // The sum of 31 and the parts weighted 1000, 100, 10, 1, e.g. 1.2.3 gives 1261; trailing
        // zeros add nothing, so 1.2 and 1.2.0, which are equal, share a hash.
        if (comparable) {
            int scale = 1000;
            int result = 31;
            for (int element : this.versionNumberArray) {
                result += scale * element;
                scale = scale / 10;
            }
            return result;
        } else {
            return this.versionNumber == null ? 0 : this.versionNumber.hashCode();
        }
    }

    /*
     * Equals.
     * 
     * @param obj the object
     * 
     * @return true, if successful
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VersionNumber other = (VersionNumber) obj;
        // Numeric equality needs both sides comparable; otherwise the original strings must match.
        if (comparable(other)) {
            return compareTo(other) == 0;
        } else {
            return StringUtilities.areEqual(this.versionNumber, other.versionNumber);
        }
    }

    /**
     * Gets the version number array.
     * 
     * @return the version number array
     */
    public int[] getVersionNumberArray() {
        // Returns a copy, so callers cannot alter the stored parts.
        if (this.versionNumberArray == null) {
            return new int[0];
        }
        return Arrays.copyOf(this.versionNumberArray, this.versionNumberArray.length);
    }
}
