/*
 * Shows a dialog with a time picker whose value lives in a static "hour:minute" string that every
 * instance shares. newInstance stores the caller's starting time there. setupView then fills in or
 * hides the title, listens to the picker, and moves the picker to the hour and minute that
 * TimeItem reads from the string. Each later change from the picker is written back as "HH:MM" and
 * flags the dialog's data as changed, and callers read the result through getCurrentTime.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.widget.TimeItem;
import com.eldaren.email.widget.TimePicker;

import java.util.Locale;
import cn.eldaren.himail.R;

public class TimePickerDialogFragment extends DialogBase implements TimePicker.OnTimeChangedListener {
    
    /**
     * Static, so every instance sees the same value and each newInstance call replaces it.
     */
    private static String currentTime; //hour:minute
    
    public static TimePickerDialogFragment newInstance(final Context context, final Fragment targetFragment,
            final DialogCallback callback, final String title, final String markMode,
            final boolean cancelable, final boolean outsideCancelable) {
        final TimePickerDialogFragment fragment = (TimePickerDialogFragment) setup(context, new TimePickerDialogFragment(),
                targetFragment, callback, title, R.layout.time_picker_dialog_fragment_layout_076, cancelable, outsideCancelable);
        currentTime = markMode;
        return fragment;
    }
    
    @Override
    protected void setupView(Context context, View customView) {       
        super.setupView(this.dialogContext, customView);
        
        final TextView messageView = UiUtilities.findView(customView, R.id.edit_action_dialog_fragment_title_view);
        if (messageView != null) {
            if (titleText != null) {
                messageView.setText(titleText);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
        
        final TimePicker picker = UiUtilities.findView(customView, R.id.time_picker_dialog_fragment_picker);
        picker.setEnabled(true);
        final int hour = TimeItem.getHour(currentTime);
        final int minute = TimeItem.getMinute(currentTime);
        picker.setOnTimeChangedListener(this);
        // If TimeItem gives a negative hour or minute, the picker keeps its own default time.
        if (hour >= 0 && minute >= 0) {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
    }
    
    /**
     * Returns either the value passed to newInstance or the latest time the picker reported.
     */
    public static String getCurrentTime(){
        return currentTime;
    }

    @Override
    public void onTimeChanged(int hourOfDay, int minute, int type) {
        // Locale.US keeps the digits ASCII, and %02d pads them, so hour 9 and minute 5 become
        // "09:05".
        final String tempTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
        // The data is flagged as changed only on a real difference; with "09:05" stored, a report
        // of 9 and 5 changes nothing.
        if (!currentTime.equalsIgnoreCase(tempTime)) {
            setDataChanged(true);
            currentTime = tempTime;
        }
    }
}
