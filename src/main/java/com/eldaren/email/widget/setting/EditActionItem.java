/*
 * Turns an ActionItem row into an editor for a block of styled text. A click opens an EditDialog
 * holding the current text, titled from the SettingItem styleable; the positive button stores the
 * dialog's text and notifies the change listener. The text lives only in this object and is read
 * and written through getText and setText.
 */
package com.eldaren.email.widget.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;


import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.BaseDialog.DialogClickListener;
import com.eldaren.email.ui.dialog.EditDialog;

public class EditActionItem extends ActionItem {
    private Spanned text;

    public EditActionItem(Context context, AttributeSet atts) {
        super(context, atts);

        // A second pass over the same attributes, reading only index 8 for the dialog title.
        TypedArray array = context.getTheme().obtainStyledAttributes(atts, R.styleable.SettingItem, 0, 0);
        String title;
        try {
            title = array.getString(8);
        } finally {
            array.recycle();
        }

        // Replaces the click listener ActionItem set on this same view, so a click opens the
        // dialog instead of notifying the listener directly.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.requestFocus();

                final DialogClickListener dListener = new DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int index) {
                        SettingItemListener listener = getOnSettingItemChangedListener();
                        text = ((EditDialog) dialog).getText();
                        if (listener != null) {
                            listener.onChanged(EditActionItem.this);
                        }
                    }
                };

                rootView.clearFocus();
                // The negative button has no listener, so cancelling leaves text unchanged.
                new EditDialog().setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE).setText(getText()).setTitle(title)
                        .setPositiveButton(R.string.dialog_positive_label, dListener)
                        .setNegativeButton(R.string.dialog_negative_label, null)
                        .showInActivity((FragmentActivity) EditActionItem.this.context);
            }
        });

    }

    public void setText(Spanned text) {
        this.text = text;
    }

    public Spanned getText() {
        return text;
    }
}
