package com.eldaren.email.ui.timer;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * NumberPicker whose value cannot be typed: its text field never takes focus, so no soft keyboard
 * opens. Values are labelled through this class's own Formatter and changes reported through its
 * own listener, which receives this picker.
 */
public class NumberPickerWithoutSoftInput extends NumberPicker {
    /**
     * Put between a value and its unit in labels.
     */
    public static final String SEPARATOR = " ";

    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangedListener {
        void onValueChange(NumberPickerWithoutSoftInput picker, int oldVal, int newVal);
    }

    public NumberPickerWithoutSoftInput(Context context) {
        super(context);
        init();
    }

    public NumberPickerWithoutSoftInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberPickerWithoutSoftInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Nothing is typed, so the text field that shows the selected row drops the picker's
        // digits-only input filter, which cut a formatted label ("35 Minute") to its digits or to
        // nothing.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                ((EditText) getChildAt(i)).setFilters(new InputFilter[0]);
            }
        }
    }

    public void setFormatter(final Formatter formatter) {
        super.setFormatter(formatter == null ? null : new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatter.format(value);
            }
        });
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        super.setOnValueChangedListener(listener == null ? null : new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPickerWithoutSoftInput.this, oldVal, newVal);
            }
        });
    }
}
