package com.eldaren.email.api.model;

/**
 * Told when an entity it watches changes or is removed.
 */
public interface EntityObserver {
    void onEntityChanged(IEntityBase entity);

    void onEntityRemoved(IEntityBase entity);
}
