/*
 * A compound widget for picking a time of day, holding an hour field and a minute field, each with
 * plus and minus buttons, and keeping the chosen time in one Calendar. Buttons step the Calendar
 * and then rewrite both fields from it. Typed text is limited by a range filter, then parsed back
 * into the Calendar by a text watcher. Each change to the Calendar made through the watchers or
 * the setters is reported to an optional OnTimeChangedListener as hour and minute.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.eldaren.himail.R;

import java.util.Calendar;

public class TimePicker extends LinearLayout {
    /**
     * The selected time, which the buttons, watchers and setters all read and write. It is created
     * in initViews and can be replaced by setCalender.
     */
    private Calendar calendar;
    private View contentView;
    private ImageButton hourMinusButton;
    private EditText hourDisplay;
    private ImageButton hourPlusButton;
    private ImageButton minMinusButton;
    private EditText minDisplay;
    private ImageButton minPlusButton;

    /**
     * Calendar.add carries over into the next field: at hour 23, plus gives 0. The focus request
     * moves the cursor to the field being stepped.
     */
    View.OnClickListener hourPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            hourDisplay.requestFocus();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            refreshDisplays();
        }
    };

    View.OnClickListener hourMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            hourDisplay.requestFocus();
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            refreshDisplays();
        }
    };

    /**
     * Minute steps carry into the hour: at 10:59, plus gives 11:00, so both fields are rewritten.
     */
    View.OnClickListener minPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            minDisplay.requestFocus();
            calendar.add(Calendar.MINUTE, 1);
            refreshDisplays();
        }
    };

    View.OnClickListener minMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            minDisplay.requestFocus();
            calendar.add(Calendar.MINUTE, -1);
            refreshDisplays();
        }
    };

    /**
     * Stays null until setOnTimeChangedListener is called; notifyTimeChanged checks for null
     * before calling it.
     */
    OnTimeChangedListener timeChangedListener = null;

    TextWatcher hourWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Empty text is skipped, so clearing the field to retype leaves the Calendar
            // unchanged. The range filter keeps any other text a number from 0 to 23.
            if (arg0.toString().length() > 0) {
                calendar.set(Calendar.HOUR_OF_DAY,
                        Integer.parseInt(arg0.toString()));
                notifyTimeChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }
    };

    TextWatcher minWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            // Same as the hour watcher, with the filter limiting the text to 0 to 59.
            if (arg0.toString().length() > 0) {
                calendar.set(Calendar.MINUTE,
                        Integer.parseInt((arg0.toString())));
                notifyTimeChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }
    };

    /**
     * The AttributeSet constructor lets the widget be declared in an XML layout.
     */
    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    /**
     * The watchers are attached before showCurrentTime, so its setText calls run them and write
     * the same values back into the Calendar. The filters are applied last.
     */
    private void initViews() {
        hourPlusButton = (ImageButton) contentView
                .findViewById(R.id.hour_plus);
        hourPlusButton.setOnClickListener(hourPlusListener);
        hourDisplay = (EditText) contentView.findViewById(R.id.hour_display);
        hourDisplay.addTextChangedListener(hourWatcher);
        hourMinusButton = (ImageButton) contentView
                .findViewById(R.id.hour_minus);
        hourMinusButton.setOnClickListener(hourMinusListener);
        minPlusButton = (ImageButton) contentView
                .findViewById(R.id.min_plus);
        minPlusButton.setOnClickListener(minPlusListener);
        minDisplay = (EditText) contentView.findViewById(R.id.min_display);
        minDisplay.addTextChangedListener(minWatcher);
        minMinusButton = (ImageButton) contentView
                .findViewById(R.id.min_minus);
        minMinusButton.setOnClickListener(minMinusListener);

        calendar = Calendar.getInstance();
        showCurrentTime();

        applyInputFilters();
    }

    /**
     * Inflating with this as the root attaches the layout's children to this widget, so initViews
     * can find them and must run afterwards.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.timepicker, this);
        initViews();
    }

    private void showCurrentTime() {
        hourDisplay.setText(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        minDisplay.setText(String.valueOf(calendar.get(Calendar.MINUTE)));
    }

    class RangeInputFilter implements InputFilter {

        private int minValue;
        private int maxValue;

        public RangeInputFilter(int min, int max) {
            minValue = min;
            maxValue = max;
        }

        /**
         * The bounds can be given in either order: (23, 0) accepts the same values as (0, 23).
         */
        private boolean isInRange(int a, int b, int value) {
            if (b > a) {
                return (value >= a && value <= b) ? true : false;
            } else {
                return (value >= b && value <= a) ? true : false;
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the current text with the edited range replaced by the new
                // characters. With "2" in the hour field, typing "3" at the end gives 23 and is
                // kept, while typing "5" gives 25 and is dropped.
                String result = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                if (result.length() == 0)
                    return null;
                int input = Integer.parseInt(result);
                if (isInRange(minValue, maxValue, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Returning "" discards the edit; returning null above keeps it as typed. A non-empty
            // result that does not parse as an int is discarded too.
            return "";
        }

    }

    /**
     * Each field gets a new array holding only its range filter, replacing any filters it had
     * before.
     */
    private void applyInputFilters() {
        hourDisplay.setFilters(new InputFilter[] { new RangeInputFilter(0, 23) });
        minDisplay.setFilters(new InputFilter[] { new RangeInputFilter(0, 59) });
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int hour, int min, int sec);
    }

    /**
     * Seconds are reported as -1, because the widget has no seconds field.
     */
    private synchronized void notifyTimeChanged() {
        if (null != timeChangedListener)
            timeChangedListener.onTimeChanged(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), -1);
    }

    /**
     * setText runs the watchers, which parse each field back into the Calendar and notify the
     * listener.
     */
    private void refreshDisplays() {
        hourDisplay.setText(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        minDisplay.setText(String.valueOf(calendar.get(Calendar.MINUTE)));
    }

    /**
     * The given object itself is stored, so later steps and typing change the caller's Calendar.
     */
    public void setCalender(Calendar calendar) {
        this.calendar = calendar;
        applyInputFilters();
        refreshDisplays();
    }

    /**
     * The listener is notified here, and again through the hour watcher when refreshDisplays
     * rewrites the fields.
     */
    public void setCurrentHour(int h) {
        calendar.set(Calendar.HOUR_OF_DAY, h);
        notifyTimeChanged();
        refreshDisplays();
    }

    /**
     * Same flow as setCurrentHour, with the minute watcher giving the second notification.
     */
    public void setCurrentMinute(int m) {
        calendar.set(Calendar.MINUTE, m);
        notifyTimeChanged();
        refreshDisplays();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        timeChangedListener = listener;
    }
}
