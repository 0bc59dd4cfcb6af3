/*
 * A compound row made of a label, a recipient editor and an optional add button, inflated from one
 * layout. Two styled attributes set the label text and whether the button shows. Tapping the label
 * moves focus to the editor. The recipient methods delegate straight to the editor.
 * setOnClickListener is redirected to the add button, and it clears the current recipients before
 * calling the supplied listener.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.mail.common.Address;
import com.eldaren.email.ui.writer.recipient.RecipientEditor;
import com.eldaren.email.util.view.ViewUtil;

public class PickupAddressView extends LinearLayout {
    protected TextView label;
    protected RecipientEditor editor;
    protected ImageButton addButton;

    public PickupAddressView(Context context) {
        this(context, null);
    }

    public PickupAddressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pickup_address_view, this, true);

        // In the layout preview it returns before the child lookups, so the fields and listeners
        // stay unset there.
        if (isInEditMode()) {
            return;
        }

        label = (TextView) ViewUtil.findView(this, R.id.recipient_label);
        editor = (RecipientEditor) ViewUtil.findView(this, R.id.recipient_editor);
        addButton = (ImageButton) ViewUtil.findView(this, R.id.recipient_add_button);

        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PickupAddressView);
        // Indices 0 and 1 are the positions of the label text and show-button attributes in the
        // PickupAddressView styleable. When no label is given, the text from the inflated layout
        // is kept.
        CharSequence labelText = a.getText(0);
        if (labelText != null) {
            label.setText(labelText);
        }
        boolean showButton = a.getBoolean(1, false);
        if (showButton) {
            addButton.setVisibility(VISIBLE);
        } else {
            addButton.setVisibility(GONE);
        }
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.requestFocus();
            }
        });
        // The TypedArray is recycled only after both attributes have been read.
        a.recycle();
    }


    public void clearRecipients() {
        editor.clear();
    }

    public void addAddress(String address) {
        editor.addAddress(address);
    }

    public boolean addRecipient(Address recipient) {
        return editor.addRecipient(recipient);
    }

    public RecipientEditor getEditor() {
        return editor;
    }

    public final CharSequence getLabel() {
        return label.getText();
    }

    public final void setLabel(int labelText) {
        label.setText(labelText);
    }

    public final void setLabel(String labelText) {
        label.setText(labelText);
    }

    @Override
    public final void setOnClickListener(final View.OnClickListener listener) {
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clearRecipients();
                listener.onClick(view);
            }
        });
    }

    public final void setShowAddButton(boolean show) {
        if (show) {
            addButton.setVisibility(VISIBLE);
        } else {
            addButton.setVisibility(GONE);
        }
    }
}
