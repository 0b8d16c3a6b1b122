package com.quatator.resource;

import com.quatator.threading.ApplicationContextStore;

/**
 * This class is to store a resource version provider per thread to synchronize
 * the version provider with the thread and avoid blocking by synchronizing.
 * 
 *
 */
public final class ResourceVersionProviderStore extends ApplicationContextStore<IResourceVersionProvider> {

	/**
	 * Our context store.
	 */
	private static final ResourceVersionProviderStore CONTEXT_STORE = new ResourceVersionProviderStore();

	/**
	 * Only used privately.
	 */
	private ResourceVersionProviderStore() {
		// The store is named after this class, and the single instance is held in CONTEXT_STORE.
		super(ResourceVersionProviderStore.class.getName());
	}

	/**
	 * Returns true if a resource version provider is set on the current thread,
	 * false otherwise.
	 * 
	 * @return Returns true if a resource version provider is set on the current
	 *         thread, false otherwise.
	 */
	public static boolean hasResourceVersionProvider() {
		return CONTEXT_STORE.exists();
	}

	/**
	 * Gets the resource version provider for the current thread. To check for
	 * its presence call 'hasResourceVersionProvider()' first.
	 * 
	 * @return The resource version provider
	 */
	public static IResourceVersionProvider getResourceVersionProvider() {
		// The value is per thread, so a provider set on one thread is not seen on another.
		return CONTEXT_STORE.getItem();
	}

	/**
	 * Sets the resource version provider for the current thread.
	 * 
	 * @param resourceVersionProvider
	 */
	public static void setResourceVersionProvider(final IResourceVersionProvider resourceVersionProvider) {
		CONTEXT_STORE.setItem(resourceVersionProvider);
	}

	/**
	 * Clears the resource version provider on the current thread.
	 */
	public static void clearLoggingContext() {
		// Clears only this store's value. Call it once the thread's work ends so that later work
		// on the same thread does not pick up this provider.
		CONTEXT_STORE.clear();
	}
}
