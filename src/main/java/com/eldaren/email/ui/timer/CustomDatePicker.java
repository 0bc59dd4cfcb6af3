/*
 * Picks a date and time within one year of when the widget is created, using three scrolling
 * wheels. The monthPicker wheel holds a day offset from 0 to 364, dayPicker holds the hour from 0
 * to 23, and timePicker holds a five-minute slot from 0 to 11. Each wheel's change listener writes
 * its part into the shared currentDate and notifies the registered listeners. setCurrentDate does
 * the reverse, turning a timestamp back into wheel values without notifying anyone.
 */
package com.eldaren.email.ui.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.eldaren.himail.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 引用的NumberPicker将输入功能屏蔽, 同时改变自身为显示日期，小时，分钟的滚轮
 * 这个控件也起到日期选择器的作用，其选择范围为未来1年
 */
public class CustomDatePicker extends FrameLayout {
    private NumberPickerWithoutSoftInput dayPicker;
    private NumberPickerWithoutSoftInput timePicker;
    private NumberPickerWithoutSoftInput monthPicker; //日期选择器

    private Calendar currentDate;
    /**
     * Reused as scratch space by the day-offset formatter and listener and by setCurrentDate; each
     * resets it to baseTimeMillis before use, so the order of calls does not matter.
     */
    private Calendar baseCalendar;
    private long baseTimeMillis;
    private final String minuteLabel;
    private final String hourLabel;

    private List<DateChangeListener> listeners = new ArrayList<>();

    public CustomDatePicker(Context context, AttributeSet attrs){
        super(context, attrs);
        minuteLabel = context.getResources().getString(R.string.minute);
        hourLabel = context.getResources().getString(R.string.hour);

        baseTimeMillis = System.currentTimeMillis();
        baseCalendar = Calendar.getInstance();
        baseCalendar.setTimeInMillis(baseTimeMillis);

        currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(baseTimeMillis);
        currentDate.set(Calendar.SECOND, 0);
        // The starting choice is one hour from now, rounded down to a five-minute slot; at 14:37
        // the picker starts at 15:35.
        currentDate.add(Calendar.HOUR_OF_DAY, 1);
        currentDate.set(Calendar.MINUTE, getMinuteSlot(currentDate) * 5);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.custom_date_picker, this, true);
        monthPicker = (NumberPickerWithoutSoftInput) layout.findViewById(R.id.custom_date_picker_month);
        dayPicker = (NumberPickerWithoutSoftInput) layout.findViewById(R.id.custom_date_picker_day);
        timePicker = (NumberPickerWithoutSoftInput) layout.findViewById(R.id.custom_date_picker_time);

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(364);
        monthPicker.setWrapSelectorWheel(false);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(23);

        timePicker.setMinValue(0);
        timePicker.setMaxValue(11);

        monthPicker.setValue(1);
        // The day offset starts at 1 when adding the hour crossed midnight.
        monthPicker.setValue(currentDate.get(Calendar.DAY_OF_YEAR) == baseCalendar.get(Calendar.DAY_OF_YEAR) ? 0 : 1);
        dayPicker.setValue(currentDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setValue(getMinuteSlot(currentDate));

        timePicker.setFormatter(new NumberPickerWithoutSoftInput.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value * 5) + NumberPickerWithoutSoftInput.SEPARATOR + minuteLabel;
            }
        });

        dayPicker.setFormatter(new NumberPickerWithoutSoftInput.Formatter() {
            @Override
            public String format(int value) {
                return String.valueOf(value) + NumberPickerWithoutSoftInput.SEPARATOR + hourLabel;
            }
        });

        monthPicker.setFormatter(new NumberPickerWithoutSoftInput.Formatter() {
            @Override
            public String format(int value) {
                // Each label is base time plus the offset in days, so month, day and year roll
                // over correctly across month and year ends.
                baseCalendar.setTimeInMillis(baseTimeMillis);
                baseCalendar.add(Calendar.DAY_OF_YEAR, value);

                int year = baseCalendar.get(Calendar.YEAR);
                int month = baseCalendar.get(Calendar.MONTH) + 1;
                int dom = baseCalendar.get(Calendar.DAY_OF_MONTH);
                return getResources().getString(R.string.month, month)
                        + getResources().getString(R.string.day_of_month, dom) + NumberPickerWithoutSoftInput.SEPARATOR + year;
            }
        });



        timePicker.setOnValueChangedListener(new NumberPickerWithoutSoftInput.OnValueChangedListener() {
            @Override
            public void onValueChange(NumberPickerWithoutSoftInput picker, int oldVal, int newVal) {
                // When the minute wheel wraps past its end, the hour wheel moves one step in the
                // same direction, so 23:55 scrolled forward reaches the next hour's 00.
                if(oldVal == 0 && newVal == 11){
                    dayPicker.setValue(dayPicker.getValue()  - 1);
                }

                if(oldVal == 11 && newVal == 0){
                    dayPicker.setValue(dayPicker.getValue() + 1);
                }

                currentDate.set(Calendar.MINUTE, newVal * 5);
                notifyListeners();
            }
        });

        dayPicker.setOnValueChangedListener(new NumberPickerWithoutSoftInput.OnValueChangedListener() {
            @Override
            public void onValueChange(NumberPickerWithoutSoftInput picker, int oldVal, int newVal) {
                currentDate.set(Calendar.HOUR_OF_DAY, newVal);
                notifyListeners();
            }
        });

        monthPicker.setOnValueChangedListener(new NumberPickerWithoutSoftInput.OnValueChangedListener() {
            @Override
            public void onValueChange(NumberPickerWithoutSoftInput picker, int oldVal, int newVal) {
                baseCalendar.setTimeInMillis(baseTimeMillis);
                baseCalendar.add(Calendar.DAY_OF_YEAR, newVal);
                // Only the calendar day changes here; the hour and minute already in currentDate
                // are kept.
                currentDate.set(Calendar.DAY_OF_YEAR, baseCalendar.get(Calendar.DAY_OF_YEAR));
                currentDate.set(Calendar.YEAR, baseCalendar.get(Calendar.YEAR));
                notifyListeners();
            }
        });
    }

    public CustomDatePicker(Context context) {
        this(context, null);
    }

    private void notifyListeners(){
        for(DateChangeListener listener : listeners){
            listener.onDateChanged(currentDate);
        }
    }

    public void addListener(DateChangeListener listener){
        listeners.add(listener);
    }

    public Calendar getCurrentDate(){
        // Returns the live Calendar that the wheels keep changing, not a copy.
        return currentDate;
    }

    public static int getMinuteSlot(Calendar calendar){
        return calendar.get(Calendar.MINUTE) / 5;
    }
    public static int getTimeSlot(Calendar calendar){
        // Gives a five-minute slot index for the whole day, from 0 to 287; 15:35 gives 15 * 12 + 7
        // = 187.
        return calendar.get(Calendar.HOUR_OF_DAY) * 12 + getMinuteSlot(calendar);
    }

    public void setCurrentDate(long timeStamp){
        currentDate.setTimeInMillis(timeStamp);
        baseCalendar.setTimeInMillis(baseTimeMillis);
        // The day offset is counted from the date the widget was created, not from today.
        monthPicker.setValue(getDaysBetween(baseCalendar, currentDate));
        dayPicker.setValue(currentDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setValue(getMinuteSlot(currentDate));
    }

    /**
     * Both dates are reduced to midnight of their calendar day before subtracting, and the result
     * is rounded, so a 23- or 25-hour day still counts as one. The absolute value makes the order
     * of the arguments irrelevant; December 30 to January 2 of the next year gives 3.
     */
    private static int getDaysBetween(Calendar startDate, Calendar endDate) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
        start.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR));

        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(Calendar.YEAR, endDate.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, endDate.get(Calendar.DAY_OF_YEAR));

        long diff = end.getTimeInMillis() - start.getTimeInMillis();

        long daysBetween = Math.round(Math.abs(diff) / (double) TimeUnit.DAYS.toMillis(1));

        return (int) daysBetween;
    }

    public static interface DateChangeListener{
        public void onDateChanged(Calendar date);
    }
}
