/*
 * Adds a call-to-action link strip under a list row. When ReducibleEmailItemView binds the row
 * outside SIMPLIFY zoom, this class fills the strip from the item's information. A LINK entry
 * shows its own text and opens its URL on click, first marking the item read if it wasn't; any
 * other entry shows a fixed read text and is not clickable. Items holding more than one message
 * hide the strip.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.LinkEmailInformation;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collections;

class EmailLinkItemView extends ReducibleEmailItemView {
    private final Drawable background;
    private final TextView linkText;

    EmailLinkItemView(Context context) {
        super(context);

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.message_list_item_cta_link, linkContainer, true);

        // The background drawable's level selects its look: 0 for link content, 2 otherwise, and 3
        // when every message is already read.
        background = UiUtilities.getView(this, R.id.cta_container).getBackground();
        linkText = UiUtilities.getView(this, R.id.cta_link);
    }

    @Override
    public void bindReducedItem(final EmailItem item) {
        // Returns before any text, level or click listener is set, so a hidden strip keeps
        // whatever the last single-message item left there.
        if (item.getMessageCount() > 1) {
            linkContainer.setVisibility(View.GONE);
            return;
        } else {
            linkContainer.setVisibility(VISIBLE);
        }

        final EmailInformation information = item.getInformation();
        switch (information.getTag()) {
            case LINK:
                final LinkEmailInformation diffInfo = (LinkEmailInformation) information;
                background.setLevel(0);
                linkText.setText(diffInfo.getContent());
                break;
            default:
                background.setLevel(2);
                linkText.setText(R.string.message_list_cta_read_text);
        }

        // Captured at bind time, so the click handler uses the read state as it was then, not the
        // state at the moment of the click.
        final boolean wasClickable = item.isAllRead();
        if (wasClickable) {
            background.setLevel(3);
        }

        if (information instanceof LinkEmailInformation) {
            final LinkEmailInformation emailInfo = (LinkEmailInformation) information;
            linkContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!wasClickable) {
                        try {
                            // If the item can no longer be found, the click ends here and the URL
                            // is not opened.
                            EmailItemHelper.setReadState(Collections.singletonList(item), true, false);
                        } catch (EntityNotFoundException e) {
                            return;
                        }
                    }
                    UiUtilities.openUrl(getContext(), emailInfo.getLinkUrl());
                }
            });
        } else {
            // Clearing the listener leaves the view clickable, so clickable is turned off
            // separately.
            linkContainer.setOnClickListener(null);
            linkContainer.setClickable(false);
        }
    }

    @Override
    protected View getContainerView() {
        return linkContainer;
    }
}
