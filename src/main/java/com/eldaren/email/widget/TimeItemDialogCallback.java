/*
 * Applies the picker's confirmed time to the TimeItem; cancel and dismiss do nothing.
 */
package com.eldaren.email.widget;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.TimePickerDialogFragment;

class TimeItemDialogCallback extends DialogBase.DialogCallback{

    final TimeItemClickListener parent;

    TimeItemDialogCallback(TimeItemClickListener parent){
        this.parent = parent;
    }

    @Override
    public void onConfirm() {
        // The time read from the fragment is applied on every confirm, and setTime drops values of
        // the wrong shape. The listener is told, with false, only when the fragment reports a
        // change.
        parent.item.setTime(TimePickerDialogFragment.getCurrentTime());
        if (TimePickerDialogFragment.isDataChanged()) {
            parent.item.setTime(TimePickerDialogFragment.getCurrentTime());
            if(parent.item.changeListener != null){
                parent.item.changeListener.onSettingChanged(false);
            }
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDismiss() {

    }
}
