/*
 * Shows a link action in the right-hand details of a list item. The constructor inflates the link
 * layout into rightDetails and keeps its background drawable and label. bindContent sets the
 * drawable level, label and click handling from the item's email information. Grouped items with a
 * count above one hide the block, and getReducibleContainer exposes the same rightDetails.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.filter.information.ConfirmEmailInformation;
import com.eldaren.email.filter.information.EmailInformation;

import java.util.Collections;
import java.util.List;

class LinkItemView extends MessageListItemView implements ReducibleItem {
    private final Drawable linkIcon;
    private final TextView linkTypeText;
    LinkItemView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_list_item_link, rightDetails, true);
        // The background drawable is kept so bindContent can switch its image by level instead of
        // replacing it.
        linkIcon = ViewUtils.findChildView(this, R.id.item_layout_link).getBackground();
        linkTypeText = (TextView)ViewUtils.findChildView(this, R.id.item_link_type);
    }

    @Override
    public void bindContent(boolean open, boolean updateState) {
        // Any count above one, for example a group of three messages, hides the link block and
        // skips all binding.
        if(item.getCount() > 1) {
            rightDetails.setVisibility(View.GONE);
            return ;
        }

        rightDetails.setVisibility(View.VISIBLE);
        final EmailInformation emailInformation = item.getEmailInformation();
        switch (emailInformation.getTag()) {
            case CONFIRM:
                final ConfirmEmailInformation link = (ConfirmEmailInformation)emailInformation;
                linkIcon.setLevel(0);
                linkTypeText.setText(link.getContent());
                break;
            default:
                linkIcon.setLevel(2);
                linkTypeText.setText(R.string.list_item_link_view);
                break;
        }
        // The unread check runs after the switch, so an unread item shows level 3 whatever its
        // tag.
        if(item.isUnread()) {
            linkIcon.setLevel(3);
        }
        if(emailInformation instanceof ConfirmEmailInformation) {
            final ConfirmEmailInformation confirmInfo = (ConfirmEmailInformation)emailInformation;
            // A click marks the item read before it opens the confirmation URL.
            rightDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markRead();
                    ViewUtils.openLink(getContext(), confirmInfo.getLinkUrl());
                }
            });
        }
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return Collections.singletonList(rightDetails);
    }
}
