package com.quatator.threading;

import com.quatator.logging.ConsoleAppLogger;
import com.quatator.utils.AppProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The ThreadLocalStorage&lt;E&gt; provides a type centric mechanism for storing thread local
 * contextual data. It is type safe to the extent of E<br/><br/>
 * <table border='2'>
 *     <tr>
 *        <td>Package Name</td>
 *        <td>com.quatator.threading</td>
 *     </tr>
 *     <tr>
 *         <td>Import Statement</td>
 *         <td>import com.quatator.threading.ThreadLocalStorage;</td>
 *     </tr>
 *     <tr>
 *          <td>Class Declaration</td>
 *          <td>public class ThreadLocalStorage&lt;E&gt;</td>
 *     </tr>
 *</table><br/>
 * <br/>
 * <table border='2'>
 *     <tr>
 *         <td colspan='2' style='color:red'>Methods</td>
 *     </tr>
 *     <tr>
 *         <td style='color:#FFFF00'>Method</td>
 *         <td style='color:#FFFF00'>Description</td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public E get()</nobr></td>
 *         <td><nobr>Returns the value of the current thread's copy
 *             of this thread-local variable</nobr></td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public boolean exists()</nobr></td>
 *         <td><nobr>If exists returns true, false otherwise</nobr></td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public void set(E element)</nobr></td>
 *         <td><nobr>Sets the current thread's copy of this variable to the specified value</nobr></td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public void clear()</nobr></td>
 *         <td><nobr>Removes an item from the thread local storage</nobr></td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public static void clearAll()</nobr></td>
 *         <td><nobr>Removes the current thread's items from all ThreadLocalStorage instances</nobr></td>
 *     </tr>
 *     <tr>
 *         <td><nobr>public String toString()</nobr></td>
 *         <td><nobr>Returns a discernable debugging string</nobr></td>
 *     </tr>
 * </table>
 * <br>
 * <code>
 * <br>import com.quatator.entity.User;     
 * <br>import com.quatator.threading.ThreadLocalStorage;       
 * <br>public class Security {       
 * <br>
 * <br>       private static final ThreadLocalStorage&lt;User&gt; USER_INFO = new ThreadLocalStorage&lt;User&gt;();
 *     
 * <br>       public User getUser() {
 * <br>           Logger logger = LoggingManager.getLogger("com.quatator");
 * <br>           logger.info(USER_INFO.toString());
 * <br>           return USER_INFO.get();
 * <br>       }
 * <br>
 * <br>       public void setUser(User user) {
 * <br>           USER_INFO.set(user);

 * <br>       }
 
 * <br>       public void release() {

 * <br>           // be sure to release the object in the 
 * <br>           // thread-local storage when the thread 
 * <br>           // exits or 
 * <br>           // the object will stay stored  
 * <br>           USER_INFO.clear(); 

 * <br>       }
 * <br>}
 * </code>
 * <br>
 * 
 * @param <E> The element in the thread local storage
 */
public class ThreadLocalStorage<E> {

    /**
     * Internal threadLocal store
     */
    private final ThreadLocal<E> threadLocalStorage;

    /**
     * A list of all outstanding TLS instances, used to clean up all outstanding TLS instances if the need arises.
     */
    private static final List<ThreadLocalStorage<Object>> ALL_OUTSTANDING_TLS_INSTANCES = new ArrayList<ThreadLocalStorage<Object>>();

    /**
     * For debugging purposes only. When the configuration value is set to "true", the ThreadLocalStorage writes
     * details about its operations, such as clear. By default, this configuration value is false.
     * 
     * @return whether debugging is on
     */
    static boolean debuggingOn() {
        // Re-read on every call, so the property can be toggled at runtime without a restart.
        return AppProperties.getAppProperties().getTrueFalseBooleanProperty("application.thread_local_storage_debugging", false);
    }

    /**
     * Get the value and type-cast it back to specific class
     * @return Value object specific to the thread
     */
    public E get() {
        return this.threadLocalStorage.get();
    }

    /**
     * These methods wrap existing thread local methods so existence can be tracked and we can remove objects from the
     * call stack.
     * 
     * @see java.lang.ThreadLocal#get()
     * @return if the value exists
     */
    public boolean exists() {
        // A stored null and an unset value both count as absent.
        return get() != null ? true : false;
    }

    /**
     * Sets the current thread's value; a null element clears it.
     * @param element the object to be thread-locally saved
     */
    public void set(E element) {

        // Null is never stored. set(null) removes the thread's entry instead, so no slot is held
        // for it.
        if (element != null) {
            this.threadLocalStorage.set(element);
        }
        else {
            clear();
        }

    }

    /**
     * Remove from ThreadLocalStorage.
     * 
     * @see java.lang.ThreadLocal#remove
     */
    public void clear() {
        // The value is fetched only for logging, and the removal below happens either way.
        if (debuggingOn()) {
            final E item = get();
            if (item != null) {
                ConsoleAppLogger.INFO.print("Removed TLS object from thread local storage: " + item.getClass().getName() + " @" + item.hashCode());
            }

        }
        // Affects only the calling thread. Other threads keep their values.
        this.threadLocalStorage.remove();
    }

    /**
     * A static method which allows the system to clear
     * the current thread's objects from all thread local storage instances.
     */
    public static void clearAll() {
        // Clears only the calling thread's values, across every instance ever created.
        synchronized (ALL_OUTSTANDING_TLS_INSTANCES) {
            for (ThreadLocalStorage<Object> threadLocal : ALL_OUTSTANDING_TLS_INSTANCES) {
                threadLocal.clear();
            }
        }
    }

    /**
     * Provides direct access to the internal ThreadLocal<E> instance which this <code>ThreadLocalStorage<E></code>
     * class wraps.
     * 
     * @return the internal ThreadLocal<E> instance which this <code>ThreadLocalStorage<E></code> class wraps.
     */
    protected ThreadLocal<E> getInternalThreadLocal() {
        // Changes made through the raw ThreadLocal bypass the null handling and debug logging of
        // set and clear.
        return this.threadLocalStorage;
    }

    /**
     * Creates a new thread-local storage for the object
     */
    public ThreadLocalStorage() {
        this.threadLocalStorage = new ThreadLocal<E>();

        /*
         * We need to keep track of all outstanding instances of ThreadLocalStorage so that they can all be cleared
         * by iterating through this list, as necessary.
         */
        synchronized (ALL_OUTSTANDING_TLS_INSTANCES) {
            // Instances are added and never removed, so each one lives as long as this class. The
            // unchecked cast is harmless under erasure, since clearAll needs no element type.
            ALL_OUTSTANDING_TLS_INSTANCES.add((ThreadLocalStorage<Object>) this);
        }
    }

    /**
     * A debugging toString method
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        // Shows only the calling thread's value.
        final Object object = get();

        if (object != null) {
            StringBuilder stateAsString = new StringBuilder();
            stateAsString.append("TLS object class name: ");
            stateAsString.append(object.getClass().getName());
            stateAsString.append(", current state: ");
            stateAsString.append(object.toString());
            return stateAsString.toString();
        }
        else {
            return "null TLS reference";
        }
    }
}
