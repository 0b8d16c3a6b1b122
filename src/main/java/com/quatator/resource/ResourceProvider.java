package com.quatator.resource;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.APDataCollection;
import com.quatator.logging.LoggingManager;
import com.quatator.product.Artifact;
import com.quatator.product.Product;
import com.quatator.product.ProductDefinitionsManager;
import com.quatator.product.VersionKey;
import com.quatator.product.searching.ResourceSearchEntry;
import com.quatator.utils.AppProperties;
import com.quatator.utils.ArrayHelper;
import com.quatator.utils.TwoWayMap;
import com.quatator.utils.text.StringUtilities;
import com.quatator.version.VersionNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class provides the base class for resource providers. A resource
 * provider obtains the {@link Artifact}s of its {@link ResourceType} from the
 * {@link ProductDefinitionsManager} and exposes their resources, whose compiled
 * forms are held in the common {@link ResourceRepository}.
 * 
 * @see Resource
 * @see IResourceProvider
 * @see ResourceType
 * @see Artifact
 * @see Product
 */
public abstract class ResourceProvider implements IResourceProvider {

    protected static final Logger LOGGER = LoggingManager.getLogger(ResourceProvider.class.getPackage().getName());

    /**
     * Map of resource version keys to {@link Artifact}s.
     */
    private final Map<VersionKey, Artifact> artifacts = new HashMap<VersionKey, Artifact>();

    /**
     * Resource type for the {@link IResourceProvider}
     */
    private ResourceType resourceType;

    /**
     * Construct a ResourceProvider for resources of the indicated
     * {@link ResourceType}
     * 
     * @param resourceType the ResourceType
     */
    public ResourceProvider(ResourceType resourceType) {
        setResourceType(resourceType);
    }

    /**
     * Registers this provider with the common {@link ResourceRepository} and
     * loads its resources.
     * 
     * @see ResourceRepository
     * 
     * @throws ResourceException product initialization detects an error.
     */
    @Override
    public void initialize() throws ResourceException {
        // Registration must come first: get throws for an unregistered provider id. A second
        // initialize on the same provider throws a duplicate-id error.
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        commonRepository.register(this);
        /*
         * Call up the get method to load all resources now.
         */
        commonRepository.get(this);
        LOGGER.info(getClass().getName() + " initialized");
    }

    /**
     * A private method used to build the key for the artifact
     * 
     * @param resource the resource
     * 
     * @return the version key for the artifact
     */
    private VersionKey getArtifactMapKey(Resource resource) {
        // The id and version together form the key, so versions of one resource map to separate
        // artifacts.
        return new VersionKey(resource.getResourceId(), resource.getVersionNumber());
    }

    /**
     * Gets all of the resources
     * 
     * @see com.quatator.resource.IResourceProvider#getResources()
     */
    @Override
    public Resource[] getResources() throws ResourceException {
        ProductDefinitionsManager productDefinitionsManager = ProductDefinitionsManager.get();
        Artifact[] artifactsForThisResourceProvider = productDefinitionsManager.getArtifacts(getResourceType());

        // This is cleared before refilling, so artifacts dropped from the product definitions stop
        // resolving after a reload. If two artifacts share an id and version, the later one is
        // kept in the map, but both resources are returned.
        artifacts.clear();

        List<Resource> resources = new ArrayList<Resource>();

        for (Artifact artifact : artifactsForThisResourceProvider) {
            Resource resource = artifact.getResource();
            artifacts.put(getArtifactMapKey(resource), artifact);
            resources.add(resource);
        }

        return ArrayHelper.copyToArray(resources, Resource.class);
    }

    /**
     * @param resource for which to get meta data
     * 
     * @return the meta data of the related artifact, or the resource as read
     *         when there is no related artifact
     * 
     * @throws ResourceException on read errors
     */
    protected Object getMetaData(Resource resource) throws ResourceException {
        Artifact artifact = getRelatedArtifact(resource);

        if (artifact != null) {
            return artifact.getMetaData();
        } 
            // With no related artifact, the resource is read again on every call.
            return resource.read();
        
    }

    /**
     * Gets the resource provider for the requested {@link ResourceType}.
     * 
     * @param type Resource type
     * 
     * @return the resource provider
     */
    public static IResourceProvider getResourceProvider(ResourceType type) {
        ProductDefinitionsManager pdm = getProductDefinitionsManager();
        return pdm.getResourceProvider(type);
    }

    /**
     * Gets the product definitions manger.
     * 
     * @return the product definitions manager
     */
    protected static ProductDefinitionsManager getProductDefinitionsManager() {
        return ProductDefinitionsManager.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void minimizeResourceConsumption() {
        // Currently does nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Artifact getRelatedArtifact(Resource resource) throws ResourceException {
        return artifacts.get(getArtifactMapKey(resource));
    }

    /**
     * @param resource the resource
     * 
     * @return the product of the artifact related to the resource, or null if
     *         there is no related artifact
     */
    public final Product getRelatedProduct(Resource resource) {
        Product result = null;

        Artifact artifact = artifacts.get(getArtifactMapKey(resource));

        if (artifact != null) {
            result = artifact.getProduct();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setResourceType(ResourceType resourceType) {
        // Only the first non-null type is kept. Later calls are ignored, so getId stays stable
        // after registration.
        if (this.resourceType == null) {
            this.resourceType = resourceType;
        }
    }

    /**
     * Gets the {@link ResourceType} this provider handles
     */
    @Override
    public final ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Gets the id used to register this provider on the 
     * {@link ResourceRepository}. That ID is the fully 
     * qualified class name, a dot and the resource type.
     * 
     * @see IResourceProvider#getId()
     * 
     * @return the id of the provider
     */
    @Override
    public final String getId() {
        // Two instances of the same class and type produce the same id, and the second register
        // call throws.
        return this.getClass().getName() + "." + resourceType.getType();
    }
    
    /**
     * A zero-length array cannot be changed, so one instance can be shared by every caller.
     */
    private static final ResourceSearchEntry[] NO_ENTRIES = new ResourceSearchEntry[0];
    
    /**
     * @return a reusable empty array of {@link ResourceSearchEntry}
     */
    public static ResourceSearchEntry[] getNoEntries() {
        return NO_ENTRIES;
    }
     
    /**
     * {@inheritDoc}
     * 
     * @see com.quatator.resource.IResourceProvider#getResourceSearchProviderEntries()
     */
    @Override
    public ResourceSearchEntry[] getResourceSearchProviderEntries() {
        return getNoEntries();
    }

    /**
     * Generates a compiled entity key for use in compiled resource entity
     * keyed lookups. Without a resource the key part "*" is used.
     * 
     * @param resource   resource (optional)
     * @param tag        tag (optional)
     * @param version    version to use; when null the resource's version is used.
     * 
     * @return the key that corresponds to the inputs.
     */
    @Override
    public ResourceEntityKey generateCompiledResourceEntityKey(Resource resource, String tag, VersionNumber version) {
        Resource normalizedResource = resource;
        String resourceKey = "*";
        VersionNumber normalizedVersionNumber = version;

        if (normalizedResource != null) {
            resourceKey = normalizedResource.getKey();
            // An explicit version takes priority over the resource's own version.
            if (normalizedVersionNumber == null) {
                normalizedVersionNumber = resource.getVersionNumber();
            }
        } 

        // The parts are the key, then the version, then the tag if there is one. For example,
        // resource key "a" with version 2 and tag "t" gives a:2:t. With no resource and no
        // version, the parts are "*" and null.
        ResourceEntityKey returnKey = ResourceEntityKey.create(resourceKey, normalizedVersionNumber);
        
        // A null or empty tag adds no part, so such keys match untagged entries.
        if (!StringUtilities.isEmpty(tag)) {
            returnKey.addPart(tag);
        }
        
        return returnKey;
    }

    /**
     * @see com.quatator.resource.IResourceProvider#getCompiledResourceEntities()
     * 
     * @return this provider's compiled resources, or null if the compiled
     *         resource is not a map
     * 
     * @throws ResourceException for any load time issues
     */
    @Override
    public Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledResourceEntities() 
    throws ResourceException {
        
        ResourceRepository commonRepository = ResourceRepository.getRepository();
        Object compiledResourceEntities = commonRepository.get(this);

        // The result is null when this provider compiles to something other than a map. The cast
        // is unchecked.
        if (compiledResourceEntities instanceof Map) {
            return (Map) compiledResourceEntities;
        } 

        return null;
    }

    /**
     * Applies id attributes to the given document, stores a copy of it as
     * meta data of the related artifact and optionally validates it. Problems
     * are logged as warnings.
     * 
     * @param document the parsed resource
     * @param resource related resource
     */
    protected void applyIdAttributes(Document document, Resource resource) {
        Element rootElement = document.getRootElement();
        String rootElementName = rootElement.getName();
        
        try {
            APDOMFactory.validateCollectionName(rootElementName);
            APDataCollection dataCollection = new APDataCollection(rootElementName, document);
            // This check prevents serializing the whole document when FINEST is off.
            if (LOGGER.isLoggable(Level.FINEST)) {
                dataCollection.setPrettyFormat(false, true);
                LOGGER.finest("Dumping XML resource: '" + resource.getResourceId() + "' before ids applied.");
                LOGGER.finest(dataCollection.getXMLDocument());
            }
            // Ids are applied before the copy below, so the stored meta data includes them.
            dataCollection.updateIdAttributes(null, null);
           
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("Dumping XML resource: '" + resource.getResourceId() + "' after ids applied.");
                LOGGER.finest(dataCollection.getXMLDocument());
            }
            
            /* We will apply some resource meta data here */
            Artifact artifact = getRelatedArtifact(resource);
            if (artifact != null) {
                // The copy is taken before validation. A validation failure is caught below, so
                // the meta data stays stored.
                artifact.setMetaData(document.clone());
                artifact.setDirty(false);
            }

            /*
             * Schema validation at boot is optional.
             */
            boolean validateSchemas = AppProperties.getAppProperties().getTrueFalseBooleanProperty("bootup_validate_schemas",
                                                                                                   false);
    
            if (validateSchemas) {
                dataCollection.validate();
            }
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, exception.getMessage(), exception);
            LOGGER.warning("Above issue relating to loading of product configuration resource: "
                           + resource.getResourceId());
        }
    }
    
    /**
     * Holds the versioned internal id of a resource and its versioned
     * artifact id.
     */
    private static final class IdMapEntry implements TwoWayMap.Entry<VersionKey, VersionKey> {

        private final VersionKey internalId;
        
        private final VersionKey artifactId;

        private IdMapEntry(VersionKey internalId, VersionKey artifactId) {
            super();
            this.internalId = internalId;
            this.artifactId = artifactId;
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see com.quatator.utils.TwoWayMap.Entry#getName()
         */
        @Override
        public VersionKey getName() {
            return internalId;
        }
        
        /**
         * {@inheritDoc}
         * 
         * @see com.quatator.utils.TwoWayMap.Entry#getValue()
         */
        @Override
        public VersionKey getValue() {
            return artifactId;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "IdMapEntry [internalId=" + internalId + ", artifactId=" + artifactId + "]";
        }
    }

    /**
     * Maps versioned internal ids to versioned artifact ids and back.
     */
    private final TwoWayMap<VersionKey, VersionKey> internalIdToFromArtifactIdMap = new TwoWayMap<VersionKey, VersionKey>();

    /**
     * Registers the relationship between an internal id within a resource and
     * an artifact id, both for the given version.
     * 
     * @param resourceInternalId the internal identifier referenced within the
     *            resource  
     * @param artifactId the related artifact id
     * @param version the complete version that must match
     */
    protected void registerRelatedInternalArtifactId(String resourceInternalId, String artifactId, VersionNumber version) {
        // Both keys carry the same version, so lookups must supply that exact version to find the
        // entry.
        final VersionKey resourceInternalKey = new VersionKey(resourceInternalId, version);
        final VersionKey artifactKey = new VersionKey(artifactId, version);
        final IdMapEntry entry = new IdMapEntry(resourceInternalKey, artifactKey);
        
        internalIdToFromArtifactIdMap.add(entry);
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.quatator.resource.IResourceProvider#getArtifactId(java.lang.String, com.quatator.version.VersionNumber)
     */
    @Override
    public String getArtifactId(String resourceInternalId, VersionNumber version) {
        final VersionKey resourceInternalKey = new VersionKey(resourceInternalId, version);
        TwoWayMap.Entry<VersionKey, VersionKey> entry = internalIdToFromArtifactIdMap.getEntryByName(resourceInternalKey);
        
        if (entry != null) {
            // The result is null unless both the internal id and the version match a registered
            // entry.
            return entry.getValue().getKey();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.quatator.resource.IResourceProvider#getInternalId(java.lang.String, com.quatator.version.VersionNumber)
     */
    @Override
    public String getInternalId(String artifactId, VersionNumber version) {
        final VersionKey resourceArtifactKey = new VersionKey(artifactId, version);
        TwoWayMap.Entry<VersionKey, VersionKey> entry = internalIdToFromArtifactIdMap.getEntryByValue(resourceArtifactKey);
        
        if (entry != null) {
            return entry.getName().getKey();
        }
        return null;
    }

    /**
     * Gets the compiled entity for the key. Without an exact match the entry
     * whose key equals the given key apart from the version is used, the
     * newest version winning; an unversioned match replaces any earlier match.
     * 
     * @param key the key to look up
     * 
     * @return the compiled entity, or null if none matches
     * 
     * @throws ResourceException on load errors or if the key cannot be cloned
     */
    public CompiledResourceEntity getCompiledEntity(ResourceEntityKey key) throws ResourceException {
        CompiledResourceEntity resourceEntity = null;
        Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> resourceMap = getCompiledResourceEntities();
        if (resourceMap == null) {
            return null;
        }
        // An exact match, version included, takes precedence over the version-insensitive scan
        // below.
        resourceEntity = resourceMap.get(key);
        
        if (resourceEntity != null) {
            return resourceEntity;
        }
        
        try {
            // Work on clones: removing the version from a key inside the map would change its hash
            // and break later map lookups.
            ResourceEntityKey searchKey = (ResourceEntityKey) key.clone();
            
            searchKey.removeVersion();
            
            VersionNumber newestVersion = null;
            // no break: every entry is examined
            for (Map.Entry<? extends ResourceEntityKey, ? extends CompiledResourceEntity> entry : resourceMap.entrySet()) {
                ResourceEntityKey entryKey = (ResourceEntityKey) entry.getKey().clone();
                // removeVersion returns the removed version, or null when the key had none. For
                // matches at 1.0 and 2.0, 2.0 wins whatever the iteration order.
                VersionNumber versionNumber = entryKey.removeVersion();
                     
                if (entryKey.equals(searchKey)) {
                    if (versionNumber != null) {
                        // Only a strictly newer version replaces the current match, so an equal
                        // version keeps the first one found.
                        if ((newestVersion == null) ||  (versionNumber.compareTo(newestVersion) > 0)) {
                            newestVersion = versionNumber;
                            resourceEntity = entry.getValue();
                        }
                    }
                    else {
                        resourceEntity = entry.getValue();    
                    }
                }
            } 
        } catch (CloneNotSupportedException noCloneEx){
              throw new ResourceException(noCloneEx);
          }

        return resourceEntity;
    }

}
