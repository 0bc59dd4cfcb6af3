/*
 * List item for a meeting invitation: the meeting_info layout is inflated into bottomLayout,
 * showing location, time and three response buttons. updateState fills the texts and, in a
 * conversation, sets selectedOption and the buttons from the item's response flags. A button click
 * marks the item read and goes through updateSubjectText, which does nothing when the code matches
 * selectedOption. Otherwise it checks the network and either asks for confirmation, if a response
 * exists already, or calls applyResponse at once.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.ui.dialog.NoNetworkDialog;
import com.eldaren.email.ui.list.item.DisplayItem;
import com.eldaren.email.utils.common.ConnectivityUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.Collections;
import java.util.List;

class EmailInvitationItemView extends EmailItemView implements View.OnClickListener,
        IReducibleView {
    private final TextView titleView;
    private final TextView subtitleView;
    private final View acceptView;
    private final View tentativeView;
    private final View declineView;
    /**
     * Stays 0 until updateSelection or applyResponse runs, so before then any button code counts
     * as a change.
     */
    private int selectedOption = 0;

    EmailInvitationItemView(Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.meeting_info, bottomLayout, true);
        titleView = (TextView) UiUtilities.findView(this, R.id.meeting_title);
        subtitleView = (TextView) UiUtilities.findView(this, R.id.meeting_subtitle);
        acceptView = UiUtilities.findView(this, R.id.accept);
        tentativeView = UiUtilities.findView(this, R.id.tentative);
        declineView = UiUtilities.findView(this, R.id.decline);
        acceptView.setOnClickListener(this);
        tentativeView.setOnClickListener(this);
        declineView.setOnClickListener(this);
    }

    @Override
    protected boolean isFlagged() {
        return displayItem.isMeeting();
    }

    @Override
    public void updateState(boolean isConversation, boolean isRtl) {
        if (!displayItem.isMeeting()) {
            bottomLayout.setVisibility(GONE);
            return;
        }

        titleView.setText(displayItem.getMeetingLocation());
        if (!TextUtils.isEmpty(displayItem.getMeetingTime())) {
            subtitleView.setText(displayItem.getMeetingTime());
        } else {
            subtitleView.setText("");
        }

        // Outside a conversation the button states and selectedOption are left as they were.
        if (isConversation) { // Refresh the selected state of the 3 options.
            updateSelection(displayItem);
        }
        bottomLayout.setVisibility(VISIBLE);
    }

    @Override
    public List<? extends View> getReducibleContainer() {
        return Collections.singletonList(bottomLayout);
    }

    private void updateSelection(DisplayItem item) {
        // Accepted is checked first, then declined, then tentative; the first flag found sets the
        // code.
        if (item.isMeetingAccepted()) {
            selectedOption = 1;
        } else if (item.isMeetingDeclined()) {
            selectedOption = 2;
        } else if (item.isMeetingTentative()) {
            selectedOption = 3;
        } else {
            selectedOption = 0;
        }
        acceptView.setActivated(item.isMeetingAccepted());
        tentativeView.setActivated(item.isMeetingDeclined());
        declineView.setActivated(item.isMeetingTentative());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.accept) {
            // Each of the three buttons marks the item read first, even if the response then
            // doesn't change.
            markRead();
            updateSubjectText(1);
        } else if (id == R.id.tentative) {
            markRead();
            updateSubjectText(2);
        } else if (id == R.id.decline) {
            markRead();
            updateSubjectText(3);
        }
    }

    private void updateSubjectText(int response) {
        if (!displayItem.isMeeting()) {
            rightLayout.setVisibility(GONE);
            return;
        }

        // Repeating the current selection is ignored, so no dialog or network check happens.
        if (selectedOption != response) {
            // The network state is refreshed first so that the availability check below uses the
            // current state.
            ConnectivityUtils.getInstance().updateNetworkState();
            if (!ConnectivityUtils.getInstance().isNetworkAvailable()) {
                NoNetworkDialog.showNoNetworkDialog(getContext(), false, null).showDialog();
                return;
            }
            // Changing an existing response needs confirmation; a first response is applied at
            // once.
            if (displayItem.hasMeetingResponse()) {
                confirmResponse(displayItem, response);
            } else {
                applyResponse(displayItem, response);
            }
        }
    }

    private void applyResponse(final DisplayItem item, final int response) {
        item.setMeetingFlags(response);
        updateSelection(item);
        displayItem.setFlag(response);
        // Recording the new code makes a repeat click on the same button a no-op.
        selectedOption = response;
    }

    private void confirmResponse(final DisplayItem item, final int response) {
        DialogCallback callback = new DialogCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                applyResponse(item, response);
            }

            @Override
            public void onDismiss() {

            }
        };

        String responseText = "";
        switch (response) {
            case 1:
                responseText = getResources().getString(R.string.action_accept);
                break;
            case 2:
                responseText = getResources().getString(R.string.action_decline);
                break;
            case 3:
                responseText = getResources().getString(R.string.action_tentative);
                break;
            // An unknown code leaves responseText empty, so the dialog message then gets an empty
            // string in its place.
            default:
                break;
        }
        String confirmMsg = getResources().getString(
                R.string.do_you_want_to_respond_meeting,
                responseText);
        InformationDialog.show(getContext(), null, callback, confirmMsg, true, true).showDialog();
    }

    @Override
    protected void updateSubject() {
        // Shows the preview as the content, with "" as the second argument.
        twoLineText.setContent(displayItem.getPreview(), "", false);
    }

}
