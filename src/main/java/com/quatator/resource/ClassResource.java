/*
 * Models a resource that is only a name: nothing is opened, written, deleted or resolved, it never
 * goes stale, and its artifact id is the id it was initialized with.
 */
package com.quatator.resource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

/**
 * The resource referred to by the definition is a Class.
 * Reading it yields the resource id, i.e. the class name.
 */
public class ClassResource extends Resource {

    private static final long serialVersionUID = -4863702263889408855L;

    @Override
    public void delete() throws ResourceException { }

    /**
     * Always reported as loaded as a resource, never from the file system.
     */
    @Override
    public LoadMethod getLoadMethod() {
        return Resource.LoadMethod.AS_RESOURCE;
    }
    
    @Override
    public void initialize(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    /**
     * Returns null rather than a stream, and read(InputStream) likewise returns null, so callers
     * must use read() for the value.
     */
    @Override
    public InputStream open() throws FileNotFoundException, MalformedURLException, IOException {
        return null;
    }

    @Override
    public Object read() throws ResourceException {
        return resourceId;
    }

    @Override
    public void write(Object object) throws ResourceException {}

    @Override
    public void write(Object object, OutputStream outputStream) throws ResourceException {}

    @Override
    public Object read(InputStream inputStream) throws ResourceException {
        return null;
    }

    @Override
    public void resolve() {}

    @Override
    public String getArtifactId() {
        return resourceId;
    }

}
