/*
 * Forwards add events to an observer held only weakly, so registering the wrapper does not keep
 * that observer alive. On the first event after the observer has been collected, it calls the
 * given unregister callback with itself instead of forwarding.
 */
package com.eldaren.email.model;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public class WeakEntityAddObserver implements EntityAddObserver {
    private final WeakReference<EntityAddObserver> observerRef;
    private final WeakEntityAddObserver$Unregister unregister;

    public WeakEntityAddObserver(EntityAddObserver observer, WeakEntityAddObserver$Unregister unregister) {
        // Both arguments are required; either one null throws InvalidParameterException.
        if(observer != null && unregister != null) {
            this.observerRef = new WeakReference<>(observer);
            this.unregister = unregister;
        } else {
            throw new InvalidParameterException("Null listener, or null target.");
        }
    }

    @Override
    public void onEntityAdded(EntityBase entity) {
        EntityAddObserver observer = observerRef.get();
        if(observer != null) {
            observer.onEntityAdded(entity);
        } else {
            unregisterSelf();
        }
    }

    private void unregisterSelf() {
        unregister.unregister(this);
    }

    /**
     * Returns null once the observer is collected; trees compare this result by identity when
     * removing.
     */
    public EntityAddObserver getObserver() {
        return observerRef.get();
    }
}
