package com.eldaren.email.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a meta setter whose value is header text (names, addresses, subjects). Like QueryMethod it
 * is kept at run time and only methods can carry it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HeaderEncoder {
}
