/*
 * Tracks a set of selected entity ids. The listener is told the new count whenever a change alters
 * the set's size. The ids are saved to and restored from a Bundle as a long array. Subclasses can
 * read the live set or swap in another one.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Bundle;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class SelectionManager implements SelectionState{
    private final String selectedItemsKey = "EXTRA_SELECTED_ITEMS";
    private SelectionState.SelectionListener listener;
    private Set<Long> selectedIds = new HashSet<Long>();

    public void reset() {
        listener = null;
        selectedIds.clear();
    }

    public void setListener(SelectionState.SelectionListener listener) {
        this.listener = listener;
    }


    /**
     * Writes only when something is selected. With an empty selection nothing is saved, and
     * restoreState then finds no array and ends with an empty selection.
     */
    @Override
    public void saveState(Bundle outState) {
        if (selectedIds.size() > 0) {
            long[] selectedIdsArray = new long[selectedIds.size()];
            Iterator<Long> iterator = selectedIds.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                selectedIdsArray[i++] = iterator.next();
            }

            outState.putLongArray(selectedItemsKey, selectedIdsArray);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        selectedIds.clear();

        long[] selectedIdsArray = savedInstanceState.getLongArray(selectedItemsKey);
        if (selectedIdsArray != null) {
            for (long id : selectedIdsArray) {
                updateSelection(id, true);
            }
        }

        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public boolean isSelected(Long entityId) {
        return selectedIds.contains(entityId);
    }

    public boolean hasSelection() {
        return getSelectionCount() > 0;
    }

    public int getSelectionCount() {
        return selectedIds.size();
    }

    private void updateSelection(Long entityId, boolean selected) {
        if (selected) {
            selectedIds.add(entityId);
        } else {
            selectedIds.remove(entityId);
        }
    }

    /**
     * Notifies only when the size changes, so selecting an id that is already selected, or
     * deselecting one that is not, stays silent.
     */
    public void setSelected(Long entityId, boolean selected) {
        int count = selectedIds.size();
        updateSelection(entityId, selected);
        notifySelectionChanged(count, selectedIds.size());
    }

    /**
     * Sends one notification for the net change. Example: 3 ids are selected and ids 3, 4 and 5
     * are added, one of them already present; the size becomes 5 and the listener receives 5.
     */
    public void setSelectedAll(Collection<Long> entities, boolean selected) {
        int count = selectedIds.size();
        for (Long entityId: entities) {
            updateSelection(entityId, selected);
        }

        notifySelectionChanged(count, selectedIds.size());
    }

    /**
     * Returns the live set, not a copy, so changes made through it bypass notification.
     */
    protected Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Adopts the given set itself, or an empty one for null. Because only sizes are compared,
     * swapping in a different set of the same size sends no notification.
     */
    protected void setSelectedIds(Set<Long> ids) {
        int count = selectedIds.size();
        if (ids != null) {
            selectedIds = ids;
        } else {
            selectedIds = new HashSet<Long>();
        }

        notifySelectionChanged(count, selectedIds.size());
    }

    /**
     * Skipped when no listener is set or the size is unchanged.
     */
    private void notifySelectionChanged(int oldCount, int newSize) {
        if (listener == null || oldCount == newSize) {
            return;
        }

        listener.onCheckValueChanged(newSize);
    }



    protected void onSelectionStarted(){};
    protected void onSelectionEnded(){};
}
