/*
 * Extends the change record with a map from a parent event entity to its child exception entities.
 * getOrCreateChildren creates an empty list per parent on first request, so callers can append
 * children to it. getChildren only reads and returns null for a parent that was never registered.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import android.content.Entity;

import com.eldaren.email.exchange.eas.itemsync.PimLocalChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarLocalChange extends PimLocalChange {
    private Map<Entity, List<Entity>> exceptionsByEvent = new HashMap<>();

    public List<Entity> getChildren(Entity parent) {
        return this.exceptionsByEvent.get(parent);
    }

    /**
     * Returns the same stored list on every call for the same parent key, so appended children
     * build up in it.
     */
    public synchronized List<Entity> getOrCreateChildren(Entity parent) {
        if(!exceptionsByEvent.containsKey(parent)) {
            exceptionsByEvent.put(parent, new ArrayList<Entity>());
        }
        return exceptionsByEvent.get(parent);
    }
}
