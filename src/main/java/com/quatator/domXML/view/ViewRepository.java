package com.quatator.domXML.view;

import com.quatator.cache.CacheManager;
import com.quatator.cache.ICacheableItem;
import com.quatator.cache.serialization.ISerializer;
import com.quatator.cache.serialization.Serializer;
import com.quatator.key.MultiPartKey;
import com.quatator.logging.LoggingManager;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.IResourceProvider;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.ObjectCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The ViewRepository is responsible for the lifecycle of views and
 * retrieving them on demand.
 */
public class ViewRepository implements IResourceDestroyer {
    
    /**
     * Contains the compiled view object. It is also a cacheable item so its
     * state can be serialized.
     */
    public static class CompiledView extends CompiledResourceEntity implements ICacheableItem {
                
        private static final long serialVersionUID = -7413231883635219979L;

        /**
         * The stored compiled view object, this may be null until the
         * compiledView is deserialized
         */
        private IView view;
        
        /**
         * The view key corresponding to this compiled view.
         */
        private final ViewKey key;
        
        /**
         * Constructs an instance of compiled view, used to store the 
         * deserialized view.
         * @param resource an instance of {@link com.quatator.resource.Resource}
         *  describing the view.
         * @param view a view, this parameter may be null if the
         * view is going to be lazy-loaded.
         * @param key an instance of {@link ViewKey}, describing the view.
         */
        public CompiledView(Resource resource, IView view, ViewKey key) {
            super(resource);
            this.view = view;
            this.key = key;
        }

        /**
         * @return the compiled view
         */
        public IView getView() {
            return view;
        }
        
        /**
         * @return the key
         */
        public ViewKey getKey() {
            return key;
        }

        @Override
        public Object getCompiledObject() {
            return getView();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void setCompiledObject(Object compiledObject) {
            // The cast fails with ClassCastException for anything that is not an IView. This is
            // how a lazily loaded view is filled in after deserialization.
            view = (IView) compiledObject;
        }

        @Override
        public String getId() {
            // The id depends only on the view key, not on the resource, so two compiled views with
            // equal keys get the same id.
            return Serializer.getNormalizedId(key);
        }

        @Override
        public boolean isPersisted() {
            return true;
        }

        @Override
        public void setIsPersisted(boolean isPersisted) {
        }
    }
    
    /**
     * The logger for this class
     */
    private static final Logger LOGGER = LoggingManager.getLogger(ViewRepository.class.getPackage().getName());
        
    /**
     * The prefix for the keys in this repository
     */
    private static final String FAMILY = "view";
       
    /**
     * The cache used to store the views.
     */   
    private final ObjectCache<MultiPartKey, CompiledView> mruCache = CacheManager.createMRUCache(FAMILY, 400, 30);
    
    /**
     * The cacheManager used to manage the cache.
     */
    private final CacheManager<CompiledView> cacheManager = new CacheManager<>(FAMILY, mruCache);        
    
    /**
     * Retrieves the ViewRepository singleton, creating
     * it if necessary.
     * @return the ViewRepository singleton, never null
     */
    public static ViewRepository get() {
        // The singleton is kept in the shared ResourceRepository under the VIEW provider, not in a
        // static field of this class.
        final IResourceProvider viewResourceProvider = ResourceProvider.getResourceProvider( ResourceType.VIEW );
        final ResourceRepository commonRepository = ResourceRepository.getRepository();
        try {
            return (ViewRepository) commonRepository.get( viewResourceProvider );
        } catch (ResourceException resourceException) {
            // ResourceException is checked; wrapping it lets get() and the static getView(String)
            // be called without a throws clause.
            throw new IllegalStateException( resourceException );
        }
    }    
    
    /**
     * @return all the compiled views in the ViewRepository as a map keyed
     * by the view key.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<ViewKey, CompiledView> getCompiledEntities() {
        // A new map is built on every call, so changes to it do not alter the repository.
        final Map<ViewKey, CompiledView> map = new HashMap<>();
        // getSerializers() is not typed to CompiledView here, so the collection is cast through
        // the raw type. This is why the unchecked warnings are suppressed.
        final Collection<ISerializer<CompiledView>> serializers = (Collection<ISerializer<CompiledView>>) (Collection) cacheManager.getSerializers();
        for(ISerializer<CompiledView> serializer : serializers) {
            final CompiledView view = cacheManager.getItem(serializer);
            // Entries are keyed by the view key. If two serializers yield equal keys, the later
            // one replaces the earlier.
            map.put(view.getKey(), view);
        }
        return map;
    }
    
    /**
     * Retrieves a view by its unique id, this is just a helper method to
     * make it quickly accessible and uses the singleton instance of the 
     * repository.
     * 
     * @param viewId the unique id of the view
     * @return a reference to the compiled view, never null
     * @throws IllegalArgumentException if the view is unavailable.
     */
    public static IView getView(String viewId) {
        return get().getView( new ViewKey( viewId ) );
    }    
    
    /**
     * Retrieves a view from the view repository based on the supplied viewKey.
     * 
     * @param viewKey the view key.
     * @return a reference to the compiled view, never null
     * @throws IllegalArgumentException if the view is unavailable.
     */
    public IView getView(ViewKey viewKey) {
        // Lookups go through the cache manager's normalized key, not the ViewKey itself.
        final MultiPartKey serializerKey = cacheManager.normalizeKey(viewKey);
        final CompiledView compiledView = cacheManager.getItem( serializerKey );
        if ( compiledView != null ) {
            return compiledView.getView();
        } else {
            // A missing view is reported by exception, so callers never receive null.
            throw new IllegalArgumentException( "No view in view repository for view key: '" + viewKey + "'" );
        }        
    }
    
    /**
     * Releases any resource used by the ViewRepository.
     */
    @Override
    public void release() throws APException {
        cacheManager.release();
    }
    
    /**
     * Commit all the changes of the ViewRepository so it is persisted.
     * @throws APException if the commit fails
     */
    public void commit() throws APException {
        cacheManager.commit();
    }
    
    /**
     * Adds the supplied view and resource description to the ViewRepository.
     * @param viewKey snapshot view key
     * @param view the view
     * @param resource the resource
     * @return true if the view was added, false if it was a duplicate and ignored
     */
    public boolean add(ViewKey viewKey, IView view, Resource resource) {
        
        // if we already have seen this view key then don't add it
        // and return false to indicate to the caller that it was ignored.
        if (cacheManager.contains(cacheManager.normalizeKey(viewKey))) {
            // The first view registered under a key wins; later ones are logged and dropped
            // without replacing it.
            LOGGER.warning("Encountered duplicate view with id of: '" + viewKey + "'. Ignoring this and subsequent references.");
            return false;
        }
        
        final CompiledView compiledview = new CompiledView(resource, view, viewKey);
        final MultiPartKey serializerKey = cacheManager.createKey(compiledview);
        final ISerializer<CompiledView> serializer = cacheManager.createSerializer(serializerKey);
        // The view is only queued here; commit() is what persists queued changes.
        cacheManager.queueItem(compiledview, serializer);
        return true;
    }
}
