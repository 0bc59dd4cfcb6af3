/*
 * Records local PIM edits, grouped by sync collection, so an upload can send them one collection
 * at a time. Each add method creates the collection's bucket on first use and then appends to the
 * matching list. The get methods read those lists back. For a collection that was never touched,
 * they return an immutable empty list instead. A collection appears in getCollectionParams once
 * any change has been recorded for it.
 */
package com.eldaren.email.exchange.eas.itemsync;

import android.content.Entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PimLocalChange {
    /**
     * Keyed by the params object's equals and hashCode. HashMap keeps no order, so collections
     * come back in no fixed order.
     */
    protected final Map<SyncCommand$SyncParams, PimLocalChange$CollectionLocalChanges> collectionChanges = new HashMap<>();

    /**
     * Creates the bucket lazily, so adding two entities under the same params appends both to one
     * list. Duplicates are kept.
     */
    public void addAdded(SyncCommand$SyncParams params, Entity entity) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        if(localChanges == null) {
            localChanges = new PimLocalChange$CollectionLocalChanges();
            collectionChanges.put(params, localChanges);
        }
        localChanges.added.add(entity);
    }

    public void addModified(SyncCommand$SyncParams params, Entity entity) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        if(localChanges == null) {
            localChanges = new PimLocalChange$CollectionLocalChanges();
            collectionChanges.put(params, localChanges);
        }
        localChanges.modified.add(entity);
    }

    public void addDeleted(SyncCommand$SyncParams params, Entity entity) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        if(localChanges == null) {
            localChanges = new PimLocalChange$CollectionLocalChanges();
            collectionChanges.put(params, localChanges);
        }
        localChanges.deleted.add(entity);
    }

    /**
     * Returns the stored list itself, so callers see later additions and can change it. For an
     * unknown collection, the shared empty list throws on any change.
     */
    public List<Entity> getAdded(SyncCommand$SyncParams params) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        return localChanges == null ? Collections.<Entity>emptyList() : localChanges.added;
    }

    public List<Entity> getModified(SyncCommand$SyncParams params) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        return localChanges == null ? Collections.<Entity>emptyList() : localChanges.modified;
    }

    public List<Entity> getDeleted(SyncCommand$SyncParams params) {
        PimLocalChange$CollectionLocalChanges localChanges = collectionChanges.get(params);
        return localChanges == null ? Collections.<Entity>emptyList() : localChanges.deleted;
    }

    /**
     * Returns the map's live key view: it shows later additions, and removing a key from it drops
     * that collection's changes.
     */
    public Collection<SyncCommand$SyncParams> getCollectionParams() {
        return collectionChanges.keySet();
    }

    /**
     * Buckets are only created together with an add, so this is true once any add method has run.
     */
    public boolean hasChanges() {
        return !collectionChanges.isEmpty();
    }
}
