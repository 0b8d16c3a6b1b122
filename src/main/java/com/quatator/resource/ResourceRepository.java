package com.quatator.resource;

import com.quatator.logging.LoggingManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Provides a unified repository of resources that are promoted via the
 * ResourceProvider methods and accessed per resource provider id.
 * <p>
 * Upon loading of the resources the resources are provided to the provider in a
 * compiled state via a load method.
 */
public class ResourceRepository implements IResourceDestroyer {

    private static final Logger LOGGER = LoggingManager.getLogger(ResourceRepository.class.getPackage().getName());

    /**
     * Holds a resource provider, its resources and their compiled form.
     */
    private static final class Entry {

        private IResourceProvider resourceProvider;

        private Resource[] resources;

        private Object compiledResource;

        private boolean forceAsStale;

        private Entry(IResourceProvider resourceProvider) {
            this.resourceProvider = resourceProvider;
        }

        private Entry(Entry src) {
            this.resourceProvider = src.resourceProvider;
            this.resources = src.resources;
            this.compiledResource = src.compiledResource;
            this.forceAsStale = src.forceAsStale;
        }

        /**
         * Checks the resources in a fail-fast manner, returning true if any
         * single resource is stale or a reload has been forced.
         * 
         * @return true once one of the resources is stale
         */
        private boolean isStale() {
            // The check stops at the first stale resource. A forced reload counts only when no
            // resource reports itself stale.
            for (int ix = 0; resources != null && ix < resources.length; ix++) {
                if (resources[ix].isStale()) {
                    return true;
                }
            }
            return forceAsStale;
        }

        /**
         * This gets the compiled resource, loading it on first use. When hot
         * reloads are requested and the entry is stale the resources are
         * reloaded and recompiled.
         * <p>
         * This method is not thread safe.
         * 
         * @param hotReloads attempt to reload stale resources if true.
         *           
         * @return the compiled resource.
         */
        private Object getCompiledResource(boolean hotReloads) throws ResourceException {
            // A null resources array means nothing has been loaded yet. The first access loads
            // regardless of hotReloads.
            if (resources == null) {
                Resource[] loadedResources = resourceProvider.getResources();
                compiledResource = resourceProvider.load(loadedResources);
                resources = loadedResources;
            }
            else if (hotReloads && isStale()) {
                // New resources are fetched before the old compiled form is released, so a failure
                // here leaves the previous state intact.
                Resource[] refreshFileResources = resourceProvider.getResources();

                ResourceType resourceType = resourceProvider.getResourceType();
                /*
                 * Release the old compiled resource, except for property files.
                 */
                if ((!resourceType.equals(ResourceType.PROPERTY_FILE)) && (compiledResource instanceof IResourceDestroyer)) {
                    IResourceDestroyer resourceToDestroy = (IResourceDestroyer) compiledResource;
                    try { 
                        resourceToDestroy.release();
                        compiledResource = null;
                    }
                    catch (APException e) { 
                        throw new ResourceException(e);
                    }
                }
                compiledResource = resourceProvider.load(refreshFileResources);
                // Resources and the stale flag are updated only after load succeeds. A failed load
                // keeps the entry stale, so the next access retries.
                this.resources = refreshFileResources;
                forceAsStale = false;
            }
            return compiledResource;
        }
        
        /**
         * Synchronously get the compiled resource and reload when and if
         * necessary.
         * 
         * @return the object
         */
        private Object lockedGetCompiledResource() throws ResourceException {
            // The lock is per entry, so reloading one provider does not block access to the
            // others.
            synchronized (this) {
                return getCompiledResource(true);
            }
        }

        /**
         * Allows for a forcing of a reload event.
         * 
         * @param forceAsStale the forceAsStale to set
         */
        private void setForceAsStale(boolean forceAsStale) {
            this.forceAsStale = forceAsStale;
        }

        /**
         * Performs a synchronous copy of the entry
         * 
         * @return a new entry
         */
        private Entry copy() {
            // The copy is taken under the same lock as reloads, so resources and compiled form are
            // read as a consistent pair. The array itself is shared, not duplicated.
            synchronized (this) {
                return new Entry(this);
            }
        }
    }

    /**
     * Entries keyed by resource provider id.
     */
    private final Map<String, Entry> repository = new HashMap<String, Entry>();

    /**
     * Whether stale resources are reloaded on access.
     */
    private boolean hotReloads = false;

    /**
     * The shared repository instance.
     */
    private static final ResourceRepository SINGLETON = new ResourceRepository();

    public static ResourceRepository getRepository() {
        return SINGLETON;
    }

    /**
     * Registers with the shutdown officer and takes the hot reload setting
     * from the application properties.
     */
    private ResourceRepository() {
        // Only the shared instance registers for shutdown release. The public constructor does
        // not.
        ApplicationShutdownOfficer shutdownOfficer = ApplicationShutdownOfficer.getApplicationShutdownOfficer();
        shutdownOfficer.register(this);
        hotReloads = AppProperties.getAppProperties().shouldWatchForResourceStaleness();
        log();
    }

    /**
     * Utility logging method.
     */
    private void log() {
        LOGGER.config("Initializing resource repository: '" + toString() + "' hot file reloads = " + hotReloads);
    }

    /**
     * Creates a repository with the given hot reload setting.
     * 
     * @param hotReloads true if the resource repository is to support the hot
     *            reloading of resources.
     */
    public ResourceRepository(boolean hotReloads) {
        this.hotReloads = hotReloads;
        log();
    }

    /**
     * This method registers a resource and initializes an entry for the
     * provider.
     * 
     * @param resourceProvider the resource provider for which to initialize the
     *            repository.
     * 
     * @throws ResourceException if a provider with the same id is already
     *             registered.
     * @see ResourceProvider
     */
    public void register(IResourceProvider resourceProvider) throws ResourceException {
        final String resourceProviderId = resourceProvider.getId();
        Entry entry = repository.get(resourceProviderId);
        if (entry != null) {
            // Provider ids must be unique across the repository; see ResourceProvider.getId.
            throw new ResourceException("Duplicate resource provider attempting to register with id of '"
                                        + resourceProviderId + "'");
        }
        entry = new Entry(resourceProvider);
        repository.put(resourceProviderId, entry);
    }

    /**
     * This gets the compiled resource. With hot reloads the staleness is
     * checked and the resource recompiled as necessary.
     * 
     * @param resourceProvider the resource provider for which to access the
     *            repository.
     * @return the compiled resource. There is no guarantee that the return type
     *         is of the casted type but it is the users responsibility to
     *         ensure that it is.
     * 
     * @throws ResourceException throws when necessary.
     */
    public <T> T get(IResourceProvider resourceProvider) throws ResourceException {
        Entry entry = getEntry(resourceProvider, false);

        // Without hot reloads there is no locking, and only the first load ever happens.
        if (hotReloads) { 
            return (T) entry.lockedGetCompiledResource();
        }

        return (T) entry.getCompiledResource(false);
    }

    /**
     * Retrieves the resources collection for a resource provider.
     * 
     * @param resourceProvider the resource provider for which to access the
     *            repository.
     * 
     * @return the resources collection for the resource provider, null until
     *         the resources have been loaded.
     * 
     * @throws ResourceException throws when necessary.
     */
    public Resource[] getResources(IResourceProvider resourceProvider) throws ResourceException {
        final Entry entry = getEntry(resourceProvider, true);
        // The result is null until the first get for this provider.
        return entry.resources;
    }

    /**
     * Retrieves the entry object for a resource provider.
     * 
     * @param resourceProvider the resource provider for which to access the
     *            repository.
     * @param getSafely true to return a synchronized copy of the entry.
     * 
     * @return the entry for the resource provider.
     * 
     * @throws ResourceException if no entry is registered for the provider.
     */
    private Entry getEntry(IResourceProvider resourceProvider, boolean getSafely) throws ResourceException {
        final Entry entry = repository.get(resourceProvider.getId());
        if (entry != null) {
            if (getSafely) {
                return entry.copy();
            }
            return entry;
        }
        throw new ResourceException("No entry in resource repository for name: '" + resourceProvider.getId() + "'");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() throws APException {
        APException failure = null;
        for (Entry entry : repository.values()) {
            Object compiledResource = entry.compiledResource;
            if (compiledResource instanceof IResourceDestroyer) {
                IResourceDestroyer resourceToDestroy = (IResourceDestroyer) compiledResource;
                try {
                    resourceToDestroy.release();
                }
                catch (APException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
        }
        // Entries are removed only after every compiled form has been released. Providers must
        // register again before further use.
        repository.clear();
        if (failure != null) {
            throw failure;
        }
    }
    
    /**
     * @return true if this repository is of the hot reload variety.
     */
    public boolean supportsHotReloads() {
        return hotReloads;
    }
    
    /**
     * Marks the provider's entry as stale so that the next access in a hot
     * reload repository reloads it.
     * 
     * @param resourceProvider the provider to reload
     * 
     * @throws ResourceException for any resource problem.
     */
    public void forceReload(IResourceProvider resourceProvider) throws ResourceException {
        final String resourceProviderId = resourceProvider.getId();
        Entry entry = repository.get(resourceProviderId);
        if (entry != null) {
            // An unregistered provider is ignored. The flag has an effect only when the repository
            // uses hot reloads, since otherwise get never checks staleness.
            entry.setForceAsStale(true);
        }
    }
    
    /**
     * Checks whether the resources of the provider are stale.
     * 
     * @param resourceProvider to check 
     * 
     * @return true if stale else false
     * 
     * @throws ResourceException for any resource type problems.
     */
    public boolean isStale(IResourceProvider resourceProvider) throws ResourceException {
        Entry entry = getEntry(resourceProvider, false);
        return entry.isStale();
    }
}
