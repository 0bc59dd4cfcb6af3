/*
 * Contract for edit-mode selection state: Bundle save and restore, an all-selected test, a label,
 * and a callback for selection events.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Bundle;

public interface IEditModeHelper {
    void saveState(Bundle outState);
    void restoreState(Bundle savedState);
    boolean isAllSelected();
    String getSelectionLabel();

    public interface ISelectCallback {
        void onSelectionRestored();

        void onSelectionCountChanged(int count);
    }
}
