/*
 * Base for both contact message rows. Subclasses inflate a layout and assign the shared child
 * views, bind fills them from a DisplayItem, and the bound item is kept so a click can open its
 * entity. Each subclass decides how the last row's bottom spacing is applied.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.utils.email.UiUtilities;

public abstract class ContactMessageView extends LinearLayout {

    protected View itemView;
    protected TextView titleView;
    protected TextView timeView;
    protected ImageView avatarView;
    protected TextView snippetView;
    protected View indicatorView;

    protected DisplayItem item;

    public ContactMessageView(Context context) {
        super(context);
    }

    /**
     * Any child view a subclass left null is skipped; the time view shows the item's preview text.
     */
    public void bind(DisplayItem item) {
        if (avatarView != null) {
            UiUtilities.setVisibilityIfChanged(avatarView, UiUtilities.toVisibility(item.shouldShowAvatar()));
        }
        if (titleView != null) {
            titleView.setText(item.getSubject());
        }
        if (timeView != null) {
            timeView.setText(item.getPreview());
        }
        if (snippetView != null) {
            snippetView.setText(item.getSnippet());
        }
        this.item = item;
    }

    /**
     * Null until bind has run once.
     */
    public IEntityBase getEntity() {
        return item == null? null : item.getEntity();
    }

    protected abstract void setBottomMargin(int margin);
}
