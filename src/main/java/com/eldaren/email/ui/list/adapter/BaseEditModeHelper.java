/*
 * Tracks which list items are selected by their long ids, in a set that subclasses share through
 * protected accessors. Changes made through setSelected and setSelectedIds report the new count to
 * an optional callback, but only when the size actually changed. saveState and restoreState carry
 * the ids across a Bundle. Restore rebuilds the set without count notices and then fires a single
 * onSelectionRestored. reset drops the callback and empties the set.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseEditModeHelper implements IEditModeHelper{
    /**
     * Bundle key for the saved id array; restoreState must read the same key that saveState
     * writes.
     */
    private final String selectedItemsKey = "EXTRA_SELECTED_ITEMS";
    private Set<Long> selectedIds = new HashSet<>();
    private IEditModeHelper.ISelectCallback selectCallback;

    protected void onEnterEditMode() {}

    protected void onExitEditMode() {}

    public void reset(){
        selectCallback = null;
        selectedIds.clear();
    }

    public void setSelectCallback(IEditModeHelper.ISelectCallback callback){
        this.selectCallback = callback;
    }

    @Override
    public void saveState(Bundle bundle) {
        // Nothing is written for an empty selection, so a later restore finds no array and ends
        // with an empty set.
        if(selectedIds.size() > 0){
            long[] selectedItems = new long[selectedIds.size()];
            int index = 0;
            for(long id : selectedIds){
                selectedItems[index++] = id;
            }

            bundle.putLongArray(selectedItemsKey, selectedItems);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Adds go through updateSelection rather than setSelected, so no count-change notice fires
        // during restore; a duplicate id in the array simply collapses in the set.
        selectedIds.clear();
        long[] selectedItems = bundle.getLongArray(selectedItemsKey);
        if (selectedItems != null) {
            for (long id : selectedItems) {
                updateSelection(id, true);
            }
        }

        if(selectCallback != null){
            selectCallback.onSelectionRestored();
        }
    }

    public boolean isSelected(Long id){
        return selectedIds.contains(id);
    }

    public boolean hasSelection(){
        return getSelectedCount() > 0;
    }

    public int getSelectedCount(){
        return selectedIds.size();
    }

    /**
     * 更新选中item对应的Set对象
     */
    private void updateSelection(Long id, boolean checked) {
        if (checked) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
    }

    public void setSelected(Long id, boolean checked) {
        // The size is compared before and after, so selecting an already-selected id or clearing
        // an unselected one leaves the count unchanged and fires no callback.
        int oldCount = selectedIds.size();
        updateSelection(id, checked);
        int newCount = selectedIds.size();
        notifyCountChanged(oldCount, newCount);
    }

    protected Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Adopts the passed set itself rather than copying it, and null becomes a fresh empty set;
     * going from 2 ids to a 5-id set fires onSelectionCountChanged(5).
     */
    protected void setSelectedIds(Set<Long> selectedIds) {
        int oldCount = this.selectedIds.size();
        if(selectedIds != null){
            this.selectedIds = selectedIds;
        } else{
            this.selectedIds = new HashSet<>();
        }
        int newCount = this.selectedIds.size();
        notifyCountChanged(oldCount, newCount);
    }

    private void notifyCountChanged(int oldCount, int newCount) {
        if (selectCallback != null && oldCount != newCount) {
            selectCallback.onSelectionCountChanged(newCount);
        }
    }
}
