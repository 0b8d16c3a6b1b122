package com.quatator.resource;

import com.quatator.utils.EqualityChecker;
import com.quatator.version.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents a configuration resource.
 */
public abstract class Resource implements Serializable {

    private static final long serialVersionUID = -7319460064563646432L;

    /**
     * The load method identifies where the resource can be found.
     */
    public enum LoadMethod {
        /**
         * The resource has a presence on the file system.
         */
        FROM_FILE_SYSTEM,

        /**
         * The resource is loaded as a resource stream.
         */
        AS_RESOURCE
    };

    protected String resourceId = null;

    /**
     * Long.MAX_VALUE stands for a time stamp that was never set. It sorts after any real time.
     */
    protected long resourceTimeStamp = Long.MAX_VALUE;

    protected VersionNumber versionNumber;

    /**
     * Subclasses set resourceId here. getKey, hashCode and equals all read it.
     */
    public abstract void initialize(String id);

    /**
     * @return the id of this resource.
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * @return the name of the artifact for use in the artifacts collection.
     */
    public abstract String getArtifactId();

    /**
     * @return the time stamp of this resource.
     */
    public long getResourceTimeStamp() {
        return resourceTimeStamp;
    }

    /**
     * Sets the time stamp of this resource.
     *
     * @param resourceTimeStamp the timestamp
     */
    public void setResourceTimeStamp(long resourceTimeStamp) {
        this.resourceTimeStamp = resourceTimeStamp;
    }

    /**
     * Two resources are equal only when both id and version match. A null argument fails the
     * instanceof test and gives false.
     */
    @Override
    public boolean equals(Object another) {
        if (another instanceof Resource) {
            Resource compareTo = (Resource) another;
            if (compareTo == this) {
                return true;
            }
            return EqualityChecker.areEqual(resourceId, compareTo.resourceId,
                                            versionNumber, compareTo.versionNumber);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id. Equal resources share an id, so this keeps the
        // equals/hashCode contract, and versions of one id fall into the same bucket.
        return resourceId.hashCode();
    }

    /**
     * @return the key of this resource, which is its resource id.
     */
    public String getKey() {
        // The key is the bare id, so every version of a resource has the same key. Versioned
        // lookups add the version as a separate key part.
        return resourceId;
    }

    /**
     * Read returns the compiled form of the resource.
     *
     * @return the compiled form read from a stream.
     *
     * @throws ResourceException on any resource retrieval errors.
     */
    public abstract Object read() throws ResourceException;

    /**
     * Read returns the compiled form of the resource.
     *
     * @param stream an open stream for reading.
     *
     * @return the compiled form read from the stream.
     *
     * @throws ResourceException on any resource retrieval errors.
     */
    public abstract Object read(InputStream stream) throws ResourceException;

    /**
     * This methods writes the in-memory implementation the resource to
     * persistent storage.
     *
     * @param content the in-memory implementation which is dependent on the
     *                requirements of the actual resource implementation being used to model
     *                the underlying resource type.
     *
     * @throws ResourceException on any issues relating to the saving of the
     *                           resource.
     */
    public abstract void write(Object content) throws ResourceException;

    /**
     * This methods writes the in-memory implementation the resource to
     * persistent storage.
     *
     * @param content the in-memory implementation which is dependent on the
     *                requirements of the actual resource implementation being used to model
     *                the underlying resource type.
     *
     * @param stream the stream to write to
     *
     * @throws ResourceException on any issues relating to the saving of the
     *                           resource.
     */
    public abstract void write(Object content, OutputStream stream) throws ResourceException;

    /**
     * This method deletes the resource.
     *
     * @throws ResourceException on any type of failure.
     */
    public abstract void delete() throws ResourceException;

    /**
     * An access method for implementations to indicate there exist newer forms
     * of the resource than that of this resource instance.
     *
     * @return true if there are newer forms of the resource.
     */
    public abstract boolean isStale();

    /**
     * The resource may identify the resource as being an actual file or as
     * being a resource in the embedded application resources.
     *
     * @return the load method appropriate for this resource.
     */
    public abstract LoadMethod getLoadMethod();

    /**
     * This method attempts to open a stream for reading.
     * <p/>
     * The caller must be sure to perform the necessary task of closing the
     * stream returned by this call.
     *
     * @return an open stream on the resource.
     * @throws IOException and derivative exceptions.
     */
    public abstract InputStream open() throws IOException;

    /**
     * Resolves aliases or other multi-version forms contained in the resource.
     */
    public abstract void resolve();

    /**
     * Together with the id, the version forms the artifact map key in ResourceProvider. Changing
     * it after registration makes the related artifact unreachable.
     */
    public VersionNumber getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(VersionNumber versionNumber) {
        this.versionNumber = versionNumber;
    }

    /**
     * Resource information as a string
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This calls the abstract isStale and getLoadMethod, so the text reflects subclass state
        // at the moment of the call.
        final StringBuffer stateAsString = new StringBuffer();
        stateAsString.append("resource id: ");
        stateAsString.append(getResourceId());
        stateAsString.append(", key: ");
        stateAsString.append(getKey());
        stateAsString.append(", version: ");
        stateAsString.append(getVersionNumber());
        stateAsString.append(", is stale: ");
        stateAsString.append(isStale());
        stateAsString.append(", load method: ");
        stateAsString.append(getLoadMethod());
        return stateAsString.toString();
    }
}
