/*
 * Adds a link button to the right side of a list row. On each state update it sets the button's
 * text, background level and click action from the item's email information. A confirmation item
 * shows its own content and gets a click that marks the item read and opens its link externally.
 * Other tags get a fixed title, and only confirmation information gets a click action.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collections;
import java.util.List;

class EmailLinkItemView extends EmailItemView implements IReducibleView {

    private final Drawable background;

    private final TextView contentText;

    EmailLinkItemView(Context context) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates into the superclass's rightLayout and keeps the background drawable and text
        // view, so that updateState only has to change them.
        inflater.inflate(R.layout.email_link_item_view, rightLayout, true);
        background = UiUtilities.findView(this, R.id.buttonBlock).getBackground();
        contentText = (TextView) UiUtilities.findView(this, R.id.textViewButton);
    }

    @Override
    public void updateState(boolean force, boolean scrolling) {
        // Rows with more than one item hide the whole button and leave its background and click
        // listener as they were.
        if (displayItem.getItemCount() > 1) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            final EmailInformation information = displayItem.getEmailInformation();
            switch (information.getTag()) {
                case CONFIRM:
                    final ConfirmEmailInformation confirmEmailInformation = (ConfirmEmailInformation) information;
                    background.setLevel(0);
                    contentText.setText(confirmEmailInformation.getContent());
                    break;
                default:
                    background.setLevel(2);
                    contentText.setText(R.string.item_title_fragment_view);
            }

            // Runs after the switch, so a read item always ends at level 3 whatever its tag.
            if (displayItem.isRead()) {
                background.setLevel(3);
            }

            if(information instanceof ConfirmEmailInformation){
                final ConfirmEmailInformation confirmEmailInformation = (ConfirmEmailInformation) information;
                rightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        markRead();
                        UiUtilities.openUriExternally(getContext(), confirmEmailInformation.getLinkUrl());
                    }
                });
            } else {
                // setOnClickListener makes a view clickable even with a null listener, so
                // clickability is switched off afterwards. Clearing the listener also drops one
                // left by an earlier update.
                rightLayout.setOnClickListener(null);
                rightLayout.setClickable(false);
            }
        }
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return Collections.singletonList(rightLayout);
    }
}
