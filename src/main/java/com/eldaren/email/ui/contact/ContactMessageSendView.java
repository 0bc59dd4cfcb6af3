/*
 * Row for messages not shown as received. It inflates the send layout into a full-width,
 * right-aligned LinearLayout and assigns the shared child views for the base bind. Its end spacing
 * is applied as bottom padding rather than as a margin.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class ContactMessageSendView extends ContactMessageView {

    public ContactMessageSendView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.RIGHT);
        itemView = LayoutInflater.from(context).inflate(R.layout.contact_message_item_send, this, true);
        titleView = (TextView)UiUtilities.findView(itemView, R.id.item_title);
        timeView = (TextView)UiUtilities.findView(itemView, R.id.item_time);
        avatarView = (ImageView)UiUtilities.findView(itemView, R.id.contact_avatar);
        snippetView = (TextView)UiUtilities.findView(itemView, R.id.item_snippet);
        indicatorView = UiUtilities.findView(itemView, R.id.send_indicator);
    }

    @Override
    public void setBottomMargin(int bottomMargin) {
        if (itemView != null) {
            int padding = itemView.getPaddingBottom();
            // The argument is in dp and is converted to pixels. Padding is reset only when it
            // differs, and the other three sides are kept.
            int targetPadding = UiUtilities.dpToPx(UIEnvironmentUtils.getContext(), bottomMargin);
            if (padding != targetPadding) {
                itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), targetPadding);
            }
        }
    }
}
