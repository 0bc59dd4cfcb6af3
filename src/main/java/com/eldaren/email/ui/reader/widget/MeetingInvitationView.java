/*
 * Renders a meeting invitation card and sends the user's accept, maybe or decline reply. bind asks
 * MeetingTextFormatter for a MessageSummary of the delegate's message and fills the text fields
 * only when that summary is flagged. The summary's count field then holds the current reply state,
 * which updateView turns into status text and button enablement. A reply is checked against the
 * delegate's current response and the network, and confirmed by dialog if a reply was already
 * sent. It is then written to this view, the message and the delegate, in that order. The hosting
 * context must be a FragmentActivity, since dialogs and the calendar launch cast it.
 */
package com.eldaren.email.ui.reader.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.IntentLauncher;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.contact.DateParser;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.mailutil.MessageSummary;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.WifiSettingsDialog;

public class MeetingInvitationView extends LinearLayout implements View.OnClickListener {

    private TextView monthView;
    private TextView dayView;
    private TextView dateView;
    private TextView locationView;
    private TextView participantView;
    private TextView statusView;
    private View acceptButton;
    private View maybeButton;
    private View declineButton;
    private TextView calendarButton;
    private MeetingInvitationDelegate delegate;
    private MessageSummary meetingInfo;

    public MeetingInvitationView(Context context) {
        this(context, null);
    }

    public MeetingInvitationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeetingInvitationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout is inflated into this view in the constructor, so the child lookups below can
        // run at once rather than in onFinishInflate.
        LayoutInflater.from(context).inflate(R.layout.message_invitation, this);

        if (!isInEditMode()) {
            monthView = (TextView) ViewUtils.findChildView(this, R.id.invite_month);
            dayView = (TextView) ViewUtils.findChildView(this, R.id.invite_day);
            dateView = (TextView) ViewUtils.findChildView(this, R.id.invite_date);
            locationView = (TextView) ViewUtils.findChildView(this, R.id.invite_location);
            participantView = (TextView) ViewUtils.findChildView(this, R.id.invite_participant);
            statusView = (TextView) ViewUtils.findChildView(this, R.id.status);
            acceptButton = ViewUtils.findChildView(this, R.id.accept);
            maybeButton = ViewUtils.findChildView(this, R.id.maybe);
            declineButton = ViewUtils.findChildView(this, R.id.decline);
            calendarButton = (TextView) ViewUtils.findChildView(this, R.id.invite_calendar);

            acceptButton.setOnClickListener(this);
            declineButton.setOnClickListener(this);
            maybeButton.setOnClickListener(this);
            calendarButton.setOnClickListener(this);
        }
    }

    /**
     * Returns false when the summary is not flagged, leaving the fields unset so the caller can
     * skip the card. The delegate and summary are stored before that check.
     */
    public boolean bind(MeetingInvitationDelegate delegate) {
        this.delegate = delegate;
        this.meetingInfo = MeetingTextFormatter.buildMeetingInfo(delegate.getThread());
        if (!meetingInfo.flagged) {
            return false;
        }
        monthView.setText(meetingInfo.title);
        dayView.setText(meetingInfo.sender);
        dateView.setText(meetingInfo.preview, TextView.BufferType.SPANNABLE);
        locationView.setText(meetingInfo.snippet);
        participantView.setText(meetingInfo.body);
        updateView();
        return true;
    }

    private void updateView() {
        // A zero count means no reply has been sent yet; any other value selects the replied
        // status text.
        String status = meetingInfo.count == 0 ? getContext().getResources().getString(
                R.string.message_view_invite_text) : getContext().getResources().getString(
                R.string.message_view_invite_text_replied);
        statusView.setText(status);
        // Each button is disabled only when count equals the value tied to it, so the option
        // already chosen cannot be sent again while the other two stay enabled.
        acceptButton.setEnabled(meetingInfo.count != 128);
        maybeButton.setEnabled(meetingInfo.count != 512);
        declineButton.setEnabled(meetingInfo.count != 256);
        MessageItem meeting = delegate.getThread();
        // The calendar shortcut is shown only when the message's account reports isBusy.
        if (meeting.getAccount().isBusy()) {
            calendarButton.setVisibility(View.VISIBLE);
        } else {
            calendarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // response codes: 1 accept, 2 maybe, 3 decline
        if (viewId == R.id.invite_calendar) {
            openCalendar();
        } else if (viewId == R.id.accept) {
            respond(1);
        } else if (viewId == R.id.maybe) {
            respond(2);
        } else if (viewId == R.id.decline) {
            respond(3);
        }
    }

    private void openCalendar() {
        MessageItem meeting = delegate.getThread();
        HeaderParams params = new HeaderParams(meeting.getMeetingInfo());
        // DTSTART is read from the message's meeting-info header parameters; without it, no
        // calendar opens and only a warning is logged.
        String dstart = params.getParam("DTSTART");
        if (null != dstart) {
            long defaultDate = DateParser.parseExtendedDate(dstart).getTimeInMillis();
            // 打开这个日期
            IntentLauncher.openCalendarAt((Activity) getContext(), defaultDate);
        } else {
            Logger2.warn(Logger2.LogCategory.READER, "meetingInfo without DTSTART " + meeting.getMeetingInfo());
        }
    }

    private void respond(final int response) {
        // Choosing the option the delegate already holds does nothing. Network state is refreshed
        // just before it is read. With no connection, a Wi-Fi settings dialog is shown and the
        // reply is dropped.
        if (delegate.getResponse() != response) {
            NetworkStatusMonitor.getInstance().refresh();
            if (!NetworkStatusMonitor.getInstance().isConnected()) {
                WifiSettingsDialog.newInstance(false, null).showInActivity((FragmentActivity) getContext());
                return;
            }
            // A nonzero count means an earlier reply exists, so changing it goes through a
            // confirmation dialog first.
            if (meetingInfo.count != 0) {
                confirmResponse(response);
            } else {
                sendResponse(response);
            }
        }
    }

    private void confirmResponse(final int response) {
        // A code outside 1 to 3 leaves this label empty in the confirmation text. Only the
        // positive button sends the reply; the negative button has no listener.
        String responseType = "";
        switch (response) {
            case 1: {
                responseType = getContext().getString(R.string.message_view_invite_accept);
                break;
            }
            case 2: {
                responseType = getContext().getString(R.string.message_view_invite_maybe);
                break;
            }
            case 3: {
                responseType = getContext().getString(R.string.message_view_invite_decline);
                break;
            }
        }
        String message = getContext().getString(R.string.message_view_invite_toast_confirm,
                responseType);
        new InfoDialog().setTitle(
                message).setPositiveButton(R.string.dialog_positive_label, new BaseDialog.DialogClickListener() {

            @Override
            public void onButtonClick(BaseDialog baseDialog, int which) {
                sendResponse(response);
            }
        }).setNegativeButton(R.string.dialog_negative_label, null).showInActivity((FragmentActivity) getContext());
    }

    private void sendResponse(int response) {
        // The local status is updated first so the buttons reflect the choice at once; then the
        // message and the delegate record the same code.
        applyStatus(response);
        this.delegate.getThread().setMeetingResponse(response);
        this.delegate.setResponse(response);
    }

    private void applyStatus(final int response) {
        // Turns the 1-to-3 response code into the form that updateView compares against.
        meetingInfo.count = MailUtils.toFlagMask(response);
        updateView();
    }

    public interface MeetingInvitationDelegate {

        MessageItem getThread();

        int getResponse();

        void setResponse(int response);
    }

}
