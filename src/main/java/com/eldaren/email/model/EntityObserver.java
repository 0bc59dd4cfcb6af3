package com.eldaren.email.model;

/**
 * Told when a watched EntityBase is updated or deleted.
 */
public interface EntityObserver {
    void onEntityUpdated(EntityBase entity);

    void onEntityDeleted(EntityBase entity);
}
