/*
 * Shows a 24-hour time picker seeded with the hour and minute set before showing, both 0 if unset.
 * The change listener copies every new time back into the same fields and sets timeChanged. After
 * closing, getHour and getMinute give the chosen time, and isTimeChanged tells whether the user
 * moved the picker at all.
 */
package com.eldaren.email.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import cn.eldaren.himail.R;
import com.eldaren.email.attachment.ViewUtils;

public class TimePickerDialog extends BaseDialog {

    private int hour;
    private int minute;
    private boolean timeChanged;

    public TimePickerDialog setHour(int hour) {
        this.hour = hour;
        return this;
    }

    public TimePickerDialog setMinute(int minute) {
        this.minute = minute;
        return this;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public boolean isTimeChanged() {
        return timeChanged;
    }

    @Override
    protected int getTopMargin() {
        return 0;
    }

    @Override
    protected View createCustomView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_timerpicker, container, false);
        TimePicker picker = ViewUtils.findChildView(view, R.id.time_picker);
        picker.setIs24HourView(true);
        // The picker is seeded before the listener is attached, so the initial values do not set
        // timeChanged.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                TimePickerDialog.this.hour = hourOfDay;
                TimePickerDialog.this.minute = minute;
                TimePickerDialog.this.timeChanged = true;
            }
        });

        return view;
    }
}
