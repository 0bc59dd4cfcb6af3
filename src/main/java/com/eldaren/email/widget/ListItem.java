/*
 * Base for setting rows with a title, an optional summary and a set of choices held as two
 * parallel lists: display entries and stored values. The constructor inflates the subclass layout,
 * reads the Setting_Item attributes, then lets the subclass build its widget through initView.
 * Selection moves by index through setValueIndex, which calls the subclass selectIndex, and values
 * map to indices by their position in entryValues.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListItem extends LinearLayout {
    protected Context context;
    protected TextView titleView;
    protected TextView valueView;
    protected OnSettingItemChangedListener changeListener;

    protected List<String> entries;
    protected List<String> entryValues;

    /**
     * Position of the current choice in both entries and entryValues; it starts at 0.
     */
    protected int valueIndex;

    public ListItem(Context context) {
        this(context, null);
    }

    public ListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayoutId and initView run here, inside the superclass constructor and before subclass
        // field initializers. A field that a subclass assigns in initView must have no
        // initializer, or it is reset afterwards.
        View view = inflater.inflate(getLayoutId(), this);
        view.setOnTouchListener(new ListItemTouchListener(this, view));

        // 从xml资源中得到自定义属性之后初始化相关实例
        titleView = (TextView) view.findViewById(R.id.tv_item_name);
        valueView = (TextView) view.findViewById(R.id.tv_item_summary);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Setting_Item,
                0, 0);
        try {
            titleView.setText(ta.getString(0));
            // Attribute 3 is a summary string resource; without it the summary view is hidden.
            int summary = ta.getResourceId(3, -1);
            if (summary == -1) {
                valueView.setVisibility(View.GONE);
            } else {
                valueView.setText(summary);
            }

            // Entries come from attribute 4 and values from attribute 5, copied into ArrayLists so
            // removeEntry can shrink them. In the layout editor both lists stay null.
            if(!isInEditMode()){
                int valueArrayId = ta.getResourceId(5, -1);
                int entryArrayId = ta.getResourceId(4, -1);
                entries = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(entryArrayId)));
                entryValues = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(valueArrayId)));
            }

            initView(ta, view);
        } finally {
            ta.recycle(); // 一般需要回收
        }

    }


    abstract protected void selectIndex(int index);


    abstract protected void initView(final TypedArray ta, final View view);

    abstract protected int getLayoutId();

    /**
     * Both lists are stored as given, without copying, so a later removeEntry changes the caller's
     * lists. valueIndex is not adjusted here.
     */
    public void setEntries(List<String> entries, List<String> values){
        this.entries = entries;
        this.entryValues = values;
        refreshEntries();

    }

    abstract protected void refreshEntries();

    public List<String> getEntries(){
        return entries;
    }

    public List<String> getEntryValues(){
        return entryValues;
    }

    public void setValueIndex(int index){
        valueIndex = index;
        selectIndex(index);
    }

    public void setValue(String value){
        if(entryValues == null){
            return;
        }

        // indexOf compares with equals and picks the first match, so duplicate values select the
        // earliest one. Unknown values are logged and leave the selection alone.
        int index = entryValues.indexOf(value);
        if(index == -1){
            LogUtils.e("JadeMail", "Error value to set for ListItem: %s", value);
        }else{
            setValueIndex(index);
        }
    }

    public String getValue(){
        if(entryValues == null){
            return "";
        }

        // Requires valueIndex to lie inside entryValues.
        return entryValues.get(valueIndex);
    }

    public void removeEntry(String setting){
        if(entryValues == null){
            return;
        }

        int index = entryValues.indexOf(setting);
        if(index == -1){
            return;
        }else{
            // The same position is removed from both lists so they stay aligned. valueIndex is
            // moved back when an earlier entry or the selected last entry is removed.
            entries.remove(index);
            entryValues.remove(index);
            // Example with values a, b, c and c selected (index 2). Removing a (0) gives 1, still
            // c. Removing c itself gives 1, now b. Removing b while a (0) is selected leaves 0.
            if (valueIndex > 0 && (index < valueIndex || valueIndex >= entryValues.size())) {
                valueIndex--;
            }
            refreshEntries();
        }
    }



    public void setOnSettingItemChangedListener(OnSettingItemChangedListener listener) {
        changeListener = listener;
    }
}
