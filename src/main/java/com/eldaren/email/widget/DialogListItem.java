/*
 * A ListItem whose current choice is shown as text and chosen in a selection-list dialog. initView
 * finds the value text and dialog title, then sets a click handler that opens SelectionListDialog
 * with the entries, their values and the current valueIndex. On confirm, the picked index is
 * applied through setValueIndex, and changeListener is told only when the dialog reports a change.
 * refreshEntries clears the shown text, resets valueIndex to -1 and, when both lists exist, sets
 * the same dialog handler on the item itself.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.dialog.SelectionListDialog;

public class DialogListItem extends ListItem {
    private TextView textView;
    String dialogTitle;

    public DialogListItem(Context ctx) {
        super(ctx);
    }

    public DialogListItem(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_dialog_item;
    }

    @Override
    protected void selectIndex(int index) {
        // The index must be a valid position in getEntries(); the row shows the entry label, not
        // its value.
        textView.setText(getEntries().get(index));
    }

    @Override
    protected void initView(TypedArray typedArray, View view) {
        textView = (TextView) view.findViewById(R.id.value);
        // getString returns null when the tag has no dialogTitle attribute, and that null is
        // passed on as the dialog title.
        dialogTitle = typedArray.getString(R.styleable.Setting_Item_dialogTitle);

        // Stays blank until a selection is applied through selectIndex.
        textView.setText("");
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCallback callback = new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // The picked index is read from SelectionListDialog's static state when
                        // confirm is pressed.
                        setValueIndex(SelectionListDialog.getSelectedIndex());
                        if (SelectionListDialog.isDataChanged() && changeListener != null) {
                            changeListener.onSettingChanged(false);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }

                    @Override
                    public void onDismiss() {
                        // do nothing
                    }
                };
                // valueIndex preselects the current choice in the dialog; it is -1 when nothing is
                // selected.
                SelectionListDialog.showSelectionList(context, null, callback, dialogTitle, getEntries(), getEntryValues(), valueIndex).showDialog();
            }
        });
    }

    @Override
    protected void refreshEntries() {
        this.textView.setText("");
        // -1 marks that nothing is selected, since the old index may not fit the new entries.
        this.valueIndex = -1;
        if (getEntries() != null && getEntryValues() != null){
            // This handler is set on the item itself, whereas initView sets its handler on the
            // view it is given.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogCallback callback = new DialogCallback() {
                        @Override
                        public void onConfirm() {
                            setValueIndex(SelectionListDialog.getSelectedIndex());
                            if (SelectionListDialog.isDataChanged() && changeListener != null) {
                                changeListener.onSettingChanged(false);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // do nothing
                        }

                        @Override
                        public void onDismiss() {
                            // do nothing
                        }
                    };
                    SelectionListDialog.showSelectionList(context, null, callback, dialogTitle, getEntries(), getEntryValues(), valueIndex).showDialog();
                }
            });
        }
    }
}
