/*
 * Multi-choice list dialog whose labels, values, selection and indent levels live in static lists
 * shared with MultiSelectionListItemAdapter, so only one such dialog's data exists at a time.
 * newInstance clears every static list and loads labels and values from array resources; the
 * static setters may then replace them. initView creates empty lists for anything still null and
 * binds the adapter. Each tap toggles the row's value in selectedValues, swaps its icons, flags
 * DialogBase data as changed and refreshes the list. Callers read the result with
 * getSelectedValues.
 */
package com.eldaren.email.ui.dialog;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectionListDialog extends DialogBase {

    private ListView listView;
    /**
     * entries and values are parallel: the label at position i stands for the value at i, so
     * values must be at least as long as entries or binding and taps go out of range.
     */
    static ArrayList<CharSequence> entries = null;
    static ArrayList<CharSequence> values = null;
    /**
     * Backing list that setSelectedValues fills and then makes selectedValues point to, so later
     * taps change it in place.
     */
    private static ArrayList<String> selectedStore = null;
    static ArrayList<String> selectedValues = null;
    static ArrayList<Integer> indentLevels = null;
    /**
     * Pixel width of one indent step, set in initView.
     */
    int indentWidth = 0;
    MultiSelectionListItemAdapter adapter;


    public static MultiSelectionListDialog newInstance(Context context, Fragment target,
            DialogCallback callback, String title, int entries, int values) {
        final MultiSelectionListDialog mslDialog = setup(context,
                new MultiSelectionListDialog(), target, callback, null,
                R.layout.multi_selection_list_dialog, true, true);

        // Drops lists left by any earlier dialog so its selection or indents do not carry into
        // this one.
        MultiSelectionListDialog.entries = null;
        MultiSelectionListDialog.values = null;
        MultiSelectionListDialog.selectedStore = null;
        MultiSelectionListDialog.selectedValues = null;
        MultiSelectionListDialog.indentLevels = null;

        // A resource id of 0 or below skips loading and leaves the list null until initView
        // creates an empty one.
        setEntriesFromResource(context, entries);
        setValuesFromResource(context, values);
        return mslDialog;
    }

    @Override
    protected void initView(Context context, View view) {
        super.initView(context, view);

        // After this block the adapter and click handler can call contains and get without null
        // checks; indentLevels may stay null, which the adapter allows.
        if (MultiSelectionListDialog.entries == null) {
            MultiSelectionListDialog.entries = new ArrayList<CharSequence>();
        }
        if (MultiSelectionListDialog.values == null) {
            MultiSelectionListDialog.values = new ArrayList<CharSequence>();
        }
        if (MultiSelectionListDialog.selectedStore == null) {
            MultiSelectionListDialog.selectedStore = new ArrayList<String>();
        }
        if (MultiSelectionListDialog.selectedValues == null) {
            MultiSelectionListDialog.selectedValues = new ArrayList<String>();
        }

        listView = UiUtilities.getView(view, R.id.multi_select_list);

        // getDimension gives a float in pixels; the cast drops the fraction.
        indentWidth = (int)this.getResources().getDimension(R.dimen.labels_width_bigger);

        adapter = new MultiSelectionListItemAdapter(this, context,
                MultiSelectionListDialog.entries);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView unselected = UiUtilities.getView(view, R.id.unselected);
                ImageView selected = UiUtilities.getView(view, R.id.selected);

                // Selection is matched on the value's string form, not the label; a value is added
                // only when absent, so it never appears twice.
                if (MultiSelectionListDialog.selectedValues
                        .contains(MultiSelectionListDialog.values.get(position).toString())) {
                    MultiSelectionListDialog.selectedValues
                            .remove(MultiSelectionListDialog.values.get(position).toString());
                    selected.setVisibility(View.GONE);
                    unselected.setVisibility(View.VISIBLE);
                } else {
                    MultiSelectionListDialog.selectedValues
                            .add(MultiSelectionListDialog.values.get(position).toString());
                    selected.setVisibility(View.VISIBLE);
                    unselected.setVisibility(View.GONE);
                }
                // Marks the data as changed through DialogBase's static flag.
                DialogBase.setDataChanged(true);

                // Update the adapter so that the list may display the changes
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static void setEntries(CharSequence[] entries) {
        // A null or empty array is ignored and the previous entries stay.
        if (entries != null && entries.length != 0) {
            if (MultiSelectionListDialog.entries == null) {
                MultiSelectionListDialog.entries = new ArrayList<CharSequence>();
            }

            MultiSelectionListDialog.entries.clear();
            MultiSelectionListDialog.entries.addAll(Arrays.asList(entries));
        }
    }

    public static void setEntries(List<CharSequence> entries) {
        if (entries != null && entries.size() != 0) {
            if (MultiSelectionListDialog.entries == null) {
                MultiSelectionListDialog.entries = new ArrayList<CharSequence>();
            }

            MultiSelectionListDialog.entries.clear();
            MultiSelectionListDialog.entries.addAll(entries);
        }
    }

    public static void setEntriesFromResource(Context context, int entriesRes) {
        if (entriesRes > 0) {
            setEntries(context.getResources().getTextArray(entriesRes));
        }
    }

    public static void setValues(CharSequence[] values) {
        // values must be non-null; an empty array keeps the previous values.
        if (values.length == 0)
            return;

        if (MultiSelectionListDialog.values == null)
            MultiSelectionListDialog.values = new ArrayList<CharSequence>();

        MultiSelectionListDialog.values.clear();
        MultiSelectionListDialog.values.addAll(Arrays.asList(values));
    }

    public static void setValuesFromResource(Context context, int valuesResId) {
        if (valuesResId > 0) {
            setValues(context.getResources().getTextArray(valuesResId));
        }
    }

    public static void setValues(List<CharSequence> values) {
        if (values != null && values.size() != 0) {
            if (MultiSelectionListDialog.values == null) {
                MultiSelectionListDialog.values = new ArrayList<CharSequence>();
            }

            MultiSelectionListDialog.values.clear();
            MultiSelectionListDialog.values.addAll(values);
        }
    }

    /**
     * levels must be non-null; the adapter applies them only when their count equals the entry
     * count.
     */
    public static void setIndentLevels(List<Integer> levels) {
        if (MultiSelectionListDialog.indentLevels == null) {
            MultiSelectionListDialog.indentLevels = new ArrayList<Integer>();
        }

        MultiSelectionListDialog.indentLevels.clear();
        MultiSelectionListDialog.indentLevels.addAll(levels);
    }

    /**
     * values must be non-null; they are copied, so later changes to the caller's list are not seen
     * here.
     */
    public static void setSelectedValues(List<String> values) {
        if (MultiSelectionListDialog.selectedStore == null) {
            MultiSelectionListDialog.selectedStore = new ArrayList<String>();
        }

        MultiSelectionListDialog.selectedStore.clear();
        MultiSelectionListDialog.selectedStore.addAll(values);
        MultiSelectionListDialog.selectedValues = MultiSelectionListDialog.selectedStore;
    }

    /**
     * Returns the live static list, not a copy, so later taps change what the caller holds.
     */
    public static List<String> getSelectedValues() {
        return MultiSelectionListDialog.selectedValues;
    }
}
