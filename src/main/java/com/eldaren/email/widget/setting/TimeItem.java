/*
 * Setting row that holds a time of day as an HH:MM string in time, shows it in the value view, and
 * lets the user change it through a time picker dialog. Tapping the row opens the picker, seeded
 * from time. A confirmed pick that changed the time is formatted, stored through setTime and
 * reported to the listener's onChanged. setTimeMillis and getTimeMillis convert between that
 * string and milliseconds, and parseHours and parseMinutes read its two fields.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.TimePickerDialog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;


public class TimeItem extends LinearLayout implements TimePicker.OnTimeChangedListener{
    private Context context;
    private TextView nameView;
    private TextView valueView;
    private TextView descriptionView;
    /**
     * Shown as 00:00 until a time is set.
     */
    private String time = "00:00";
    private NoOpSettingListener listener;

    public TimeItem(Context context) {
        this(context, null);
    }

    public TimeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) this.context.getSystemService(inflater);
        View root = li.inflate(R.layout.setting_item_list_dialog, this);

        // Layout previews skip the view lookups, the attributes and the click handler.
        if(!isInEditMode()) {
            nameView = (TextView) ViewUtils.findChildView(root, R.id.name);
            valueView = (TextView) ViewUtils.findChildView(root, R.id.list_value);
            descriptionView = (TextView) ViewUtils.findChildView(root, R.id.description);

            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
            try{
                // Index 0 is the name and index 4 the description resource, per the SettingItem
                // styleable; a missing description hides its view.
                nameView.setText(array.getString(0));

                int descriptionId = array.getResourceId(4, -1);
                if(descriptionId == -1){
                    descriptionView.setVisibility(GONE);
                }else {
                    descriptionView.setText(descriptionId);
                }

            } finally {
                array.recycle();
            }

            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a picker seeded from the stored time; the cast in the show call
                    // requires this view's context to be a FragmentActivity.
                    new TimePickerDialog()
                            .setHour(parseHours(time))
                            .setMinute(parseMinutes(time))
                            .setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
                        @Override
                        public void onButtonClick(BaseDialog dialog, int which) {
                            TimePickerDialog picker = (TimePickerDialog) dialog;
                            // Nothing is stored or reported when the picker says the time was not
                            // changed.
                            if (picker.isTimeChanged()) {
                                int hour = picker.getHour();
                                int min = picker.getMinute();
                                // Locale.US keeps the digits ASCII; for example, 9 and 5 become
                                // 09:05.
                                String time = String.format(Locale.US, "%02d:%02d", hour, min);
                                TimeItem.this.setTime(time);

                                if (TimeItem.this.listener != null) {
                                    TimeItem.this.listener.onChanged(TimeItem.this);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_negative_label, null)
                    .showInActivity((FragmentActivity)TimeItem.this.context);
                }
            });
        }
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        // Reports a change without reading the picker's hour and minute and without updating time.
        if(this.listener != null){
            this.listener.onChanged(this);
        }
    }

    public void setTime(Object newTimeValue) {
        // Values that are not strings, or strings not in H:M form, are ignored and leave time
        // unchanged.
        if(newTimeValue instanceof String){
            // Both one-digit and two-digit fields match, so 9:5 and 09:05 are both accepted.
            if(!((String)newTimeValue).matches("[0-2]*[0-9]:[0-5]*[0-9]"))return;

            time = (String)newTimeValue;
            valueView.setText(time);
        }
    }

    public void setTimeMillis(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Whole hours are removed before the minutes are converted, so 5,400,000 ms gives 1 hour
        // and 30 minutes, shown as 01:30.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        time = String.format(Locale.US, "%02d:%02d", hours, minutes);
        valueView.setText(time);
    }

    public void setOnSettingItemChangeListener(NoOpSettingListener listener) {
        this.listener = listener;
    }

    public String getTime(){
        return time;
    }

    public long getTimeMillis(){
        int hours = parseHours(time);
        int minutes = parseMinutes(time);
        // Example: 01:30 gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        return TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
    }

    public static int parseHours(String time){
        // Returns -1 for null or for text not in H:M form; 09:30 gives 9.
        if (time == null || !time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) return -1;

        String[] split = time.split(":");
        return Integer.valueOf(split[0]);
    }

    public static int parseMinutes(String time){
        // Uses the same check as parseHours; 09:30 gives 30.
        if (time == null || !time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) return -1;

        String[] split = time.split(":");
        return Integer.valueOf(split[1]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        nameView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        valueView.setEnabled(enabled);
    }
}
