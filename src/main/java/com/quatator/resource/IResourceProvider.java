package com.quatator.resource;

import com.quatator.product.Artifact;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.version.VersionNumber;

import java.util.Map;

/**
 * Contract for a provider that loads the resources of one resource type. It also exposes the
 * compiled entities built from them and the search entries that query them.
 */
public interface IResourceProvider {

    /**
     * Initialize this handler class with a refresh.
     * 
     * @throws ResourceException Thrown for any errors on initialization.
     */
    void initialize() throws ResourceException;
    
    /**
     * Get the id of this handler.  This must be unique and
     * corresponds to an identifier of the resource type/entity this
     * provider provisions.
     * @return the id.
     */
    String getId();

    /**
     * Returns the resources this provider works with.
     */
    Resource[] getResources() throws ResourceException;

    /**
     * Load the contents of the provided resources.
     * @param resources The resources.
     * @return The object containing the contents of the resources.
     * @throws ResourceException Thrown for any errors on load.
     */
    Object load(Resource [] resources) throws ResourceException;
	
    /**
     * Get the resource resource type this provider publishes.
     * @return Returns the resource type.
     */
    ResourceType getResourceType();

    /**
     * Set the resource resource type this provider publishes.
     * @param resourceType The new value.
     */
    void setResourceType(ResourceType resourceType);
    
    /**
     * Instruct this instance of the resource provider to minimize it's memory usage.
     */
    void minimizeResourceConsumption();

    /**
     * Get a complex powerful multi-resource type search provider entries for this provider.
     * @return The provider.
     */
    ResourceSearchEntry[] getResourceSearchProviderEntries();

    /**
     * Generate the key value to a compiled resource entity.
     * @param resource The resource.
     * @param componentCode The component code.
     * @param componentVersion The component version.
     * @return The key.
     */
    ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String componentCode, VersionNumber componentVersion);
    
    /**
     * Get the compiled resource entity cache for this provider instance inheritor.
     * @return The compiled resource entity cache of compiled object side
	 *         effects.
	 * @throws ResourceException Thrown if there are any problems resolving the cache.
     */
    Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledResourceEntities() throws ResourceException;

    /**
     * Get the artifact for the resource.
     * @param resource The resource.
     * @return The artifact.
     * @throws ResourceException Thrown for issues.
     */
    Artifact getRelatedArtifact(Resource resource) throws ResourceException;

    /**
     * Get the artifact id for the resource search result.
     * @param componentCode The artifact component code
     * @param componentVersion The version of the component
     * @return The component code.
     */
    String getArtifactId(String componentCode, VersionNumber componentVersion);

    /**
     * Get the internal id for the resource search result.
     * @param componentCode The artifact component code
     * @param componentVersion The version of the component
     * @return The component code.
     */
    String getInternalId(String componentCode, VersionNumber componentVersion);

}
