package com.quatator.threading;

import com.quatator.logging.ConsoleAppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * An <code>ApplicationContextStore</code> provides a means to store information for a single thread of control during
 * the lifetime of an active thread.
 */
public abstract class ApplicationContextStore<T> {

    /**
     * Internal, private ThreadLocal store which gives us the context for the current thread of control.
     */
    private final static ThreadLocalStorage<ApplicationContext> APPLICATION_CONTEXT_STORE 
                                    = new ThreadLocalStorage<ApplicationContext>();

    /**
     * The key which this instance of the application context store will use to store its value. This value is set in
     * the constructor.
     */
    private final String key;

    /**
     * The <code>ApplicationContext</code> class encapsulates how we'll store information while a thread of control is
     * active. There is a singleton instance of the <code>ApplicationContext</code> for a given thread of control.
     */
    private static final class ApplicationContext {

        /**
         * A map which contains the set of application context items. The key to the map will be a <code>String</code>
         * and the value an <code>Object</code>
         */
        private final Map<String, Object> contextMap = new HashMap<String, Object>();


        /**
         * Constructor, will only be called from the parent class.
         */
        private ApplicationContext() {

            // Skipping one frame drops the getStackTrace call itself from the logged stack.
            if (ThreadLocalStorage.debuggingOn()) {
                final String context = StackElementParser.parseCurrentStackTrace(Thread.currentThread().getStackTrace(), 1);
                ConsoleAppLogger.INFO.print("Creating Application context: " + this.getClass().getName() + " @" + hashCode());
                ConsoleAppLogger.INFO.print("Application stack: " + context);
            }

        }

        /**
         * Finalize method, logs the garbage collection of this object when debugging is on.
         * 
         * @see java.lang.Object#finalize()
         */
        @Override
        protected void finalize() throws Throwable {

            if (ThreadLocalStorage.debuggingOn()) {
                ConsoleAppLogger.INFO.print("Finalize method called for Application context: " + this.getClass().getName() + " @" + hashCode());
            }

            super.finalize();
        }

        /**
         * A debugging toString method
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "ApplicationContext [context=" + this.contextMap + "]";
        }

        /**
         * Gets an item from the application context.
         * 
         * @param key
         *            the key to the item in the application context.
         * @return the item if it exists, null otherwise.
         */
        @SuppressWarnings("unchecked")
        private <T> T getItem(String key) {
            // Unchecked cast: a value stored under the same key with another type surfaces as a
            // ClassCastException at the caller, not here.
            return (T) this.contextMap.get(key);
        }

        /**
         * Puts an item into the application context.
         * 
         * @param key
         *            the key associated with the item.
         * @param item
         *            the item to add to the application context
         * @return if there was an item with that key, that item, otherwise null.
         */
        @SuppressWarnings("unchecked")
        private <T> T setItem(String key, T item) {

            // Only non-null items are logged, since their class and hash are printed.
            if ((item != null) && ThreadLocalStorage.debuggingOn()) {
                ConsoleAppLogger.INFO.print("Setting item in application context : " + this.getClass().getName() + ", key = " + key + ", item "
                        + item.getClass().getName() + " item hashCode " + item.hashCode());
            }

            // The map is only reached through the current thread's context, so it is not
            // synchronized. Returns the previous value for the key, or null.
            return (T) this.contextMap.put(key, item);
        }

        /**
         * Tests to see if an object stored with a given key already exists,
         * 
         * @param key
         *            the shorthand reference to the object.
         * @return true if it exists, false otherwise.
         */
        private boolean exists(String key) {
            // A stored null counts as absent.
            return getItem(key) != null ? true : false;
        }

        /**
         * Clear an object from the application context.
         * 
         * @param key
         *            the shorthand name of the object to remove.
         */
        private void clear(String key) {

            // Removing a missing key is a no-op and logs nothing.
            final Object item = this.contextMap.remove(key);

            if ((item != null) && ThreadLocalStorage.debuggingOn()) {
                ConsoleAppLogger.INFO.print("Clearing item from application context : " + this.getClass().getName() + ", key = " + key + ", item "
                        + item.getClass().getName() + " item hashCode " + item.hashCode());
            }

        }

    }

    /**
     * String based constructor which forces classes extending this class to provide a unique shorthand reference for
     * the object they want to store in the application context.
     * 
     * @param key
     *            the unique shorthand reference for the object to store in the application context..
     */
    protected ApplicationContextStore(String key) {
        // Stores with the same key share one slot within a thread, so keys must be distinct across
        // subclasses.
        this.key = key;
    }

    /**
     * Gets the current application context.
     * 
     * @return the current application context
     */
    private static ApplicationContext getContext() {
        // fetch the assigned storage area from thread local storage
        ApplicationContext appContext = APPLICATION_CONTEXT_STORE.get();

        // make sure it exists and is not null
        if (appContext == null) {
            // not created yet
            appContext = new ApplicationContext();

            // and place it into the thread local storage for later
            // retrieval
            APPLICATION_CONTEXT_STORE.set(appContext);
        }
        // One lazily created context per thread is shared by every store. It lives in a
        // ThreadLocalStorage, so ThreadLocalStorage.clearAll on this thread discards all its items
        // at once.
        return appContext;
    }

    /**
     * Gets the key to the object.
     * 
     * @return the key to the object.
     */
    private String getKey() {
        return this.key;
    }

    /**
     * Gets the item associated with this application context store..
     * 
     * @return the item stored in this particular application context store.
     */
    public T getItem() {
        // Creates the thread's context as a side effect if none exists yet.
        return getContext().getItem(getKey());
    }

    /**
     * Sets the item associated with this application context store.
     * 
     * @param item
     *            the item to store.
     * @return the previous item, if any.
     */
    public T setItem(T item) {
        // A null item is kept as a map entry rather than removed, and exists then reports false.
        return getContext().setItem(getKey(), item);
    }

    /**
     * Tests to see if the item exists.
     * 
     * @return true if the item exists, false otherwise.
     */
    public boolean exists() {
        return getContext().exists(getKey());
    }

    /**
     * Clears an item from the application context.
     */
    public void clear() {
        // Removes only this store's key. The thread's context itself stays in thread-local
        // storage.
        getContext().clear(getKey());
    }

    /**
     * A debugging toString method.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Like getItem, this may create the context and shows only the calling thread's value.
        return "ApplicationContextStore [key=" + getKey() + ", value=" + getItem() + "]";
    }

}
