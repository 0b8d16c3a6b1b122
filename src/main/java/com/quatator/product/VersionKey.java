package com.quatator.product;

import com.quatator.key.MultiPartKey;
import com.quatator.version.VersionNumber;

/**
 * Wraps a String key, and a version number into a single key instance. The version number is bound to the key so that each product can specify a given version.
 */
public final class VersionKey extends MultiPartKey {
    private static final long serialVersionUID = 5904972225537800258L;

    /**
     * Default constructor
     */
    public VersionKey() {
    }
    
    /**
     * Parts constructor
     * @param key
     * @param version
     */
    public VersionKey(String key, VersionNumber version) {
        setParts(key, version);
    }
    
    /**
     * @return the key value
     */
    public String getKey() {
        // Part 0 always holds the key; part 1 holds the version.
        return getPart(0);
    }

    /**
     * @return the version value.
     */
    public VersionNumber getVersionNumber() {
        return getVersion();
    }

    /**
     * Assigns a new key value to this object.
     * @param key
     */
    public void setKey(String key) {
        // The first call appends part 0; later calls replace it.
        if (this.getPartCount() == 0) {
            this.addPart(key);
        } else {
            this.setPart(key, 0);
        }
    }
    
    /**
     * Assigns a new version instance to this key object
     * @param versionNumber
     */
    public void setVersionNumber(VersionNumber versionNumber) {
        // If the version is set before any key, an empty placeholder key is added so the version
        // lands at index 1.
        if (this.getPartCount() == 0) {
            this.addPart("");
        }
        if (this.getPartCount() == 1) {
            this.addPart(versionNumber);
        } else {
            this.setPart(versionNumber, 1);
        }
    }
    
    /**
     * Returns TRUE when this key contains a version that is not the 'unknown' value.
     * @return TRUE if this version contains/represents version information.
     */
    public boolean hasVersionInfo() {
        // A missing version and VersionNumber.UNKNOWN both count as no version information.
        return containsVersion() && (!getVersionNumber().equals(VersionNumber.UNKNOWN));
    }
}
