/*
 * Draws a row for a sent message. It is a full-width, right-aligned frame that inflates the send
 * layout into itself and points the inherited view fields at that layout's children.
 */
package com.eldaren.email.ui.contact;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;

public class SentMessageItemView extends ContactItemView {
    public SentMessageItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Right gravity pushes the inflated content to the right side of the full-width frame.
        setGravity(Gravity.RIGHT);

        anchor = LayoutInflater.from(context).inflate(R.layout.contact_message_send_list_item, this, true);
        nameView = (TextView) ViewUtils.findChildView(anchor, R.id.contact_item_date);
        addressView = (TextView) ViewUtils.findChildView(anchor, R.id.contact_item_subject);
        avatarView = (ImageView)ViewUtils.findChildView(anchor, R.id.contact_item_flag_attachment);
        dateView = (TextView)ViewUtils.findChildView(anchor, R.id.contact_item_content);
        container = ViewUtils.findChildView(anchor, R.id.contact_item_send_container);
    }

    @Override
    public void setBottomMargin(int bottom) {
        if (anchor != null){
            int original = anchor.getPaddingBottom();
            int pxValue = ViewUtils.dpToPx(AppRuntime.getContext(), (float) bottom);
            if (original != pxValue){
                anchor.setPadding(anchor.getPaddingLeft(), anchor.getPaddingTop(), anchor.getPaddingRight(), pxValue);
            }
        }
    }
}
