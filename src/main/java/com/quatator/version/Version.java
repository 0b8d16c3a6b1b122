package com.quatator.version;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation Version is used to allow any type to declare its own
 * uniquely identifiable version information.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Version {

    /**
     * The version identifying object.
     * 
     * @return the int[]
     */
    int[] value() default { -1, -1, -1, -1 };
}
