/*
 * Single-choice list dialog where a tap on an enabled row records its value, calls the positive
 * callback and dismisses. The item texts, values, indents, enabled flags and selection live in
 * static fields shared by every instance; showSelectionList clears them and refills them through
 * the static setters, and initView and the adapter read them when rows are drawn. Rows map to
 * values by position, and the selection is kept as a value rather than an index.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class SelectionListDialog extends DialogBase {
    /**
     * Entry i of displayItems, itemValues, indentLevels and enabledStates all describe row i; the
     * optional lists are used only when their size equals displayItems.
     */
    protected static ArrayList<CharSequence> displayItems;
    protected static ArrayList<Integer> indentLevels;
    protected static ArrayList<CharSequence> itemValues;
    protected static ArrayList<Boolean> enabledStates;
    /**
     * Picks the large-text row layout when true and the default row layout when false.
     */
    protected static boolean useAltLayout = true;
    
    protected ListItemAdapter adapter;
    protected ListView listView;
    protected static CharSequence pendingValue;
    /**
     * The adapter compares rows against selectedValue to draw the check mark; setSelectedValue
     * writes the same value into both fields.
     */
    protected static CharSequence selectedValue;
    
    public static SelectionListDialog showSelectionList(Context context, 
            Fragment targetFragment, 
            DialogCallback callback,
            String title, 
            List<String> displayItems, 
            List<String> values,
            int checkedItem){
        SelectionListDialog dialog = (SelectionListDialog) setup(context, new SelectionListDialog(), targetFragment, callback, null, R.layout.list_item_single_choice_dialog, false, true);
        
        // Clearing first keeps an earlier dialog's lists and selection from carrying over, because
        // the setters below ignore null or empty input.
        SelectionListDialog.displayItems = null;
        SelectionListDialog.itemValues = null;
        SelectionListDialog.pendingValue = null;
        SelectionListDialog.selectedValue = null;
        SelectionListDialog.indentLevels = null;
        
        setDisplayItems(displayItems);
        setItemValues(values);
        // checkedItem is an index into values; -1 or any out-of-range index leaves nothing
        // selected.
        selectIndex(checkedItem);
        return dialog;
    }
    
    public SelectionListDialog(){
        super();
    }

    public static void setDisplayItems(List<String> entries) {
        if (null == entries || entries.size() == 0) {
            return;
        }
        
        if (null == displayItems) {
            displayItems = new ArrayList<CharSequence>();
        }
        displayItems.clear();
        displayItems.addAll(entries);
    }

    public static void setItemValues(List<String> values) {
        if (null == values || values.size() == 0) {
            return;
        }
        
        if (null == itemValues) {
            itemValues = new ArrayList<CharSequence>();
        }
        itemValues.clear();
        itemValues.addAll(values);
    }

    public static void selectIndex(int valueIndex) {
        if (null == itemValues || valueIndex < 0 || valueIndex >= itemValues.size()) {
            return;
        }
        // Stores the value text rather than the index, e.g. values [a, b, c] with index 1 selects
        // "b".
        setSelectedValue(itemValues.get(valueIndex).toString());
    }

    public static void setSelectedValue(CharSequence value) {
        pendingValue = value;
        selectedValue = pendingValue;
    }

    public static int getSelectedIndex() {
        // Returns -1 when nothing is selected or the selected value is not among itemValues.
        return selectedValue == null ? -1 : indexOfValue(selectedValue);
    }

    /**
     * Case sensitive search
     * 
     * @param value
     */
    public static int indexOfValue(CharSequence value) {
        // Matching goes through equals on the stored Strings, so a lookup value must be equal to
        // one of them, not merely show the same text.
        return (value == null || itemValues == null) ? -1 : itemValues.indexOf(value);
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);
        if (displayItems == null) {
            displayItems = new ArrayList<CharSequence>();
        }
        if (itemValues == null) {
            itemValues = new ArrayList<CharSequence>();
        }
        
        listView = (ListView) UiUtilities.findView(view, R.id.list);
        if (useAltLayout) {
            adapter = new ListItemAdapter(this, dialogContext,
                    displayItems,
                    R.layout.list_item_single_choice_dialog_large_text);
        } else {
            adapter = new ListItemAdapter(this, dialogContext,
                    displayItems,
                    R.layout.list_item_single_choice_dialog_default);
        }
        listView.setAdapter(adapter);
        listView.setDivider(ContextCompat.getDrawable(context, R.drawable.block_divider_color));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (isItemEnabled(position)) {
                    // Hide the check mark of the previously selected row
                    int selectedIndex = indexOfValue(selectedValue) - listView.getFirstVisiblePosition();
                    if(selectedIndex >= 0 && selectedIndex < listView.getChildCount()){
                        View selectedView = listView.getChildAt(selectedIndex);
                        ImageView selectedCheckBox = UiUtilities.findView(selectedView, R.id.check);
                        selectedCheckBox.setVisibility(View.INVISIBLE);
                    }
                    // Needs an itemValues entry at this position, that is, at least as many values
                    // as displayed rows.
                    selectedValue = itemValues.get(position).toString();
                    setDataChanged(true);
                    if (callback != null) {
                        callback.onPositive();
                    }
                    dismiss();
                }
            }
        });
    }

    public static boolean isItemEnabled(int position){
        // Falls back to enabled when no flags are set or their count differs from the number of
        // display items.
        if (enabledStates != null && enabledStates.size() > 0 
                && enabledStates.size() == displayItems.size()) {
            return enabledStates.get(position);
        }
        return true;
    }
    
    static class ListItemAdapter extends ArrayAdapter<CharSequence>{
        final SelectionListDialog dialog;

        public ListItemAdapter(SelectionListDialog dialog, Context context,
                ArrayList<CharSequence> items, int resource) {
            // R.id.text tells ArrayAdapter which TextView in each row receives the item text.
            super(context, resource, R.id.text, items);
            this.dialog = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = super.getView(position, convertView, parent);
            View indentView = UiUtilities.findView(item, R.id.indent);
            // Row i gets a left margin of indentLevels[i] * 48 pixels, e.g. level 2 gives 96, and
            // keeps its other margins.
            if (indentLevels != null && indentLevels.size() > 0 
                    && indentLevels.size() == displayItems.size()) {
                LinearLayout.LayoutParams indentPadding = (LinearLayout.LayoutParams) indentView.getLayoutParams();
                indentPadding.setMargins(indentLevels.get(position)
                        * 48, indentPadding.topMargin,
                        indentPadding.rightMargin, indentPadding.bottomMargin);
                indentView.setLayoutParams(indentPadding);
            }
            
            ImageView checkBox = UiUtilities.findView(item, R.id.check);
            TextView textView = UiUtilities.findView(item, R.id.text);
            
            boolean enabled = isItemEnabled(position);
            textView.setEnabled(enabled);
            item.setEnabled(enabled);
            // Both branches set visibility and activation because a recycled convertView may still
            // show a previous row's state.
            if(itemValues.get(position).equals(selectedValue)){
                checkBox.setVisibility(View.VISIBLE);
                textView.setActivated(true);
            }else{
                checkBox.setVisibility(View.INVISIBLE);
                textView.setActivated(false);
            }
            return item;
        }
    }
}
