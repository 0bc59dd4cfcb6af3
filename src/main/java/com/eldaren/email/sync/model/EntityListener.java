/*
 * Callbacks an observer gets when an observable entity is added or removed.
 */
package com.eldaren.email.sync.model;

/**
 * Entity add/remove listener
 */
public interface EntityListener<T extends Observable2> {
    void onAdded(T added);

    void onRemoved(T removed);
}
