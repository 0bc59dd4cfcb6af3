/*
 * Callback that is told which entity was just added.
 */
package com.eldaren.email.model;

public interface EntityAddObserver {
    public void onEntityAdded(EntityBase addedEntity);
}
