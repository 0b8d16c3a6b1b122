package com.quatator.resource;

import com.quatator.version.VersionNumber;

import java.io.Serializable;

/**
 * Base class for objects compiled from a resource. The resource may be null, in which case the
 * default version applies.
 */
public abstract class CompiledResourceEntity implements Cloneable, Serializable {

    private static final long serialVersionUID = -8801700163157207525L;
    
    private final Resource resource;
    
    public CompiledResourceEntity() {
        resource = null;
    }
    
    public CompiledResourceEntity(Resource resource) {
        this.resource = resource;
    }
    
    /** 
     * Get the resource this entity was compiled from.
     * 
     * @return The resource, or null if none was given.
     */
    public Resource getResource() {
        return resource;
    }

    /** 
     * Get the compiled object.
     * Implementing classes need to return the compiled object instance.
     * 
     * @return The object.
     */
    public abstract Object getCompiledObject();

    /** 
     * Set the compiled object.
     * Implementing classes need to set the compiled object instance.
     * 
     * @param object The object.
     */
    public abstract void setCompiledObject(Object object);
    
    /**
     * Get the version of this component.
     * If a resource was used, the version number of that resource will be returned;
     * otherwise the default version VersionNumber.getDefaultVersion().
     * @return Returns the version number assigned to this entity.
     */
    public VersionNumber getVersion() {
        VersionNumber versionNumber = null;
        if (resource != null) {
            versionNumber = resource.getVersionNumber();
        }
        // Also covers a resource that exists but carries no version number.
        if (versionNumber == null) {
            versionNumber = VersionNumber.getDefaultVersion();
        }
        return versionNumber;
    }
    
    @Override
    public String toString() {
        return "CompiledResourceEntity [resource=" + resource + "]"; 
    }

    /** 
     * Get a shallow clone of this instance.
     * 
     * @return The clone.
     */
    @Override
    public final Object clone() {
        try {
            // Shallow copy: the clone shares the resource, and any objects referenced by subclass
            // fields, with the original.
            return super.clone();
        } catch (CloneNotSupportedException cnsException) {
            // Cannot occur while this class implements Cloneable. It is wrapped as unchecked so
            // callers need no catch block.
            throw new IllegalStateException(cnsException);
        }
    }
    
}
