/*
 * Shows a setting row with a title and a check box whose starting state comes from the SettingItem
 * styleable. The row intercepts every touch, so taps reach only the row's click handler, which
 * flips the state through setChecked. setChecked lets the listener veto the change via
 * onValueChange, and the check box's own callback then reports the applied change through
 * onChanged.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;


import cn.eldaren.himail.R;

public class CheckItem extends LinearLayout {
    private TextView titleView;
    private CheckBox checkBox;
    private View focusView;

    private SettingItemListener<CheckItem, Boolean> changeListener;

    public CheckItem(Context context) {
        this(context, null);
    }

    public CheckItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.setting_item_checkbox, this, true);

        titleView = (TextView) findViewById(R.id.title);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        focusView = findViewById(R.id.focus_view);

        // Index 0 gives the title and index 9 the starting state; the change listener is attached
        // afterwards, so this does not fire onChanged.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
        try {
            titleView.setText(array.getString(0));
            checkBox.setChecked(array.getBoolean(9, false));
        } finally {
            array.recycle();
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (changeListener != null) {
                    changeListener.onChanged(CheckItem.this);
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                focusView.requestFocus();
                setChecked(!checkBox.isChecked());
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true routes all touches to this row instead of the check box, making the click
        // listener the only touch path that toggles it.
        super.onInterceptTouchEvent(event);
        return true;
    }

    public void setOnSettingItemChangedListener(SettingItemListener<CheckItem, Boolean> listener) {
        changeListener = listener;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        // An unchanged state returns early, so onValueChange is never asked about a no-op.
        if (checkBox.isChecked() == checked) {
            return;
        }

        // With no listener the change is applied directly; otherwise false from onValueChange
        // leaves the box as it was, and onChanged fires only once the box has really changed.
        if (changeListener == null || changeListener.onValueChange(this, checked)) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * Allows every change and ignores onChanged, so subclasses override only the callback they
     * need.
     */
    public static abstract class ItemChangeAdapter implements SettingItemListener<CheckItem, Boolean> {
        @Override
        public boolean onValueChange(CheckItem view, Boolean data) {
            return true;
        }

        @Override
        public void onChanged(CheckItem view) {
        }
    }
}
