/*
 * Marks types with a runtime-visible annotation; CoreAnnotations lists it, so providers always
 * scan for it.
 */
package com.quatator.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value = { ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationScopeSupported {}
