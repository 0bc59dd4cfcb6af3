package com.eldaren.email.widget;

/**
 * Test used by anyMatch to decide whether an item matches the typed tip.
 */
public interface EmailDomainFilter$IEmailComparator<T> {
    boolean matches(T object, String tip);
}
