/*
 * Renders a list row for a meeting invitation, with meeting details parsed from the item's loaded
 * message and three response buttons. The invitation layout is inflated into the inherited
 * primaryLayout. bind resets the response state, fills the reused MeetingDetail and highlights the
 * buttons from its response status bits. A button click maps to a response code (1 accept, 2
 * tentative, 3 decline). A repeat of the response already sent from this row is ignored, and a
 * change to an existing response first asks for confirmation. Otherwise the response is applied
 * locally and sent through the message.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.model.Message;
import com.eldaren.email.ui.dialog.DialogBase$DialogCallback;
import com.eldaren.email.ui.dialog.InformationDialog;
import com.eldaren.email.utils.email.MeetingDetail;
import com.eldaren.email.utils.email.MessageUtils;
import com.eldaren.email.utils.email.UiUtilities;

class EmailInvitationItemView extends ReducibleEmailItemView implements View.OnClickListener {

    private final TextView subjectView;

    private final TextView detailView;

    private final View acceptView;

    private final View tentativeView;

    private final View declineView;

    private final ImageView iconView;

    /**
     * A single instance is reused for every bind and filled in place by
     * MessageUtils.parseMeetingDetail, so it always reflects the item bound last.
     */
    private final MeetingDetail meetingDetail = new MeetingDetail();

    /**
     * Response code last sent from this row (1, 2 or 3), or 0 if none since the last bind; used
     * only to ignore repeated taps on the same button.
     */
    private int currentResponse = 0;

    EmailInvitationItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of primaryLayout and
        // findView can locate them under this view.
        inflater.inflate(R.layout.email_item_layout_invitation, primaryLayout, true);
        subjectView = (TextView) UiUtilities.findView(this, R.id.subject_text);
        detailView = (TextView) UiUtilities.findView(this, R.id.detail_text);
        acceptView = UiUtilities.findView(this, R.id.accept_button);
        tentativeView = UiUtilities.findView(this, R.id.tentative_button);
        declineView = UiUtilities.findView(this, R.id.decline_button);
        iconView = (ImageView) UiUtilities.findView(this, R.id.icon_image);

        // All three buttons share this view as listener, so onClick tells them apart by view id.
        acceptView.setOnClickListener(this);
        tentativeView.setOnClickListener(this);
        declineView.setOnClickListener(this);
    }

    @Override
    public void bind(EmailItem emailItem) {
        // Both response values are cleared before parsing, so each bind starts from no response
        // even when the row is recycled from another item.
        meetingDetail.responseStatus = 0;
        currentResponse = 0;
        try {
            Message message = emailItem.requireLoadedMessage();
            MessageUtils.parseMeetingDetail(message, meetingDetail);

            subjectView.setText(meetingDetail.uid);
            // The organizer icon is shown only when there is organizer text; otherwise both the
            // icon and the detail text are cleared.
            if (!TextUtils.isEmpty(meetingDetail.organizer)) {
                iconView.setVisibility(VISIBLE);
                detailView.setText(meetingDetail.organizer);
            } else {
                iconView.setVisibility(GONE);
                detailView.setText("");
            }

            refreshActivation();

            primaryLayout.setVisibility(VISIBLE);
        } catch (EntityNotFoundException e) {
            // If no message is loaded, the stack trace is printed and the views keep what they
            // showed before; primaryLayout is not made visible.
            e.printStackTrace();
        }
    }

    @Override
    protected View getContainerView() {
        return primaryLayout;
    }

    // Status bits: 0x80 accepted, 0x200 tentative, 0x100 declined
    private void refreshActivation() {
        // Each button tests only its own bit, so a status with several bits set activates several
        // buttons; a status of 0 activates none.
        acceptView.setActivated((meetingDetail.responseStatus & 0x80)
                == 0x80);
        tentativeView.setActivated((meetingDetail.responseStatus & 0x200)
                == 0x200);
        declineView.setActivated((meetingDetail.responseStatus & 0x100)
                == 0x100);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other id fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.accept_button:
                onResponseSelected(1);
                break;
            case R.id.tentative_button:
                onResponseSelected(2);
                break;
            case R.id.decline_button:
                onResponseSelected(3);
                break;
        }
    }

    private void onResponseSelected(final int response) {
        // currentResponse only changes after a send from this row, so a response recorded on the
        // message but not sent here still reaches the checks below.
        if (currentResponse == response) {
            return;
        }

        // Ask before changing a response that was already given
        if (meetingDetail.responseStatus != 0) {
            confirmResponse(response);
        } else {
            sendResponse(response);
        }
    }

    /**
     * Also called from the confirmation dialog's onConfirm. The buttons are updated before the
     * message lookup, so they change even if requireLoadedMessage throws. currentResponse is set
     * only after sendMeetingResponse returns.
     */
    final void sendResponse(int response) {
        try {
            applyResponse(response);

            Message message = emailItem.requireLoadedMessage();
            message.sendMeetingResponse(response);

            currentResponse = response;
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void applyResponse(final int response) {
        // MessageUtils.toResponseStatus turns the code into the status bits that refreshActivation
        // tests.
        meetingDetail.responseStatus = MessageUtils.toResponseStatus(response);
        refreshActivation();
    }

    private void confirmResponse(final int response) {
        // Only onConfirm sends. Cancelling or dismissing leaves the status and buttons unchanged.
        DialogBase$DialogCallback callback = new DialogBase$DialogCallback() {

            @Override
            public void onConfirm() {
                sendResponse(response);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onDismiss() {

            }
        };

        String responseString = "";
        // The code picks the localized label inserted into the hint. Example: code 3 gives the
        // calendar_decline string. Any other code leaves the label as "".
        switch (response) {
            case 1 :
                responseString = context.getString(R.string.calendar_accept);
                break;
            case 3 :
                responseString = context.getString(R.string.calendar_decline);
                break;
            case 2 :
                responseString = context.getString(R.string.calendar_tentative);
                break;
        }

        String message = context.getString(R.string.calendar_modify_response_hint, responseString);

        InformationDialog
                .create(getContext(), null, callback, message, true, true)
                .showDialog();
    }

    @Override
    protected void updateSubjectLines() {
        // The item's snippet holds the formatted subject line built by EmailItem.updateSubject,
        // including its no-subject placeholder.
        subjectText.setText(emailItem.getSnippet());
    }

}
