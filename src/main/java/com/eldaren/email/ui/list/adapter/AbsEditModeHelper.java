/*
 * Keeps the ids of selected adapter items in a set, saves them to a Bundle as a long array and
 * reads them back. selectItem, selectItems and replaceSelectedIds each compare the set size before
 * and after the change. They report a start when the size goes from zero to more, an end when it
 * drops to zero, and any size change, to both the subclass hooks and an optional callback.
 * Restoring skips those reports and sends only onStateRestored.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Bundle;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbsEditModeHelper implements IEditModeHelper {
    private BaseAdapter adapter;
    private ISelectCallback selectCallback;
    /**
     * Holds Long ids; adding an id twice keeps one entry, so the count does not change.
     */
    private Set selectedIds = new HashSet();
    private final String extraKey = "EXTRA_SELECTED_ITEMS";

    public AbsEditModeHelper(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectCallback(ISelectCallback callback) {
        this.selectCallback = callback;
    }

    @Override
    public void saveState(Bundle outState) {
        // An empty selection writes nothing, so restoreState then reads null and leaves the set
        // empty.
        if (this.selectedIds.size() > 0) {
            long[] selected = new long[this.selectedIds.size()];
            int index = 0;

            Long id;
            for (Iterator iterator = this.selectedIds.iterator(); iterator.hasNext(); selected[index++] = id) {
                id = (Long) iterator.next();
            }

            outState.putLongArray("EXTRA_SELECTED_ITEMS", selected);
        }
    }

    @Override
    public void restoreState(Bundle state) {
        // The set is cleared without any end or count callback, and the private setter below adds
        // ids silently too.
        this.selectedIds.clear();
        long[] selected = state.getLongArray("EXTRA_SELECTED_ITEMS");
        if (selected != null) {
            for (int i = 0; i < selected.length; ++i) {
                this.setItemSelected(selected[i], true);
            }
        }

        if (this.selectCallback != null) {
            this.selectCallback.onStateRestored();
        }

    }

    public boolean isSelected(long id) {
        return this.selectedIds.contains(id);
    }

    @Override
    public boolean hasSelection() {
        return this.getSelectedCount() > 0;
    }

    @Override
    public boolean isAllSelected() {
        // Compares only counts, so an empty adapter with no selection counts as all selected.
        return this.getSelectedCount() == this.adapter.getCount();
    }

    public int getSelectedCount() {
        return this.selectedIds.size();
    }

    @Override
    public String getSelectionSummary() {
        // Example: 2 items selected out of 7 rows gives 2/7.
        return this.getSelectedCount() + "/" + this.adapter.getCount();
    }

    private void setItemSelected(long itemId, boolean selected) {
        if (selected) {
            this.selectedIds.add(itemId);
        } else {
            this.selectedIds.remove(itemId);
        }

    }

    protected void selectItem(long itemId, boolean selected) {
        int oldCount = this.selectedIds.size();
        this.setItemSelected(itemId, selected);
        // Example: selecting an id already in the set keeps the size the same, so no callback
        // fires.
        this.onSelectionCountChanged(oldCount, this.selectedIds.size());
    }

    protected void selectItems(long[] itemIds, boolean selected) {
        // A null or empty array does nothing and sends no callbacks.
        if (itemIds != null && itemIds.length != 0) {
            int oldCount = this.selectedIds.size();
            long[] ids = itemIds;
            int length = itemIds.length;

            for (int index = 0; index < length; ++index) {
                long item = ids[index];
                this.setItemSelected(item, selected);
            }

            // One report covers the whole batch: selecting 5 ids from none fires start once, then
            // count 5.
            this.onSelectionCountChanged(oldCount, this.selectedIds.size());
        }
    }

    protected Set getSelectedIds() {
        // Returns the live set; changing it directly sends no callbacks.
        return this.selectedIds;
    }

    protected void replaceSelectedIds(Set newIds) {
        int oldCount = this.selectedIds.size();
        // The given set becomes the live set, so the caller should not keep changing it.
        this.selectedIds = newIds;
        this.onSelectionCountChanged(oldCount, this.selectedIds.size());
    }

    private void onSelectionCountChanged(int oldCount, int newCount) {
        if (oldCount == 0 && newCount > 0) {
            this.onSelectionStarted();
            if (this.selectCallback != null) {
                this.selectCallback.onSelectionStarted();
            }
        } else if (oldCount > 0 && newCount == 0) {
            this.onSelectionEnded();
            if (this.selectCallback != null) {
                this.selectCallback.onSelectionEnded();
            }
        }

        // The count callback comes after any start or end report, and only if the size changed.
        if (this.selectCallback != null && oldCount != newCount) {
            this.selectCallback.onSelectionCountChanged(newCount);
        }

    }

    protected void onSelectionStarted() {
    }

    protected void onSelectionEnded() {
    }
}
