/*
 * Click handler that opens a multi-selection dialog for the list item, with a callback that writes
 * the result back. The dialog is created from the item's resource ids. Then each of entries,
 * values, indent levels and current selection is passed through the dialog class's static setters,
 * but only when the item holds it, and showDialog comes last.
 */
package com.eldaren.email.widget;

import android.view.View;

import com.eldaren.email.ui.dialog.MultiSelectionListDialog;

class MultiSelectionListItem$2 implements View.OnClickListener {

    MultiSelectionListItem listItem;
    String title;

    @Override
    public void onClick(View v) {
        MultiSelectionListItem$2$1 cb = new MultiSelectionListItem$2$1(this);

        MultiSelectionListDialog dialog = MultiSelectionListDialog.newInstance(listItem.context,
                null,
                cb,
                title,
                listItem.entriesResId,
                listItem.entryValuesResId);

        if (null != listItem.entries) {
            MultiSelectionListDialog.setEntries(listItem.entries);
        }

        if (null != listItem.entryValues) {
            MultiSelectionListDialog.setValues(listItem.entryValues);
        }

        if (null != listItem.entryLevels) {
            MultiSelectionListDialog.setIndentLevels(listItem.entryLevels);
        }

        if (null != listItem.value) {
            MultiSelectionListDialog.setSelectedValues(listItem.value);
        }

        dialog.showDialog();
    }
}
