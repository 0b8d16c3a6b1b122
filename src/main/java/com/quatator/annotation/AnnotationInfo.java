/*
 * Records one place where an annotation was found: on a class, on a named field or on a named
 * method. It keeps only class and member names, and turns those names back into reflective objects
 * when asked. getSupportingClass loads the owning class by name, and both inheritsFrom and
 * deriveAnnotation start from it. equals and hashCode cover all five fields, so instances act as
 * values in hash sets and in the provider's map.
 */
package com.quatator.annotation;

import com.quatator.logging.ExceptionLogger;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AnnotationInfo {

    /**
     * Decides which member name matters: CLASS uses neither, FIELD uses field and METHOD uses
     * method. AnnotationProvider passes null for whichever one is unused.
     */
    public enum Scope {
        CLASS,
        FIELD,
        METHOD
    };

    private final Scope scope;

    private final String className;

    private final String method;

    private final String field;

    private final String annotationClassName;

    public AnnotationInfo(final Scope theScope, final String theClassName, final String theAnnotationClassName,
            final String theMethod, final String theField) {
        scope = theScope;
        className = theClassName;
        annotationClassName = theAnnotationClassName;
        method = theMethod;
        field = theField;
    }

    public Scope getType() {
        return scope;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }

    public String getField() {
        return field;
    }

    public String getAnnotationClassName() {
        return annotationClassName;
    }

    /**
     * The class is loaded by name again on every call. A missing class is logged and rethrown as
     * an unchecked IllegalStateException, so callers do not need to catch ClassNotFoundException.
     */
    public Class<?> getSupportingClass() {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            ExceptionLogger.log(e, getClass(), "getSupportingClass");
            throw new IllegalStateException("Cannot access class named: " + className);
        }
    }

    /**
     * Walks only the superclass chain, starting with the class itself, so interfaces it implements
     * never match. Example: for C extends B, inheritsFrom(B.class) checks C and then B, and
     * returns true. inheritsFrom(String.class) climbs until it reaches Object and returns false.
     */
    public boolean inheritsFrom(final Class<?> interestType) {
        Class<?> aClass = getSupportingClass();
        // A null superclass, as returned for an interface, ends the loop with false.
        while (aClass != null) {
            // Object is tested before interestType, so inheritsFrom(Object.class) is always false.
            if (aClass.equals(Object.class)) {
                return false;
            } else if (aClass.equals(interestType)) {
                return true;
            }
            aClass = aClass.getSuperclass();
        }
        return false;
    }

    /**
     * Resolves both names and returns the annotation instance from the element picked by scope, or
     * null when that element does not carry it. A class that cannot be loaded, or a missing field,
     * becomes an IllegalStateException.
     */
    @SuppressWarnings({ "unchecked" })
    public Annotation deriveAnnotation() {
        // This label is used only in the log entries below.
        String invokingMethod = "getAnnotation";

        try {
            Class<?> theClass = getSupportingClass();
            Class<? extends Annotation> theAnnotationClass =
                    (Class<? extends Annotation>) Class.forName(annotationClassName);

            if (scope.equals(Scope.CLASS)) {
                return theClass.getAnnotation(theAnnotationClass);
            } else if (scope.equals(Scope.FIELD)) {
                // getField finds public fields only, including inherited ones, so a non-public
                // field ends in NoSuchFieldException.
                Field theField = theClass.getField(field);
                return theField.getAnnotation(theAnnotationClass);
            } else {
                // getMethods lists public methods, inherited ones included. Overloads share a
                // name, so the loop keeps going past methods without the annotation and returns
                // the first annotated one in getMethods order.
                for (Method theMethod : theClass.getMethods()) {
                    String methodName = theMethod.getName();
                    if (methodName.equals(method)) {
                        Annotation theAnnotation = theMethod.getAnnotation(theAnnotationClass);
                        if (theAnnotation != null) {
                            return theAnnotation;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            ExceptionLogger.log(e, getClass(), invokingMethod);
            throw new IllegalStateException("Cannot access class named: " + annotationClassName);
        } catch (SecurityException e) {
            ExceptionLogger.log(e, getClass(), invokingMethod);
            throw new IllegalStateException("Cannot access field named: " + field + " in class named: " + className);
        } catch (NoSuchFieldException e) {
            ExceptionLogger.log(e, getClass(), invokingMethod);
            throw new IllegalStateException("Cannot access field named: " + field + " in class named: " + className);
        }

        // Reached when a CLASS or FIELD lookup did not return, or when no public method of that
        // name carries the annotation in METHOD scope.
        return null;
    }

    @Override
    public String toString() {
        return "AnnotationInfo [type=" + scope + ", Java class name=" + className + ", method=" + method + ", field="
                + field + ", annotation class name=" + annotationClassName + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, which keeps hashing consistent with equality.
        return HashCodeCalculator.calculate(annotationClassName, className, field, method, scope);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AnnotationInfo other = (AnnotationInfo) obj;
        return EqualityChecker.areEqual(annotationClassName, other.annotationClassName, className, other.className,
                field, other.field, method, other.method, scope, other.scope);
    }
}
