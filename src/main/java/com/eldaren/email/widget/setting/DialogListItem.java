/*
 * Adds a selection-dialog front end to ListSettingItem: the row shows the label for the current
 * value, and a click opens a SelectionDialog listing every entry with the current value
 * preselected. A dialog button event with index -4 stores the chosen id through setValue and
 * notifies the setting-changed listener. Replacing the entry list clears both the shown label and
 * the selected index.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.BaseDialog.DialogClickListener;
import com.eldaren.email.ui.dialog.SelectionDialog;

import java.util.List;

public class DialogListItem extends ListSettingItem {
    private TextView valueView;
    private View focusView;

    private String title;

    public DialogListItem(Context context) {
        super(context);
    }

    public DialogListItem(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public void setValueText(String value) {
        valueView.setText(value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_item_list_dialog;
    }

    @Override
    protected void onValueIndexChanged(int index) {
        // Expects index to be within getEntries(); for example, index 2 with three entries shows
        // the third label.
        valueView.setText(getEntries().get(index));
    }

    @Override
    protected void applyAttributes(TypedArray array, View rootView) {
        valueView = (TextView) rootView.findViewById(R.id.list_value);
        title = array.getString(8);
        focusView = rootView.findViewById(R.id.focus_view);

        valueView.setText("");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                focusView.requestFocus();
                // A view-click listener that returns true takes over the click and no dialog
                // opens.
                if (viewClickListener != null && viewClickListener.onClick()) {
                    return;
                }

                final List<String> entries = getEntries();
                final List<Integer> values = getEntryValues();
                // With nothing to choose from, no dialog is shown.
                if (entries.isEmpty() || values.isEmpty()) return;

                final DialogClickListener dListener = new DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int index) {
                        SelectionDialog selectionDialog = (SelectionDialog) dialog;
                        // Any other button index is ignored and the value stays as it was.
                        if (index == -4) {
                            setValue(selectionDialog.getSelectedId());
                            if (settingChangedListener != null) {
                                settingChangedListener.onChanged(DialogListItem.this);
                            }
                        }
                    }
                };

                SelectionDialog dialog = new SelectionDialog();
                // Entries and values are paired by position, so the value list needs at least as
                // many items as the entry list.
                for (int i = 0; i < entries.size(); i++) {
                    dialog.addItem(values.get(i), entries.get(i));
                }
                // The context must be a FragmentActivity, or this cast throws.
                dialog.selectItem(getValue()).setListener(dListener).setTitle(title)
                        .setNegativeButton(R.string.dialog_negative_label, null)
                        .showInActivity((FragmentActivity) context);
            }
        });
    }

    @Override
    protected void onEntriesChanged() {
        valueView.setText("");
        // -1 means no selection, so an old index is not applied to the new entries.
        valueIndex = -1;
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        nameView.setEnabled(enable);
        descriptionView.setEnabled(enable);
        valueView.setEnabled(enable);
    }
}
