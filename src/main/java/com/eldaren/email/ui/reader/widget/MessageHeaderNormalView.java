/*
 * Shows the collapsed header of a message: a first line, a second line inside toContainerView, and
 * the time. onBind either calls refreshState or, when bindMessage returns true, forces a refresh
 * and rewrites the time. onStateChanged picks from messageState what the two lines show and their
 * colors, and shares the button rule of MessageHeaderView3. createAnimator fades in the time
 * together with the reply and details icons.
 */
package com.eldaren.email.ui.reader.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;

import java.text.SimpleDateFormat;

public class MessageHeaderNormalView extends MessageHeaderView3 {

    public MessageHeaderNormalView(Context context) {
        this(context, null);
    }

    public MessageHeaderNormalView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Outside the layout editor, applies reader text sizes and makes the whole header clickable; a
     * tap on the header reaches MessageHeaderView3.onClick, which sends any id other than the four
     * icons' to onCollapse.
     */
    public MessageHeaderNormalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            ReaderTextSizer textSizer = ReaderTextSizer.getInstance();
            textSizer.applyHeaderSize(senderView);
            textSizer.applyToSize(timeView);
            textSizer.applyLabelSize(toView);

            setOnClickListener(this);
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.message_header_normal_view;
    }

    @Override
    public void onBind(MessageItem message) {
        // bindMessage's result is negated here: false leads to refreshState only, true to a forced
        // refresh plus new time text.
        boolean messageChanged = !bindMessage(message);
        if (messageChanged) {
            refreshState();
        } else {
            forceRefreshState();
            timeView.setText(ViewUtils.formatDate(getContext(), this.message.getTimestamp(), true));
        }
    }

    @Override
    public void onStateChanged() {
        updateButtonVisibility(messageState);
        switch (messageState) {
            // Received and state-4 messages show the sender, or the "me" string when
            // headerDelegate recognizes the address; without a sender config, a name taken from
            // the message is used.
            case 0:
            case 4:
                final ServerConfig address = message.getServerConfig();
                if (address != null) {
                    if (headerDelegate.isMyAddress(address.getAddress())) {
                        senderView.setText(R.string.message_display_name_me);
                    } else {
                        senderView.setText(MeetingTextFormatter.getAddressDisplayName(address));
                    }
                } else {
                    // This cast requires the bound message to be a MessageDetails; any other
                    // MessageItem throws ClassCastException here.
                    senderView.setText(MeetingTextFormatter.getSenderName((MessageDetails) message));
                }
                senderView.setTextColor(ThemeColors.getPrimaryTextColor());

                bindRecipients(toView, 10);
                toView.setTextColor(ThemeColors.getSecondaryTextColor());
                // The container is shown again because state 1 hides it.
                toContainerView.setVisibility(VISIBLE);
                break;
            // Drafts show a fixed draft label in orange on the first line and hide the second
            // line.
            case 1:
                senderView.setText(R.string.message_header_draft);
                senderView.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.draft_orange));

                toContainerView.setVisibility(GONE);
                break;
            // While sending, the recipients move to the first line and the second line carries the
            // sending label in the highlight color.
            case 2:
                bindRecipients(senderView, 10);
                senderView.setTextColor(ThemeColors.getPrimaryTextColor());

                toView.setText(R.string.message_header_sending);
                toView.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.text_highlight));
                toContainerView.setVisibility(VISIBLE);
                break;
            // Scheduled messages format the send time as two-digit year, month, day and 24-hour
            // time in the app locale and insert it into the compose_scheduled_hint string.
            case 5:
                bindRecipients(senderView, 10);
                senderView.setTextColor(ThemeColors.getPrimaryTextColor());

                SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm",
                        AppRuntime.getLocale());
                toView.setText(String.format(getResources().getString(R.string.compose_scheduled_hint),
                        format.format(message.getScheduledTime())));
                toView.setTextColor(ContextCompat.getColor(
                        getContext(), R.color.text_highlight));
                toContainerView.setVisibility(VISIBLE);
                break;

        }
        // States other than 0, 1, 2, 4 and 5 leave both lines unchanged; importance is updated in
        // every state.
        updateImportance();
    }

    @Override
    public Animator createAnimator() {
        // The time and both icons turn transparent as soon as this is called, so the caller must
        // start the returned animator or they stay invisible; unlike the base version, view
        // visibility is not changed.
        timeView.setAlpha(0);
        replyButton.setImageAlpha(0);
        detailsButton.setImageAlpha(0);

        ObjectAnimator animator = ObjectAnimator.ofFloat(timeView, "alpha", 0, 1);
        // The icons follow the time's alpha, scaled to 0..255 and truncated; at alpha 0.5 they get
        // 127.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                replyButton.setImageAlpha((int) (timeView.getAlpha() * 255));
                detailsButton.setImageAlpha((int) (timeView.getAlpha() * 255));
            }
        });
        return animator;
    }
}
