package com.quatator.domXML.index;

import com.quatator.threading.ApplicationContextStore;

public class IndexStore extends ApplicationContextStore<IIndexManager> {

    /**
     * The single shared store. All the static accessors delegate to it, keyed by this interface's
     * class name.
     */
    private static final IndexStore CONTEXT_STORE = new IndexStore();

    /**
     * Constructor for when used as a singleton
     */
    public IndexStore() {
        super(IIndexManager.class.getName());
    }

    /**
     * Does index manager exist
     */
    public static boolean hasIndexManager() {
        // Check this before calling getIndexManager where no manager may have been set.
        return CONTEXT_STORE.exists();
    }

    /**
     * Return the index manager
     * @return the index manager.
     */
    public static IIndexManager getIndexManager() {
        return CONTEXT_STORE.getItem();
    }

    /**
     * Set the index manager
     */
    public static void setIndexManager(final IIndexManager indexManager) {
        CONTEXT_STORE.setItem(indexManager);
    }

    /**
     * Clear the index manager.
     */
    public static void clearIndexManager() {
        CONTEXT_STORE.clear();
    }
}
