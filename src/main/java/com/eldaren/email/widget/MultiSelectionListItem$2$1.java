/*
 * Dialog callback that copies the confirmed selection back into the list item and refreshes its
 * summary. It then notifies the item's listener only if the selection changed and a listener is
 * set. Negative and cancel do nothing, so the item's value stays as it was.
 */
package com.eldaren.email.widget;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.dialog.MultiSelectionListDialog;
import com.eldaren.email.ui.dialog.SelectionListDialog;

class MultiSelectionListItem$2$1 extends DialogBase.DialogCallback {

    final MultiSelectionListItem$2 clickListener;

    MultiSelectionListItem$2$1(final MultiSelectionListItem$2 clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onPositive() {
        clickListener.listItem.value = MultiSelectionListDialog.getSelectedValues();

        clickListener.listItem.updateSummary();

        if (SelectionListDialog.isSelectionChanged() && clickListener.listItem.changeListener != null) {
            clickListener.listItem.changeListener.onSettingChanged(false);
        }
    }

    @Override
    public void onNegative() {
    }

    @Override
    public void onCancelled() {
    }
}
