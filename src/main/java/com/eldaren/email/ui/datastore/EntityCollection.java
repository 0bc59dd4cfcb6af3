/*
 * Holds message items as a list kept sorted by the sort order's row comparator, alongside a
 * LongSparseArray keyed by getId2 that answers membership and id lookups. Every mutator updates
 * both together, and an item whose id is already present is not added again. Single inserts place
 * the item by binary search so the list stays sorted without a full sort, while batch adds append
 * and sort once. Copies get their own containers but share the item objects.
 */
package com.eldaren.email.ui.datastore;

import android.util.LongSparseArray;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.info.SortType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EntityCollection<T extends MessageDetails> implements Cloneable{
    /**
     * Index from getId2 to item; contains() reads only this map, so it must hold the ids of the
     * listed items.
     */
    private LongSparseArray<T> byId = new LongSparseArray<>();
    /**
     * Kept in comparator order, which the binary searches in indexOf and findInsertPosition rely
     * on.
     */
    private ArrayList<T> items = new ArrayList<>();
    private SortType sortOrder;

    public Object clone(){
        return copy();
    }

    EntityCollection(SortType sortOrder) {
       this.sortOrder = sortOrder;
    }

    /**
     * Each item goes into the map under its id; if the input repeats an id, the list keeps both
     * entries while the map keeps the later one.
     */
    EntityCollection(Collection<? extends T> items, SortType sortOrder) {
        this.sortOrder = sortOrder;
        this.items.addAll(items);
        for (T item : items){
            byId.put(item.getId2(), item);
        }
        Collections.sort(this.items, sortOrder.getRowComparator());
    }

    /**
     * The copy gets its own list and sparse array, so adding or removing in one does not change
     * the other, but both refer to the same item objects.
     */
    public EntityCollection<T> copy() {
        EntityCollection<T> collection = new EntityCollection<T>(sortOrder);
        try {
            super.clone();
            collection.byId = byId.clone();
            collection.items = new ArrayList<>(items);
        } catch (CloneNotSupportedException exception) {
            //won't happen
        }
        return collection;
    }
    
    public String toString(){
        StringBuilder builder = new StringBuilder("EntityDisplayCollection").append(" >>> ").append(items.size()).append("\n");
        for (int i = 0 ; i < items.size() ; i++) {
            builder.append("[").append(i).append("]").append(getItem(i)).append("\n");
        }
        return builder.toString();
    }
    
    /**
     * Out-of-range positions return null instead of throwing; for example, position 3 in a
     * three-item collection gives null.
     */
    public T getItem(int position){
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * @param id may be null
     */
    public T getItemById(Long id) {
        return id == null ? null : byId.get(id);
    }

    /**
     * Returns -1 when the id is unknown; otherwise it searches by the comparator and falls back to
     * a linear scan by equals when the binary search finds no match.
     */
    public int indexOf(T target) {
        int index = -1;
        if (contains(target)) {
            index = Collections.binarySearch(items, target, sortOrder.getRowComparator());
            if (index < 0) {
                index = items.indexOf(target);
            }
        }
        return index;
    }

    public Set<Long> getIds() {
        Set<Long> ids = new HashSet<>();
        for (T item : items) {
            ids.add(item.getId2());
        }
        return ids;
    }

    public Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Items whose id is already present are skipped, including repeats within the batch, because
     * the map is updated as the loop goes; the list is sorted once at the end rather than per
     * item.
     */
    public void addAll(Collection<? extends T> items) {
        for (T item : items) {
            if (!contains(item)) {
                this.items.add(item);
                byId.put(item.getId2(), item);
            }
        }

        Collections.sort(this.items, sortOrder.getRowComparator());
    }

    /**
     * Removes from the list by equals and from the map by id; items that are not held are ignored.
     */
    public void removeAll(Collection<? extends T> items) {
        this.items.removeAll(items);
        for (T item : items) {
            byId.remove(item.getId2());
        }
    }

    public void sort(Collection<? extends T> items) {
        Collections.sort(this.items, sortOrder.getRowComparator());
    }

    public void clear() {
        byId.clear();
        items.clear();
    }

    /**
     * @param item must be non-null
     * @return index of the added item or -1 if the item cannot be added
     */
    public int addItem(T item) {
        int insertPosition;
        if (contains(item)) {
            insertPosition = -1;
        } else {
            insertPosition = insertSorted(item);
        }
        return insertPosition;
    }

    /**
     * @param item must be non-null
     * @return index of the deleted item or -1 if the item is not found
     */
    public int removeItem(T item) {
        int removePosition;
        // The position is found before removal so the list and the map drop the item together.
        if (contains(item)) {
            removePosition = indexOf(item);
            if (removePosition >= 0) {
                items.remove(removePosition);
                byId.remove(item.getId2());
            }
        } else {
            removePosition = -1;
        }
        return removePosition;
    }

    /**
     * @param item and its id should be non-null
     * @return true if collection contains the item
     */
    private boolean contains(T item) {
        return byId.get(item.getId2()) != null;
    }

    /**
     * @param item must be a non-null
     * @return position added or -1 if the id already exists
     */
    private int insertSorted(T item) {
        int insertPosition = findInsertPosition(item);
        if (insertPosition >= 0) {
            items.add(insertPosition, item);
            byId.put(item.getId2(), item);
        }
        return insertPosition;
    }

    /**
     * return position to insert given item or -1 if the item already exists
     */
    private int findInsertPosition(T item) {
        int insertPosition;
        if (contains(item)) {
            insertPosition = -1;
        } else {
            insertPosition = Collections.binarySearch(items, item, sortOrder.getRowComparator());
            // binarySearch returns -(insertion point) - 1 when no element compares equal; for
            // example, inserting C into [A, B, D] gives -3, which becomes 2, so C lands between B
            // and D. If an element compares equal, its own index is returned and the new item goes
            // before it.
            if (insertPosition < 0) {
                insertPosition = -insertPosition - 1;
            }
        }
        return insertPosition;
    }
}
