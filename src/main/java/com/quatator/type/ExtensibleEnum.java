package com.quatator.type;

import com.quatator.utils.AppProperties;
import com.quatator.utils.HashCodeCalculator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * <p>
 * <code>ExtensibleEnum</code> is an abstract base class that permits the definition of a class
 * instance that supports a specific number of <em>instances</em>. This is a
 * poor man's Enum concept. With it you can create singleton instances that
 * can be referenced.
 * </p> <p>
 * To use this class, you must create a subclass of your own and
 * then reference its singletons. By convention you should create a class with
 * the suffix <em>Type</em>. For example
 * </p> <pre><code>
 * public class FruitType extends ExtensibleEnum&lt;FruitType&gt; { public
 * FruitType(String value) { super(value,FruitType.class); }
 * public static final FruitType APPLE = new FruitType("apple"); public static
 * final FruitType CHERRY = new FruitType("cherry"); public static final
 * FruitType GRAPE = new FruitType("grape"); }
 * </code></pre> <p>
 * You can now specify parameters as being of the type
 * <code>FruitType</code> rather than just generic <code>String</code>.
 * Moreover, you can test for a specific fruit type by directly
 * comparing to one of the three singleton instances, e.g.
 * <code>if (fruitType == CHERRY)</code>.
 * </p> <p>
 * Here are some operations you can perform against any extensible enum
 * </p> <ul> <li><code>Set values(Class)</code>. Returns a set of all values that
 * have been instantiated for the instance type <li><code>T
 * valueOf(String, Class)</code>. Given an enum name, return its instance </ul>
 * <p>
 * <u>oneOf</u> The method,
 * <em>oneOf(String,Class&lt;T&gt;)</em> is similar to valueOf and returns <CODE>false</CODE>
 * or <CODE>true</CODE> depending on whether or not there is an instance for
 * which the name matches the name specified. This method is useful for testing
 * or guarding an instantiation operation as follows: <code>
 * <pre>
 * if (!ExtensibleEnumType.oneOf(instanceName,THE_INSTANCE_CLASS)) { 
 *      // instance is not available,     safe to instantiate.
 * } </pre>
 * </code>
 * </p>
 */



public abstract class ExtensibleEnum<E extends ExtensibleEnum<E>> implements Comparable<E> {
    /**
     * The name of the instance in the enum.
     */
    private final String name;
    /**
     * The ordinal position in the enum.
     */
    private final int ordinal;

    /**
     * Static mutex for guarding the enum collection instance.
     */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
    

    /**
     * The enumset map. Holds a set of instances for a particular class instance
     */
    private static final Map<Class<? extends ExtensibleEnum>, Set<? extends ExtensibleEnum>> UNIQUE_VALUES_BY_CLASS = new HashMap<Class<? extends ExtensibleEnum>, Set<? extends ExtensibleEnum>>();

    /**
     * Constructor for the instance
     * @param name The name of the instance in the enum.
     * @param classType The class type of the enum instances.
     */
    @SuppressWarnings("unchecked")
    protected ExtensibleEnum(final String name, final Class<? extends ExtensibleEnum> classType) {
        // Names are unique per class. A second instance with an existing name fails here, before
        // any state is recorded, so the rejected object never joins the set.
        if (oneOf(name, (Class) classType)) {
            throw new IllegalArgumentException("An instance of type: " + classType.getName() + " with name: " + name
                    + " already exists. Singleton shared static final instances should be used.");
        }
        this.name = name;
        // The first constructor call for a class creates that class's empty set. Later calls get
        // the same set.
        final Set uniqueValues = getValues((Class) classType);
        final Lock lock = getWriteLock();
        try {
            lock.lock();
            // The ordinal is the set size before this instance is added, so ordinals follow
            // construction order with no gaps. In the FruitType example, APPLE is 0, CHERRY is 1
            // and GRAPE is 2. The ordinal must be assigned before the add, because the set hashes
            // this instance on insert and hashCode reads the ordinal.
            ordinal = uniqueValues.size();           
            uniqueValues.add(this);
        } finally {
            lock.unlock();
        }
    }
    /**
     * Returns the alternate value for this instance. The value is returned from
     * the application properties file using a key generated from this class name
     * and the instance name. If the value does not exist, then the name of the instance is
     * returned.
     * @return The alternate string value.
     */
    public String getAlternateValue() {
        
        // The key is the runtime class's fully qualified name, a dot, then the instance name. For
        // a class a.b.FruitType and the name apple, the key is a.b.FruitType.apple. When that
        // property is absent, the instance name itself is returned.
        final StringBuilder key = new StringBuilder(getClass().getName());
        key.append('.');
        key.append(name);
        return AppProperties.getAppProperties().getStringProperty(key.toString(), this.name());
        
    }

    /**
     * Returns an enum instance that has a matching alternate string value.
     * @param <T> The enum instance type.
     * @param classType The class type of the enum instances.
     * @param alternateValue The alternate value.
     * @return The instance associated with the alternate value, or null if no matching item exists.
     */
    public static <T extends ExtensibleEnum<T>> T reverseLookup(final Class<T> classType,
            final String alternateValue) {
        // This is a linear scan in construction order, and the first match wins. Each candidate's
        // alternate value is read from the application properties on every call. No match returns
        // null rather than throwing.
        final Set<T> extensibleEnums = getValues(classType);
        final Lock lock = getReadLock();
        try {
            lock.lock();
            for (final T extensibleEnum : extensibleEnums) {
                final String extensibleEnumProviderValue = extensibleEnum.getAlternateValue();
                if (extensibleEnumProviderValue.equals(alternateValue)) {
                    return extensibleEnum;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }
    /**
     * Enums only considered equal if they are the same object instance
     * @see java.lang.Object#equals(java.lang.Object)
     * @param other The other instance to compare.
     * @return True if the same instance, false otherwise.
     */
    @Override
    public final boolean equals(final Object other) {
        // Identity is enough because construction refuses a second instance with the same name in
        // the same class.
        return (other == this);
    }

    /**
     * Returns the hash code of this object.
     * @see java.lang.Object#hashCode()
     * @return The generated hash code of this instance. 
     */
    @Override
    public final int hashCode() {
        // Instances of different classes that share an ordinal get the same hash. equals still
        // tells them apart.
        return HashCodeCalculator.calculate(ordinal);
       
        
    }

    /**
     * Returns the write lock for synchronizing the static collection of enum instances.
     * @return The write lock.
     */
    private static Lock getWriteLock() {
        return READ_WRITE_LOCK.writeLock();
    }

    /**
     * Returns the read lock for synchronizing the static collection of enum instances.
     * @return The read lock.
     */
    private static Lock getReadLock() {
        return READ_WRITE_LOCK.readLock();
    }

    /**
	 * Returns an unmodifiable set of the instance enumeration values.
	 * @param <T> The type of the enum.
	 * @param classType The type of the enum.
	 * @return an unmodifiable set of instances of the enum.
	 */
	public static <T extends ExtensibleEnum<T>> Set<T> values(final Class<T> classType) {
        final Set<T> uniqueValues = getValues(classType);
        final Lock lock = getReadLock();
        try {
            lock.lock();
            // The copy is taken under the read lock, so callers can iterate it while other threads
            // construct new instances.
            return Collections.unmodifiableSet(new LinkedHashSet<T>(uniqueValues));
        } finally {
            lock.unlock();
        }
	}

    /**
     * Returns the set of enum values for the enum class type.
     * @param <T> The type of the enum.
     * @param classType The type of the enum.
     * @return The set of values for the enum.

     */
    @SuppressWarnings("unchecked")
    private static <T extends ExtensibleEnum<T>> Set<T> getValues(final Class<T> classType) {
        // A read lock cannot be upgraded to a write lock; trying to would block forever. The read
        // lock is therefore released first. The lock variable is reassigned so that the finally
        // block releases whichever lock is held at that point.
        Lock lock = getReadLock();
        try {
            lock.lock();
            Set<T> uniqueValues = (Set<T>) UNIQUE_VALUES_BY_CLASS.get(classType);
            if (uniqueValues == null) {
                lock.unlock();       // release the read lock before acquiring the write lock
                lock = getWriteLock();  // acquire a write lock on the collection
                lock.lock();
                uniqueValues = (Set<T>) UNIQUE_VALUES_BY_CLASS.get(classType);
                if (uniqueValues != null) {
                    return uniqueValues;
                }
                uniqueValues = new LinkedHashSet<T>();                
                UNIQUE_VALUES_BY_CLASS.put(classType, uniqueValues);
            }
            // This is the live set. Every caller takes the read or write lock itself before
            // iterating or adding.
            return uniqueValues;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Method to return an enum instance having the specified name.
     * 
     * @param <T> The generic type of the enum instance.
     * @param name The name to retrieve.
     * @param classType The type of the enum.
     * @return the enum instance having the specified name.
     */
    @SuppressWarnings("unchecked")
	public static <T extends ExtensibleEnum<T>> T valueOf(final String name, final Class<T> classType) {
        final Set<T> uniqueValues = getValues(classType);
        final Lock lock = getReadLock();
        try {
            lock.lock();
		    // An unknown or null name finds no match and throws IllegalArgumentException rather
		    // than returning null. oneOf relies on that exception.
		    for (final ExtensibleEnum exEnum : uniqueValues) {
				if (exEnum.name().equals(name)) {
				    return (T) exEnum;
				}
			}
		    throw new IllegalArgumentException("No matching enumeration for value of : " + name);
        } finally {
            lock.unlock();
        }
	}


	/**
	 * returns the alphanumeric name of this enum type. 
	 * @return The string name of the enum.
	 */
	public final String name() {
		return name;
	}

	/**
	 * Returns the string representation of this value. The ExtensibleEnum
	 * name is appended to the classtype name (without the package), i.e.:
	 * <code><center>ExtensibleEnumClassName[name=actual_enum_name]</center></code>
	 */
	@Override
    public String toString() {
        // For example, FruitType[name=apple], using the simple class name.
        return getClass().getSimpleName() + '[' + "name=" + name + ']';
    }

	/**
	 * Enums cannot be cloned.
	 * @throws CloneNotSupportedException Always since cloning of enums is prohibited.
	 */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // A clone would be a second object with the same name, which breaks identity equality.
        // This method is final, so subclasses cannot re-enable cloning.
        throw new CloneNotSupportedException();
    }

    /**
     * Compares this enum to the specified enum for order.  
     * Returns a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified
     * object.  
     * Enum constants are only comparable to other enum constants of the
     * same enum type. The natural order implemented by this
     * method is the order in which the constants are declared.
     * @param   other the object to be compared.
     * @return  a positive integer, zero, or a negative integer as this object is greater than, equal to, or less than the specified object.
     * @throws  ClassCastException if the specified object's type is not the same type as this type.
     */
    @Override
    @SuppressWarnings("unchecked")
	public int compareTo(final E other) {
        // Only the exact same runtime class is accepted. A further subclass counts as a different
        // type.
        if (this.getClass() != other.getClass()) {
            throw new ClassCastException("Invalid comparison of this class: " + this.getClass().getName()
                    + " against another class: " + other.getClass().getName());
        }
        // Ordinals are non-negative set sizes, so the subtraction cannot overflow. CHERRY (1)
        // compared to GRAPE (2) gives -1.
        return ordinal - other.ordinal();
    }

    /**
     * Tests whether there exists an instance with the name <EM>instanceName</EM>.
     * @param <T> The actual type of the enum.
     * @param instanceName The instance name to test.
     * @param classType The type of the enum instances.
     * @return True if a match exists, false otherwise.
     */
    public static <T extends ExtensibleEnum<T>> boolean oneOf(final String instanceName, final Class<T> classType) {
        try {
            // The only failure that valueOf signals is IllegalArgumentException, which is mapped
            // to false below.
            ExtensibleEnum.valueOf(instanceName, classType);
            return true;
        } catch (final IllegalArgumentException dontThrow) {
            return false;
        }
    }

    /**
     * Returns the ordinal value for the enum instance. This ordinal is simply
     * the position of the instance in the collection.
     * @return The ordinal value.
     */
    final public int ordinal() {
        return this.ordinal;
    }
}
