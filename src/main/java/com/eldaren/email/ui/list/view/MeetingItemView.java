/*
 * Shows a meeting invitation under a list item, with its date, its location and three reply
 * buttons for accept, maybe and decline. bindContent fills the text and, when toggle is set, syncs
 * the buttons and responseState from the item. A button click marks the item read and goes through
 * sendResponse. sendResponse checks the network and may ask for confirmation before saveResponse
 * writes the reply to the item. responseState keeps the last known reply, so a repeat click on the
 * same choice does nothing.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.WifiSettingsDialog;
import com.eldaren.email.ui.list.info.EmailListItem;

import java.util.Collections;
import java.util.List;

class MeetingItemView extends MessageListItemView implements View.OnClickListener, ReducibleItem {
    private final TextView dateText;
    private final TextView locationText;
    private final View acceptButton;
    private final View maybeButton;
    private final View declineButton;
    /**
     * 0 means no reply; 1, 2 and 3 match accept, maybe and decline as onClick sends them.
     */
    private int responseState = 0;

    MeetingItemView(Context context) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_list_item_meeting, bottomDetails, true);
        dateText = (TextView)ViewUtils.findChildView(this, R.id.item_meeting_date);
        locationText = (TextView)ViewUtils.findChildView(this, R.id.item_meeting_location);
        acceptButton = ViewUtils.findChildView(this, R.id.item_meeting_accept);
        maybeButton = ViewUtils.findChildView(this, R.id.item_meeting_maybe);
        declineButton = ViewUtils.findChildView(this, R.id.item_meeting_refuse);
        // All three buttons share this view as their listener, and onClick tells them apart by id.
        acceptButton.setOnClickListener(this);
        maybeButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
    }

    @Override
    protected boolean isInviteVisible() {
        return item.hasBody();
    }

    @Override
    public void bindContent(boolean toggle, boolean showItem) {
        // An item with no body hides the whole bottom block, in line with isInviteVisible.
        if(!item.hasBody()) {
            bottomDetails.setVisibility(GONE);
            return ;
        }
        dateText.setText(item.getStatusText());
        // An empty description clears the location, so text left from an earlier bind is not
        // shown.
        if(!TextUtils.isEmpty(item.getStatusDescription())) {
            locationText.setText(item.getStatusDescription());
        } else {
            locationText.setText("");
        }

        // Button and reply state are refreshed only when toggle is true; otherwise they keep their
        // earlier values.
        if (toggle) {
            updateResponseState(item);
        }

        bottomDetails.setVisibility(VISIBLE);
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return Collections.singletonList(bottomDetails);
    }

    private void updateResponseState(EmailListItem entry) {
        // The first matching flag wins, in the order collapsed, expanded, highlighted, so each
        // flag maps to one reply value.
        if(entry.isCollapsed()) {
            responseState = 1;
        } else if(entry.isExpanded()) {
            responseState = 2;
        } else if(entry.isHighlighted()) {
            responseState = 3;
        } else {
            responseState = 0;
        }

        acceptButton.setActivated(entry.isCollapsed());
        maybeButton.setActivated(entry.isExpanded());
        declineButton.setActivated(entry.isHighlighted());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.item_meeting_accept) {
            markRead();
            sendResponse(1);
        } else if(id == R.id.item_meeting_maybe) {
            markRead();
            sendResponse(2);
        } else if(id == R.id.item_meeting_refuse) {
            markRead();
            sendResponse(3);
        } else {
            // Clicks from any other view fall through to the base class handling.
            super.onClick(v);
        }
    }

    @Override
    protected void resetPosition() {
        snippetView.setVisibility(GONE);
    }

    private void sendResponse(int responseType) {
        if(!item.hasBody()) {
            rightDetails.setVisibility(GONE);
            return;
        } else if(responseState != responseType){
            NetworkStatusMonitor.getInstance().refresh();
            if(!NetworkStatusMonitor.getInstance().isConnected()) {
                WifiSettingsDialog.newInstance(false, null).showInActivity((FragmentActivity) getContext());
            } else if(item.hasAnyState()) {
                showResponseConfirm(item, responseType);
            } else {
                saveResponse(item, responseType);
            }
        }
    }

    /**
     * Writes the reply to the item, refreshes the buttons from it, sets the same value as item
     * flags and records it in responseState so that a repeat click is ignored.
     */
    private void saveResponse(EmailListItem entry, int responseType) {
        entry.setStateValue(responseType);
        updateResponseState(entry);
        item.setFlags(responseType);
        responseState = responseType;
    }

    private void showResponseConfirm(final EmailListItem entry,
                                     final int responseType) {
        String answerState = "";
        switch (responseType) {
            case 1:
                answerState = getResources().getString(R.string
                        .message_view_invite_accept);
                break;
            case 2:
                answerState = getResources().getString(R.string
                        .message_view_invite_maybe);
                break;
            case 3:
                answerState = getResources().getString(R.string
                        .message_view_invite_decline);
                break;
        }
        // The label of the chosen reply is inserted into the confirmation text; a type outside 1
        // to 3 leaves that label empty.
        String confirmText = getResources().getString(R.string.message_view_invite_toast_confirm, answerState);
        new InfoDialog().setTitle(confirmText).setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                saveResponse(entry, responseType);
            }
        }).setNegativeButton(R.string.dialog_negative_label, null).showInActivity((FragmentActivity) getContext());
    }
}
