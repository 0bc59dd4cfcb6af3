package com.eldaren.email.ui.list.adapter;

/**
 * BaseEditModeHelper calls onSelectionCountChanged only when the count actually changes.
 */
public interface IEditModeHelper$ISelectCallback {
    void onSelectionRestored();

    void onSelectionCountChanged(int count);
}
