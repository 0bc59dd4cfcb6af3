/*
 * Binds rows of the multi-selection dialog from its static lists: the label from entries, the
 * selected or unselected icon and the text's activated state from whether the row's value is in
 * selectedValues, and the left margin from indentLevels. The base ArrayAdapter inflates or reuses
 * the row, and this override sets each state again on every call so a reused row shows the right
 * one.
 */
package com.eldaren.email.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.ArrayList;

class MultiSelectionListItemAdapter extends ArrayAdapter<CharSequence> {
    final MultiSelectionListDialog dialog;
    public MultiSelectionListItemAdapter(MultiSelectionListDialog dialog, Context context, ArrayList<CharSequence> entries) {
        super(context, R.layout.multi_select_list_item_view, R.id.text1, entries);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView when given and fills text1 from the entries list
        // passed to the constructor.
        View view = super.getView(position, convertView, parent);
        View itemLayout = UiUtilities.getView(view, R.id.item);
        // set the indentation of item view
        if ((MultiSelectionListDialog.indentLevels != null)
                && (MultiSelectionListDialog.indentLevels.size() > 0)) {
            // Indents only when there is exactly one level per entry; otherwise the margins are
            // left as they are.
            if (MultiSelectionListDialog.indentLevels.size() == MultiSelectionListDialog.entries
                    .size()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)itemLayout
                        .getLayoutParams();
                // Levels count from 1: level 1 gets no margin, and level 3 with a 40 px indent
                // width gets 80 px.
                layoutParams.setMargins(this.dialog.indentWidth
                        * (MultiSelectionListDialog.indentLevels.get(position) - 1),
                        layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin);
                itemLayout.setLayoutParams(layoutParams);
            }
        }

        TextView textV = UiUtilities.getView(view, R.id.text1);
        ImageView uniSelectedV = UiUtilities.getView(view, R.id.unselected);
        ImageView selectedV = UiUtilities.getView(view, R.id.selected);

        textV.setText(MultiSelectionListDialog.entries.get(position));

        // Matched on the value at this position, so values must line up with entries.
        if (MultiSelectionListDialog.selectedValues
                .contains(MultiSelectionListDialog.values.get(position).toString())) {
            selectedV.setVisibility(View.VISIBLE);
            uniSelectedV.setVisibility(View.GONE);
            textV.setActivated(true);
        } else {
            uniSelectedV.setVisibility(View.VISIBLE);
            selectedV.setVisibility(View.GONE);
            textV.setActivated(false);
        }
        return view;
    }
}
