/*
 * Base for a setting row that picks one integer value from a list. entries holds the labels and
 * entryValues the values at matching positions, and valueIndex points at the current pair. The
 * constructor inflates the subclass layout, sets the name and description, and loads both lists
 * from array resources. It then hands the same attributes to applyAttributes. setValue maps a
 * value to its index, and setValueIndex reports that index to the subclass through
 * onValueIndexChanged.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public abstract class ListSettingItem extends LinearLayout {
    /**
     * Starts at 0 until set; getValue needs it to be within the range of entryValues.
     */
    protected int valueIndex;

    protected Context context;

    protected NoOpSettingListener settingChangedListener;
    protected ViewClickListener viewClickListener;

    protected List<Integer> entryValues = new ArrayList<>();
    protected List<String> entries = new ArrayList<>();

    protected TextView nameView;
    protected TextView descriptionView;

    public interface ViewClickListener {
        boolean onClick();
    }

    public ListSettingItem(Context context) {
        this(context, null);
    }

    public ListSettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) this.context.getSystemService(inflater);
        View root = li.inflate(getLayoutId(), this);

        nameView = (TextView) root.findViewById(R.id.name);
        descriptionView = (TextView) root.findViewById(R.id.description);

        // Attribute indices follow the SettingItem styleable: 0 name, 4 description, 5 entry
        // labels, 6 entry values.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItem, 0, 0);
        try{
            String name = array.getString(0);
            nameView.setText(name);

            int descriptionId = array.getResourceId(4, -1);
            // A missing description hides its view instead of leaving an empty line.
            if(descriptionId == -1){
                descriptionView.setVisibility(GONE);
            }else {
                descriptionView.setText(descriptionId);
            }

            if(!isInEditMode()){
                int entryValuesResId = array.getResourceId(6, -1);
                if (entryValuesResId != -1) {
                    // toObject boxes the int[] so that Arrays.asList yields a List<Integer> rather
                    // than a one-element List<int[]>.
                    entryValues.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(getResources().getIntArray(entryValuesResId))));
                }
                int entriesResId = array.getResourceId(5, -1);
                if (entriesResId != -1) {
                    entries.addAll(Arrays.asList(getResources().getStringArray(entriesResId)));
                }
            }

            // Runs before recycle, so subclasses must read everything they need from the array
            // inside applyAttributes and must not keep the array.
            applyAttributes(array, root);
        } finally {
            array.recycle();
        }
    }

    protected abstract int getLayoutId();

    protected abstract void applyAttributes(TypedArray array, View root);

    protected abstract void onEntriesChanged();

    protected abstract void onValueIndexChanged(int index);

    public void setEntriesAndValues(List<String> entries, List<Integer> values) {
        // Stores the caller's lists themselves rather than copies; valueIndex is left as it is.
        this.entries = entries;
        this.entryValues = values;
        onEntriesChanged();
    }

    public List<String> getEntries() {
        return entries;
    }

    public List<Integer> getEntryValues() {
        return entryValues;
    }

    public void setValueIndex(int index) {
        valueIndex = index;
        onValueIndexChanged(index);
    }

    public void setValue(int value) {
        // Example: with entryValues [15, 30, 60], setValue(30) finds index 1 and passes 1 to
        // onValueIndexChanged, while setValue(45) logs and keeps the current index.
        int index = entryValues.indexOf(value);
        if (index == -1) {
            Logger2.d("JadeMail", "Error value to set for ListItem: %s", value);
            return;
        }
        setValueIndex(index);
    }

    public int getValue() {
        // List.get throws if entryValues is empty or valueIndex is out of range.
        return entryValues.get(valueIndex);
    }

    public void setOnSettingItemChangedListener(NoOpSettingListener listener) {
        settingChangedListener = listener;
    }

    public void setOnViewClickListener(ViewClickListener listener) {
        viewClickListener = listener;
    }
}
