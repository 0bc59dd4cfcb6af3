/*
 * On click, opens a TimePickerDialogFragment built with the item's context, the preset time from
 * attributes and the item's current time. A new TimeItemDialogCallback is created for each click.
 */
package com.eldaren.email.widget;

import android.view.View;

import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.ui.dialog.TimePickerDialogFragment;

final class TimeItemClickListener implements View.OnClickListener {
    final TimeItem item;
    final String time;

    TimeItemClickListener(TimeItem item, String time) {
        this.item = item;
        this.time = time;
    }

    @Override
    public void onClick(View v) {
        TimeItemDialogCallback callback = new TimeItemDialogCallback(this);
        DialogBase fragment = TimePickerDialogFragment.newInstance(item.context, null,
                callback, time, item.getTime(),true, true);
        fragment.showDialog();
    }
}
