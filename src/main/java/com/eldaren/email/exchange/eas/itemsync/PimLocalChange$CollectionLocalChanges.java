/*
 * Holds one collection's pending local edits in three lists of entities: added, modified and
 * deleted. Each list starts empty and can be changed.
 */
package com.eldaren.email.exchange.eas.itemsync;

import android.content.Entity;

import java.util.ArrayList;
import java.util.List;

public class PimLocalChange$CollectionLocalChanges {
    public List<Entity> added = new ArrayList<>();
    public List<Entity> modified = new ArrayList<>();
    public List<Entity> deleted = new ArrayList<>();

    protected PimLocalChange$CollectionLocalChanges() {
    }
}
