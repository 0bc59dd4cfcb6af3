/*
 * Lets the user pick a date and then a time on two pages of a pager, and returns the combination
 * as epoch milliseconds. It replaces the base view and reuses only the button binding. On the date
 * page the positive button reads Next; on the time page it carries the caller's OK text and the
 * negative button reads Back. A final positive click, or a negative click on the date page, goes
 * through the base handlers, which call the listener and dismiss.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;

import java.util.Calendar;

public class DateTimePickerDialog extends BaseDialog {
    /**
     * Any negative value means no time was given, and the adapter then replaces it with the
     * current time. After view creation it holds the time the pickers started from.
     */
    private long pickTime = -1;
    private ViewPager pager;
    private PickerPagerAdapter pickerAdapter;

    public DateTimePickerDialog() {
    }

    /**
     * One listener serves positive, negative and cancel, told apart by which. It reads
     * getSelectedTime when it receives BUTTON_POSITIVE.
     */
    public static DateTimePickerDialog create(long pickTime, CharSequence okText, CharSequence text, DialogClickListener listener) {
        final DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.pickTime = pickTime;
        dialog.setPositiveButton(okText, listener).setPositiveHighlighted(true).setNegativeButton(text, listener).setCancelListener(listener);
        return dialog;
    }

    /**
     * Valid only after onCreateView, because the adapter is created there.
     */
    public long getSelectedTime() {
        return pickerAdapter.getPickedTime();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_datetimepicker, container, false);
        pager = (ViewPager) ViewUtils.findChildView(view, R.id.view_pager);
        pickerAdapter = new PickerPagerAdapter();
        pager.setAdapter(pickerAdapter);
        // bindButtons must run before showDatePage. It resolves the caller's labels into
        // positiveText and negativeText, which the page switches restore.
        bindButtons(view);
        showDatePage();
        return view;
    }

    private void showDatePage() {
        pager.setCurrentItem(0);
        positiveButton.setText(R.string.dialog_datetime_picker_next);
        negativeButton.setText(negativeText);
    }

    private void showTimePage() {
        pager.setCurrentItem(1);
        positiveButton.setText(positiveText);
        negativeButton.setText(R.string.dialog_datetime_picker_back);
    }

    @Override protected void onPositiveClick() {
        if (pager.getCurrentItem() == 0) {
            showTimePage();
        } else {
            super.onPositiveClick();
        }
    }

    @Override protected void onNegativeClick() {
        // Back on the time page returns to the date page without calling the listener.
        if (pager.getCurrentItem() == 1) {
            showDatePage();
        } else {
            super.onNegativeClick();
        }
    }

    /**
     * Uses a full-screen window with system bar flags instead of the base bottom placement, and
     * does not call super.
     */
    @Override protected void layoutWindow(Window window) {
        applyWindowFlags(window);
    }

    private class PickerPagerAdapter extends PagerAdapter {
        private DatePicker datePicker;
        private TimePicker timePicker;

        /**
         * Both pickers are built once here and reused each time the pager instantiates a page.
         * Calendar.MONTH is zero-based, which is what DatePicker.init takes.
         */
        PickerPagerAdapter() {
            final Calendar calendar = Calendar.getInstance();
            if (pickTime < 0) {
                pickTime = System.currentTimeMillis();
            }
            calendar.setTimeInMillis(pickTime);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            datePicker = new DatePicker(DateTimePickerDialog.this.getContext());
            datePicker.setSpinnersShown(false);
            datePicker.setCalendarViewShown(true);
            datePicker.init(year, month, day, null);

            timePicker = new TimePicker(DateTimePickerDialog.this.getContext());
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        /**
         * Rebuilds the time in the default time zone with seconds and milliseconds set to zero. A
         * start of 10:15:42.500 comes back as 10:15:00.000 even if the user changes nothing.
         */
        long getPickedTime() {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(datePicker.getYear(),
                    datePicker.getMonth(),
                    datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute(),
                    0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            final View view;
            if (position == 0) {
                view = datePicker;
            } else {
                view = timePicker;
            }

            view.setBackgroundResource(R.drawable.dialog_background_top);
            // Making the pickers clickable keeps their touches from falling through to parent
            // views.
            view.setClickable(true);

            final FrameLayout layout = new FrameLayout(DateTimePickerDialog.this.getContext());
            layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            container.addView(layout);
            return layout;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public int getCount() {
            return 2;
        }

        /**
         * The page object is the wrapper frame returned by instantiateItem, so an identity
         * comparison is enough.
         */
        @Override public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Declines touches in both hooks, so swiping cannot change pages. Only setCurrentItem moves
     * between them.
     */
    public static class PickerViewPager extends ViewPager {
        public PickerViewPager(Context context) {
            this(context, null);
        }

        public PickerViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }
}
