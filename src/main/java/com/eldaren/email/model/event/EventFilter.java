/*
 * Predicate a receiver supplies to choose which events it is given.
 */
package com.eldaren.email.model.event;

public interface EventFilter {
    boolean matches(Event event);
}
