/*
 * Shows a compact message header in the reader: the sender or subject, time, and attachment and
 * signature icons. It builds on MessageHeaderView2, which takes this layout from getViewId and
 * holds the bound message, messageState and headerDelegate used here. onBind fills the per-message
 * fields, and onStateChanged picks the name text and its color.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.d.sort.MailUtils;

public class MessageHeaderSnippetView extends MessageHeaderView2 {
    protected ImageView attachmentIcon;
    protected ImageView signatureIcon;

    public MessageHeaderSnippetView(Context context) {
        this(context, null);
    }

    public MessageHeaderSnippetView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MessageHeaderSnippetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            // Both icons are optional lookups, and, like the text sizing in setupHeader, they run
            // only outside the layout editor.
            attachmentIcon = (ImageView) ViewUtils.findOptionalView(this, R.id.attachment);
            signatureIcon = (ImageView) ViewUtils.findOptionalView(this, R.id.item_signature);

            setupHeader();
        }
    }

    @Override
    protected int getViewId() {
        return R.layout.message_header_snippet_view;
    }

    @Override
    public void onBind(MessageItem messageItem) {
        // When bindMessage returns true, the state is force-refreshed and the time and icons are
        // set from the message. Otherwise only refreshState runs, and those fields keep their
        // earlier values. Importance is updated in both cases.
        if (bindMessage(messageItem)) {
            forceRefreshState();

            timeView.setText(ViewUtils.formatDate(getContext(), message.getTimestamp(), true));
            int attachVis = MailUtils.hasAttachments(message) ? View.VISIBLE : View.GONE;
            attachmentIcon.setVisibility(attachVis);

            ViewUtils.setVisibilityIfChanged(signatureIcon, ViewUtils.visibilityOf(message.isSigned()));
        } else {
            refreshState();
        }

        updateImportance();
    }

    private void setupHeader() {
        ReaderTextSizer sizer = ReaderTextSizer.getInstance();
        sizer.applySubjectSize(senderView);
        sizer.applyBodyPadding(timeView);
    }

    @Override
    public void onStateChanged() {
        // state 1 marks a draft
        if (messageState == 1) {
            senderView.setText(R.string.message_header_draft);
            senderView.setTextColor(ContextCompat.getColor(getContext(), R.color.draft_orange));
        } else {
            // In secure mode, the subject replaces the sender name.
            if (headerDelegate.isSecureMode()) {
                senderView.setText(message.getSubject());
                senderView.setTextColor(ThemeColors.getPrimaryTextColor());
            } else {
                ServerConfig sender = message.getServerConfig();
                // A message with no server config shows the unknown-sender string instead of a
                // formatted name.
                String name =
                        null != sender ? formatSender(sender) : getResources().getString(R.string.unknown_sender);
                senderView.setText(name);
                senderView.setTextColor(ThemeColors.getPrimaryTextColor());
            }
        }

        updateImportance();
    }
}
