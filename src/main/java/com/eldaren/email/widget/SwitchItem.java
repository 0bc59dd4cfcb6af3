/*
 * Setting row with a name and an on/off switch. The checked field mirrors the switch: setValue and
 * setValueWithListener write both it and the switch, and SwitchItemCheckedListener writes it back
 * on each toggle before notifying changeListener. A listener passed to setValueWithListener is
 * kept as a one-shot marker, which the checked listener compares against and then clears. The
 * state is saved and restored through SwitchItemSavedState.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

public class SwitchItem extends LinearLayout{
    private TextView nameView;
    private Switch switchView;
    OnSettingItemChangedListener changeListener;
    @Nullable OnSettingItemChangedListener oneShotListener;
    boolean checked;

    /**
     * This constructor inflates nothing, so nameView and switchView stay null.
     */
    public SwitchItem(Context context) {
        super(context);
    }

    public SwitchItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_listitem_with_switch, this);
        view.setOnTouchListener(new SwitchItemTouchListener(this, view));

        nameView = (TextView) view.findViewById(R.id.tv_item_name);
        switchView = (Switch) view.findViewById(R.id.item_setting_switch);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Setting_Item,
                0, 0);
        try {
            nameView.setText(ta.getString(0));
            // Attribute 8 gives the starting state; it is false when absent.
            checked = ta.getBoolean(8, false);
        } finally {
            ta.recycle();
        }
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(new SwitchItemCheckedListener(this));
    }

    public boolean getValue(){
        return checked;
    }

    public void setValue(boolean checked){
        setValueWithListener(checked, null);
    }

    public void setValueWithListener(boolean checked, @Nullable OnSettingItemChangedListener listener){
        this.checked = checked;
        // The marker is stored before setChecked so that the checked callback it may trigger can
        // see it. If the state does not change, no callback fires and the marker stays set.
        this.oneShotListener = listener;
        switchView.setChecked(this.checked);
    }

    public void setItemName(String name){
        nameView.setText(name);
    }

    public void setOnSettingItemChangeListener(OnSettingItemChangedListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled){
        // Only the switch is enabled or disabled; the row itself keeps its own state.
        switchView.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState(){
        Parcelable parcelable = super.onSaveInstanceState();
        SwitchItemSavedState ss = new SwitchItemSavedState(parcelable);
        ss.checked = getValue();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state){
        // Only an exact SwitchItemSavedState is unpacked; null or any other state goes straight to
        // the superclass.
        if(state == null || !state.getClass().equals(SwitchItemSavedState.class)){
            super.onRestoreInstanceState(state);
            return;
        }else {
            SwitchItemSavedState ss = (SwitchItemSavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            // setValue clears the one-shot marker, and fires the checked listener if the state
            // differs.
            setValue(ss.checked);
        }
    }
}
