package com.quatator.factory;

import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;
import com.quatator.utils.text.StringUtilities;

import java.lang.reflect.Constructor;

/**
 * Creates objects by class name through reflection. Every failure is wrapped in an APException.
 */
public final class GenericFactory {

    private GenericFactory() {
    }

    /**
     * Creates an instance through the class's no-argument constructor.
     *
     * @param className the fully qualified class name
     * @return the new instance
     * @throws APException when the class cannot be loaded or instantiated
     */
    public static Object create(final String className) throws APException {
        return create(className, new Object[0]);
    }

    /**
     * Creates an instance of the class named by an application property.
     *
     * @param propertyName the name of the property that holds the class name
     * @param defaultClassName the class name when the property is not set; may be null or empty
     * @return the new instance, or null when neither names a class
     * @throws APException when the class cannot be loaded or instantiated
     */
    public static Object create(final String propertyName, final String defaultClassName) throws APException {
        final String className = AppProperties.getAppProperties().getStringProperty(propertyName, defaultClassName);
        return StringUtilities.isEmptyOnTrim(className) ? null : create(className.trim());
    }

    /**
     * Creates an instance through the class's no-argument constructor.
     *
     * @param className the fully qualified class name
     * @param required when false, a class that is not on the class path gives null instead of
     *            an exception
     * @return the new instance, or null
     * @throws APException when the class cannot be loaded (and is required) or instantiated
     */
    public static Object create(final String className, final boolean required) throws APException {
        if (!required) {
            try {
                Class.forName(className, false, classLoader());
            } catch (ClassNotFoundException | LinkageError exception) {
                return null;
            }
        }
        return create(className);
    }

    /**
     * Creates an instance through the public constructor that takes the given arguments.
     *
     * @param className the fully qualified class name
     * @param args the constructor arguments
     * @return the new instance
     * @throws APException when the class or a matching constructor cannot be found, or the
     *             constructor fails
     */
    public static Object create(final String className, final Object[] args) throws APException {
        try {
            final Class<?> clazz = Class.forName(className, true, classLoader());
            for (final Constructor<?> constructor : clazz.getConstructors()) {
                if (accepts(constructor.getParameterTypes(), args)) {
                    return constructor.newInstance(args);
                }
            }
            throw new APException("No public constructor of " + className + " takes " + args.length + " such argument(s)");
        } catch (final APException exception) {
            throw exception;
        } catch (final Exception | LinkageError exception) {
            throw new APException("Unable to create an instance of " + className, exception);
        }
    }

    private static boolean accepts(final Class<?>[] parameterTypes, final Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int index = 0; index < args.length; index++) {
            if (args[index] != null && !parameterTypes[index].isInstance(args[index])) {
                return false;
            }
        }
        return true;
    }

    private static ClassLoader classLoader() {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : GenericFactory.class.getClassLoader();
    }
}
