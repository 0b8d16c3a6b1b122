/*
 * Keeps resources by reference: load reads each resource once and returns a map from key to
 * resource, and register adds a resource to the map the shared repository holds for this provider.
 */
package com.quatator.resource;

import java.util.HashMap;
import java.util.Map;

public class FileReferenceResourceProvider extends ResourceProvider {

    
    /**
     * Creates an instance of a FileReferenceResourceProvider.
     */
    public FileReferenceResourceProvider() {
        super(null);
    }
    
    public FileReferenceResourceProvider(ResourceType resourceType) {
        super(resourceType);
    }

    
    
    /**
     * Keys on the resource's own key with a null second part; FileResource keys are file names, so
     * same-named files in different directories collide.
     */
    protected ResourceEntityKey getKey(Resource resource) throws ResourceException {
        return new ResourceEntityKey(resource.getKey(), null);
    }
    
    /* (non-Javadoc)
     * @see com.quatator.resource.ResourceProvider#load(com.quatator.resource.Resource[])
     */
    @Override
    public Object load(Resource [] resources) throws ResourceException {
        // Create a HashMap from resource keys to resources
        Map<ResourceEntityKey, Resource>  resourceMap = new HashMap<ResourceEntityKey, Resource>();
        for (int ix = 0; ix < resources.length; ix++) {
            LOGGER.config("Loaded " + resources[ix].getResourceId());
            // The read result is discarded; a later resource with an equal key replaces the
            // earlier one in the map.
            resources[ix].read();
            resourceMap.put(getKey(resources[ix]), resources[ix]);
        }
        return resourceMap;
    }
    
    @SuppressWarnings("unchecked")
    public void register(Resource resource) throws ResourceException {
        ResourceRepository resourceRepository = ResourceRepository.getRepository();
        // Expects the object stored for this provider to be the map built by load; the unchecked
        // cast depends on it.
        Map<ResourceEntityKey, Resource> resourceMap = (Map<ResourceEntityKey, Resource>) resourceRepository.get(this);
        resourceMap.put(getKey(resource), resource);
    }
}
