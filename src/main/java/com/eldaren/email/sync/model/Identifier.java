package com.eldaren.email.sync.model;

/**
 * Identifier interface for {@link Entity2}
 */
public interface Identifier {
    /**
     * ItemCache.add copies this value into the entity's id when the entity is not new.
     */
    long value();
}
