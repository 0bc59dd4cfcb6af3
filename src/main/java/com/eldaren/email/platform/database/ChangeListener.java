package com.eldaren.email.platform.database;

/**
 * Marker type with no methods. ListenerRegistry only stores instances of it.
 */
public interface ChangeListener {
}
