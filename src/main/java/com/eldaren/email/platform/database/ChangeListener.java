package com.eldaren.email.platform.database;

/**
 * Marker type with no methods. Capabilities only stores instances of it.
 */
public interface ChangeListener {
}
