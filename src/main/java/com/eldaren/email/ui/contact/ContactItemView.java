/*
 * Base view for one list row: the child view fields are protected and are not assigned here. bind
 * fills whichever of them exist from an EmailListItem and keeps that item, and getEntity later
 * returns the item's MessageDetails.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.ui.list.info.EmailListItem;

public abstract class ContactItemView extends LinearLayout {
    protected View container;
    protected TextView nameView;
    protected TextView addressView;
    protected ImageView avatarView;
    protected TextView dateView;

    protected EmailListItem listItem;
    protected View anchor;

    public ContactItemView(Context context) {
        super(context);
    }

    protected abstract void setBottomMargin(int margin);

    /**
     * Each child view is optional and is skipped when null. The avatar is shown or hidden from
     * hasAttachments. The item is stored last, so getEntity returns null until the first bind.
     */
    public void bind(EmailListItem hint) {
        if (avatarView != null) {
            ViewUtils.setVisibilityIfChanged(avatarView, ViewUtils.visibilityOf(hint.hasAttachments()));
        }
        if (nameView != null) {
            nameView.setText(hint.getPreview());
        }
        if (addressView != null) {
            addressView.setText(hint.getSubjectText());
        }
        if (dateView != null) {
            dateView.setText(hint.getSnippetText());
        }

        listItem = hint;
    }

    public MessageDetails getEntity() {
        return listItem == null ? null : listItem.getItem();
    }
}
