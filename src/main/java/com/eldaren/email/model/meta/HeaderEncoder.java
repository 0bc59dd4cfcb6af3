package com.eldaren.email.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The metas' name for QueryMethod: marks a meta setter (the fields that lists show: addresses,
 * subject, flags, times, ...) whose change notifies the entity's listeners. Like QueryMethod it is
 * kept at run time and only methods can carry it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HeaderEncoder {
}
