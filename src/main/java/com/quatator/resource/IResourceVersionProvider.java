package com.quatator.resource;

import com.quatator.version.VersionNumber;

/**
 * Versions are looked up by artifact id. A null result means the artifact is unversioned, and
 * callers must supply their own default.
 */
public interface IResourceVersionProvider {

    /**
     * Get the version number for the resource or <CODE>null</CODE> if none is found.
     * If a resource has not been versioned nothing will be returned. 
     * @param artifactId The artifact id of the resource
     * @return The version for the resource.
     */
    VersionNumber getVersionForResource(String artifactId);
}
