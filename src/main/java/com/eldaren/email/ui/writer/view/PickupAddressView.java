/*
 * Recipient row made of a label, a RecipientEditor and an add button, inflated from
 * pickup_address_view into this LinearLayout. The constructor reads the PickupAddressView
 * styleable: index 0 gives the label text and index 1 sets the add button's visibility, hidden by
 * default. Tapping the label moves focus to the editor. A click listener set on this view is
 * attached to the add button instead, and pending input is committed before it runs. Adding
 * recipients and addresses is forwarded straight to the editor.
 */
package com.eldaren.email.ui.writer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.ui.writer.recipient.RecipientEditor;
import com.eldaren.email.attachment.ViewUtils;

public class PickupAddressView extends LinearLayout {
    protected TextView label;
    protected RecipientEditor editor;
    protected ImageButton addButton;

    public PickupAddressView(Context context) {
        this(context, null);
    }

    public PickupAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.pickup_address_view,
                this, true);
        // In edit mode the child lookups are skipped, so label, editor and addButton stay null and
        // every setter or getter below would throw there.
        if (!isInEditMode()) {
            label = (TextView)ViewUtils.findChildView(this, R.id.recipient_label);
            editor = (RecipientEditor)ViewUtils.findChildView(this, R.id.recipient_editor);
            addButton = (ImageButton)ViewUtils.findChildView(this, R.id.recipient_add_button);

            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PickupAddressView);
            // index 0: label text
            final CharSequence labelText = attributes.getText(0);
            if (labelText != null) {
                label.setText(labelText);
            }
            // index 1: whether the add button is shown
            final boolean showButton = attributes.getBoolean(
                    1, false);
            if (showButton) {
                addButton.setVisibility(VISIBLE);
            } else {
                addButton.setVisibility(GONE);
            }
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.requestFocus();
                }
            });
            // Recycled only after both attribute indexes have been read; reading from a recycled
            // TypedArray is not allowed.
            attributes.recycle();
        }
    }

    public RecipientEditor getEditor() {
        return editor;
    }

    public final void setLabel(int stringId) {
        label.setText(stringId);
    }

    public final void setLabel(String labelText) {
        label.setText(labelText);
    }

    public final CharSequence getLabel() {
        return label.getText();
    }

    public final void setShowAddButton(boolean showButton) {
        if (showButton) {
            addButton.setVisibility(VISIBLE);
        } else {
            addButton.setVisibility(GONE);
        }
    }

    @Override
    public final void setOnClickListener(final OnClickListener listener) {
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditor();
                listener.onClick(v);
            }
        });
    }

    /**
     * Despite the name, nothing is cleared here directly; it only asks the editor to commit its
     * current input.
     */
    public void clearEditor() {
        editor.commitInput();
    }

    /**
     * Returns whatever the editor reports for the add.
     */
    public boolean addRecipient(ServerConfig config) {
        return editor.addRecipient(config);
    }

    public void addAddress(final String newContact) {
        editor.addAddress(newContact);
    }
}
