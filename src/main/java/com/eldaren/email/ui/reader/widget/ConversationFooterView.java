/*
 * Backs the reply, reply-all and forward bar at the end of a conversation. It takes its message
 * and account either from a bound footer item through onItem or directly through setMessage. It
 * enables the three buttons only when the message may be answered. A click records an analytics
 * event, then hands the message and its account id to the delegate. When bound to an item, it also
 * writes its own height into that item after each layout.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.ConversationFooterItem;

public class ConversationFooterView extends RelativeLayout implements View.OnClickListener,
        TypedItemCallback<ConversationFooterItem> {

    private MessageItem message;
    private Container account;
    private ExpandListener delegate;

    private Button replyButton;

    private Button replyAllButton;

    private Button forwardButton;

    private ConversationFooterItem conversation;

    public ConversationFooterView(Context context) {
        super(context);
    }

    public ConversationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            replyButton = (Button) ViewUtils.findChildView(this, R.id.conversation_reply);
            replyAllButton = (Button) ViewUtils.findChildView(this, R.id.conversation_reply_all);
            forwardButton = (Button) ViewUtils.findChildView(this, R.id.conversation_forward);
            replyButton.setOnClickListener(this);
            replyAllButton.setOnClickListener(this);
            forwardButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the laid-out height to the item after every layout; the bound item must also be a
        // BaseItem or the cast fails.
        if (conversation != null) {
            ((BaseItem) conversation).setPosition(getHeight());
        }
    }

    private void onReply() {
        AnalyticsTracker.trackEvent(getContext(), "reader_footer_ops",
                "click_reply");
        // The delegate must be set before any click, as it is used without a null check; false
        // here marks a plain reply, while onReplyAll passes true.
        delegate.onExpandChanged(message, false, getAccountId());
    }

    private void onReplyAll() {
        AnalyticsTracker.trackEvent(getContext(), "reader_footer_ops",
                "click_reply_all");
        delegate.onExpandChanged(message, true, getAccountId());
    }

    private void onForward() {
        AnalyticsTracker.trackEvent(getContext(), "reader_footer_ops",
                "click_forward");
        delegate.onExpand(message, getAccountId());
    }

    public void setConversationFooterViewDelegate(ExpandListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onItem(ConversationFooterItem item) {
        // Rebinding an equal item returns early, keeping the current message and account and
        // skipping the button refresh.
        if (conversation != null && conversation.equals(item)) {
            return;
        }
        conversation = item;
        account = conversation.getAccount();
        message = conversation.getThread();
        updateButtons();
    }

    @Override
    public void onItemChanged() {
        updateButtons();
    }

    /**
     * The message must not be null, since its account is read first. An item bound earlier stays
     * bound, so updateButtons still turns the row invisible.
     */
    public void setMessage(MessageItem message) {
        this.account = message.getAccount();
        this.message = message;
        updateButtons();
    }

    private long getAccountId() {
        // Returns -1 when no account is set, so the delegate always receives a number.
        return null == account ? -1 : account.getId();
    }

    private void updateButtons() {
        if (null == message) {
            // With no message, there is nothing to answer, so the whole bar is removed from
            // layout.
            setVisibility(View.GONE);
        } else {
            // A footer row bound to an item is an invisible placeholder under the floating footer,
            // whose visibility its fragment sets.
            if (conversation != null) {
                setVisibility(View.INVISIBLE);
            }
            boolean canRely = canReply();
            replyButton.setEnabled(canRely);
            replyAllButton.setEnabled(canRely);
            forwardButton.setEnabled(canRely);
        }
    }

    private boolean canReply() {
        // Unencrypted messages can always be answered. An encrypted one can be answered only when
        // it is decrypted and MailHelper.isContentReady reports false; every other encrypted case
        // disables the buttons.
        if (!message.isEncrypted()) {
            return true;
        } else {
            if (message.isEncrypted() && message.isDecrypted() && !MailHelper.isContentReady(message)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.conversation_reply) {
            onReply();
        } else if (id == R.id.conversation_reply_all) {
            onReplyAll();
        } else if (id == R.id.conversation_forward) {
            onForward();
        }
    }

    public MessageItem getMessage() {
        return message;
    }

}
