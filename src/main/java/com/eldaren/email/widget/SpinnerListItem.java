/*
 * ListItem whose choices appear in a Spinner. initView finds the spinner, fills it from the entry
 * list and hooks up the selection listener. refreshEntries rebuilds the adapter after setEntries
 * or removeEntry, and selectIndex moves the spinner.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.eldaren.himail.R;

import com.eldaren.email.utils.email.UiUtilities;

public class SpinnerListItem extends ListItem {
    /**
     * Assigned in initView during the ListItem constructor, so it must keep no field initializer.
     */
    private Spinner spinner;

    public SpinnerListItem(Context context) {
        this(context, null);
    }

    public SpinnerListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_listitem_spinner;
    }

    @Override
    protected void selectIndex(int index) {
        spinner.setSelection(index);
    }


    @Override
    protected void initView(final TypedArray ta, final View view) {
        spinner = (Spinner) UiUtilities.findView(view, R.id.tv_item_setting);
        // Entries are null in the layout editor, so the adapter is skipped there.
        if (getEntries() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.item_text_view_spinner, getEntries());
            adapter.setDropDownViewResource(R.layout.item_text_view_spinner_dropdown);
            spinner.setAdapter(adapter);
        }
        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
    }

    @Override
    protected void refreshEntries() {
        // The adapter wraps the current entries list; the spinner selection is not reapplied here.
        if (getEntries() != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.item_text_view_spinner, getEntries());
            adapter.setDropDownViewResource(R.layout.item_text_view_spinner_dropdown);
            spinner.setAdapter(adapter);
        }
    }
}
