/*
 * An ActionItem whose click opens an EditActionDialogFragment titled with the tag's dialogTitle
 * and filled with the current text. On confirm it keeps the dialog's text and tells the change
 * listener. The text is stored in a field only and is not put into any view here.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.dialog.EditActionDialogFragment;

public class EditActionItem extends ActionItem {
    Spanned text;

    public EditActionItem(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // The attributes are read a second time, only for the dialog title, after the parent
        // constructor has recycled its own copy.
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.Setting_Item, 0,
                        0);
        String dialogTitle = null;
        try {
            dialogTitle = a.getString(R.styleable.Setting_Item_dialogTitle);
        } finally {
            a.recycle();
        }

        // The copy is final so the click handler below can capture it.
        final String finalDialogTitle = dialogTitle;

        // This replaces the click handler set by ActionItem's constructor, while its touch handler
        // that takes focus stays in place.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCallback callback = new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        OnSettingItemChangedListener listener = getOnSettingItemChangedListener();
                        // The text is stored before the listener runs, so the listener already
                        // sees the new value through getText.
                        text = EditActionDialogFragment.getText();
                        if (listener != null) {
                            listener.onSettingChanged(false);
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
                EditActionDialogFragment.newInstance(context, null, callback,
                                finalDialogTitle, getText(), true, true).showDialog();
            }
        });
    }

    /**
     * Only stores the text, which is shown the next time the dialog opens.
     */
    public void setText(Spanned text) {
        this.text = text;
    }

    public Spanned getText() {
        return text;
    }
}
