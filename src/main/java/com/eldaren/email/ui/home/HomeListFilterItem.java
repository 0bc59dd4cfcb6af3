/*
 * Counts the selection against the grid adapter's item count: the state key reads
 * "selected/total", such as "2/5", and the selection counts as complete when the two are equal,
 * including 0 of 0.
 */
package com.eldaren.email.ui.home;

import com.eldaren.email.ui.list.adapter.SelectionManager;

public class HomeListFilterItem extends SelectionManager {
    private AttachmentGridAdapter gridAdapter;

    public HomeListFilterItem(AttachmentGridAdapter adapter) {
        this.gridAdapter = adapter;
    }

    @Override
    public String getStateKey() {
        return getSelectionCount() + "/" + gridAdapter.getItemCount();
    }

    @Override
    public boolean isAllSelected() {
        return getSelectionCount() == gridAdapter.getItemCount();
    }
}
