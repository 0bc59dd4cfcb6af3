/*
 * Selection contract for list adapters: a state key, Bundle save and restore, an all-selected
 * check and change callbacks.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Bundle;

public interface SelectionState {
    String getStateKey();

    void saveState(Bundle outState);

    void restoreState(Bundle inState);

    boolean isAllSelected();

    interface SelectionListener {
        void onSelectionChanged();

        void onCheckValueChanged(int newValue);
    }
}
