/*
 * Marker annotation for methods, with no elements; runtime retention lets code find it on a method
 * through reflection.
 */
package com.eldaren.email.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface QueryMethod {
}
