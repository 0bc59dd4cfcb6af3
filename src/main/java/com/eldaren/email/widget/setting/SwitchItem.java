/*
 * Setting row with a name, an on/off switch, an error hint icon and a focus target, keeping the
 * boolean state in value. A tap on the row calls setValue with the opposite state. setValue asks
 * the listener's onValueChange and, on approval, checks the switch. The switch's change callback
 * then records the new state and calls onChanged. The row intercepts touches unless the error hint
 * is visible, and the state survives recreation through SwitchSavedState.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.widget.Switch;


public class SwitchItem extends LinearLayout{
    private TextView nameView;
    private Switch switchView;
    private ImageView errorHintView;
    private View focusView;
    private boolean value;

    private SettingItemListener<SwitchItem, Boolean> changeListener;

    public SwitchItem(Context context) {
        this(context, null);
    }

    public SwitchItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchItem(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this view itself, so the click listener below is
        // set on the whole row.
        View root = inflater.inflate(R.layout.setting_item_switch, this, true);

        nameView = (TextView) root.findViewById(R.id.name);
        switchView = (Switch) root.findViewById(R.id.switch_status);
        focusView = root.findViewById(R.id.focus_view);
        errorHintView = (ImageView) root.findViewById(R.id.error_hint);

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
        try {
            String name = array.getString(0);
            nameView.setText(name);

            // Index 0 is the name and index 9 the initial state, per the SettingItem styleable;
            // when the state is absent, the switch starts off.
            value = array.getBoolean(9, false);
        } finally {
            array.recycle();
        }

        // Set before the change listener is attached, so the initial state does not fire
        // onChanged.
        switchView.setChecked(value);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Focus moves to the item's focus view before the new state is stored and
                // reported.
                focusView.requestFocus();
                
                value = checked;
                if (changeListener != null) {
                    changeListener.onChanged(SwitchItem.this);
                }
            }
        });

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setValue(!value);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The error hint is not part of this; it keeps its own enabled state.
        nameView.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }

    // Children only receive touches while the error hint is visible
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return errorHintView.getVisibility() == View.GONE;
    }

    public boolean getValue(){
        return value;
    }

    public void setValue(boolean newValue) {
        // Unchanged values are ignored. A listener returning false vetoes the change, and with no
        // listener every change is accepted. Example: value is false and setValue(true) is called;
        // the listener approves, so the switch is checked and its callback then calls onChanged.
        if(value != newValue && (changeListener == null || changeListener.onValueChange(this, newValue))) {
            value = newValue;
            switchView.setChecked(value);
        }
    }

    public void setItemName(String name){
        nameView.setText(name);
    }

    public void setOnSettingItemChangeListener(SettingItemListener<SwitchItem, Boolean> listener) {
        changeListener = listener;
    }

    public void setErrorState(boolean showed){
        // Showing the hint also lets touches reach the children, because onInterceptTouchEvent
        // checks its visibility.
        errorHintView.setVisibility(showed ? VISIBLE : GONE);
    }

    public void setOnClickErrorHintListener(final OnClickListener listener){
        // A null listener is ignored and leaves any earlier listener in place.
        if(listener != null) {
            errorHintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Focus moves to the focus view before the caller's listener runs.
                    focusView.requestFocus();
                    listener.onClick(v);
                }
            });
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SwitchSavedState switchSavedState = new SwitchSavedState(superState);

        switchSavedState.value = this.getValue();
        return switchSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SwitchSavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SwitchSavedState saveState = (SwitchSavedState) state;
        super.onRestoreInstanceState(saveState.getSuperState());
        // Goes through setValue, so restoring is also subject to the listener's veto and does
        // nothing when the value already matches.
        setValue(saveState.value);
    }

    /**
     * Both callbacks have defaults, so subclasses override only the one they need.
     */
    public static abstract class NoOpSwitchListener implements SettingItemListener<SwitchItem, Boolean> {
        @Override
        public boolean onValueChange(SwitchItem item, Boolean newValue) {
            return true;
        }

        @Override
        public void onChanged(SwitchItem item) {
        }
    }

    /**
     * Saves the state as an int, 1 for true and 0 for false, after the superclass state; on
     * reading, any int other than 1 becomes false.
     */
    static class SwitchSavedState extends View.BaseSavedState {
        boolean value;

        public SwitchSavedState(Parcel in) {
            super(in);

            value = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(value ? 1 : 0);
        }

        public SwitchSavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SwitchSavedState> CREATOR = new Parcelable.Creator<SwitchSavedState>() {
            public SwitchSavedState createFromParcel(Parcel in) {
                return new SwitchSavedState(in);
            }

            public SwitchSavedState[] newArray(int size) {
                return new SwitchSavedState[size];
            }
        };
    }
}
