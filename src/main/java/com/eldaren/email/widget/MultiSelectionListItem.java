/*
 * A settings row that shows the entries matching its selected values as a joined summary. Entries
 * and entry values are parallel lists, filled from string-array resources or from lists. The
 * resource ids are also kept for the click handler that builds the selection dialog. setValue and
 * the dialog callback both rebuild the summary through updateSummary, and a registered listener is
 * told of changes.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectionListItem extends LinearLayout {

    protected List<CharSequence> entries = null;
    protected List<CharSequence> entryValues = null;
    List<Integer> entryLevels;
    List<String> value;
    Context context;
    int entriesResId;
    int entryValuesResId;
    private TextView valueView;
    OnSettingItemChangedListener changeListener;

    /**
     * Pairs entryValues with entries by index, so both lists must be set and aligned first.
     * Example: values [a, b, c], entries [A, B, C] and value [c, a] give [A, C], in entry order,
     * joined with the delimiter; with no match the default summary stays.
     */
    final void updateSummary() {
        String summary = context.getResources().getString(2131231428);
        List<CharSequence> selected = new ArrayList<CharSequence>();
        List<CharSequence> e = entries;
        List<CharSequence> ev = entryValues;
        for (int i=0; i<ev.size(); i++) {
            if (value.contains(ev.get(i))) {
                selected.add(e.get(i));
            }
        }

        if (null != selected && selected.size() > 0) {
            String delimiter = context.getResources().getString(2131231462);
            summary = Joiner.on(delimiter).join(selected);
        }
        valueView.setText(summary);
    }

    public void setEntries(int res) {
        // A non-positive id is ignored, and the previous entries and id are kept.
        if (res > 0) {
            entriesResId = res;
            setEntries(Arrays.asList(context.getResources().getStringArray(entriesResId)));
        }
    }

    /**
     * Replaces the contents of the existing list instead of swapping in a new list.
     */
    public void setEntries(List<String> e) {
        if (null == entries) {
            entries = new ArrayList<CharSequence>();
        }

        entries.clear();
        entries.addAll(e);
    }

    public void setEntryValues(int res) {
        if (res > 0) {
            entryValuesResId = res;
            setEntryValues(Arrays.asList(context.getResources().getStringArray(entryValuesResId)));
        }
    }

    public void setEntryValues(List<String> ev) {
        if (null == entryValues) {
            entryValues = new ArrayList<CharSequence>();
        }

        entryValues.clear();
        entryValues.addAll(ev);
    }

    public List<CharSequence> getEntryValues() {
        return entryValues;
    }

    public void setEntryLevel(List<Integer> levels) {
        entryLevels = levels;
    }

    /**
     * Stores the caller's list itself, not a copy, and refreshes the summary at once, so entries
     * and values must already be set.
     */
    public void setValue(List<String> value) {
        this.value = value;
        updateSummary();
    }

    public List<String> getValue() {
        return this.value;
    }

    public void setOnSettingItemChangeListener(final OnSettingItemChangedListener l) {
        changeListener = l;
    }

    protected MultiSelectionListItem() {
        super(null);
    }

    static class FocusOnTouchListener implements View.OnTouchListener {

        View targetView;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            targetView.requestFocus();
            // Returning false leaves the touch unconsumed, so normal handling continues after the
            // focus moves.
            return false;
        }
    }
}
