/*
 * Callback that removes a weak add-observer wrapper once its referent has been collected.
 */
package com.eldaren.email.model;

public interface WeakEntityAddObserver$Unregister {
    void unregister(WeakEntityAddObserver observer);
}
