/*
 * Base view for a message header in the reader. It inflates the layout the subclass names, looks
 * up the sender, label, time, recipient and importance views, and offers helpers that subclasses
 * use to fill them from the bound MessageItem. refreshState turns the message's task, sending and
 * draft flags and its presence in the MailStore into a numeric state, and calls onStateChanged
 * when that state changes. Recipient text is built by bindRecipients through buildRecipientSpan,
 * which shortens each name with formatSender. A message must be bound before any helper that reads
 * message runs, and headerDelegate must be set before formatSender runs.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Message2;
import com.eldaren.email.sync.model.TaskHolder;
import com.eldaren.email.sync.model.TaskState2;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MeetingTextFormatter;

public abstract class MessageHeaderView2 extends LinearLayout {
    static protected AbsoluteSizeSpan nameSpan = new AbsoluteSizeSpan(12, true);
    /**
     * -1 never matches a computed state (0, 1, 2, 4 or 5), so the first refreshState always calls
     * onStateChanged.
     */
    protected int messageState = -1;
    protected HeaderDelegate headerDelegate;
    protected TextView senderView;
    protected TextView senderLabelView;
    protected TextView timeView;
    protected ImageView importanceView;
    protected View toContainerView;
    protected TextView toView;
    protected MessageItem message;
    private static ForegroundColorSpan meSpan;
    static {
        if (AppRuntime.isInitialized()){
            Context context = AppRuntime.getContext();
            meSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black));
        }
    }

    public MessageHeaderView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        // getViewId is called from this constructor before the subclass's own field initializers
        // run, so it must return the layout id without relying on subclass fields.
        LayoutInflater.from(context).inflate(this.getViewId(), this);
        senderView = (TextView) ViewUtils.findOptionalView(this, R.id.sender);
        senderLabelView = (TextView) ViewUtils.findOptionalView(this, R.id.sender_label);
        timeView = (TextView) ViewUtils.findOptionalView(this, R.id.time);
        toContainerView = ViewUtils.findOptionalView(this, R.id.to_container);
        toView = (TextView) ViewUtils.findOptionalView(this, R.id.to);
        importanceView = (ImageView) ViewUtils.findOptionalView(this, R.id.importance);
    }

    public MessageHeaderView2(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MessageHeaderView2(Context context) {
        this(context, null);
    }

    public void refreshState(){
        // onStateChanged runs only when the state differs from the last one stored, so repeated
        // refreshes of an unchanged message do no extra work.
        int state = getMessageState();
        // state 5 (new message being sent) is always refreshed
        if(messageState != state || messageState == 5){
            messageState = state;
            onStateChanged();
        }
    }

    protected void forceRefreshState() {
        // Unlike refreshState, this always stores the state and notifies, even when nothing
        // changed.
        messageState = getMessageState();
        onStateChanged();
    }

    public void setHeaderDelegate(HeaderDelegate headerDelegate) {
        this.headerDelegate = headerDelegate;
    }

    protected abstract int getViewId();

    public abstract void onBind(MessageItem message);

    public abstract void onStateChanged();

    protected boolean bindMessage(MessageItem message) {
        // Compares by reference, so a distinct but equal MessageItem counts as a new binding and
        // returns true.
        if(this.message == null || this.message != message){
            this.message = message;
            return true;
        }

        return false;
    }

    protected void updateImportance() {
        // Importance 0 shows the low icon and 2 shows the high icon; any other value hides the
        // icon.
        switch(message.getImportance()){
            case 0:
                importanceView.setVisibility(View.VISIBLE);
                importanceView.setImageResource(R.drawable.ic_importance_low);
                break;
            case 2:
                importanceView.setVisibility(View.VISIBLE);
                importanceView.setImageResource(R.drawable.ic_importance_high);
                break;
            default:
                importanceView.setVisibility(View.GONE);
        }
    }

    /**
     * Answers whether an address belongs to the user and whether the header is in secure mode.
     */
    static interface HeaderDelegate {
        boolean isMyAddress(String address);
        boolean isSecureMode();
    }

    protected void bindRecipients(TextView recipientView, int availableWidth){
        // Joins to and then cc, each followed by a comma. For example, to "A" and cc "B" give
        // "A,B,", which splitAddresses then parses.
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(message.getTo())){
            sb.append(message.getTo()).append(",");
        }
        if(!TextUtils.isEmpty(message.getCc())){
            sb.append(message.getCc()).append(",");
        }
        //If neither to nor cc names are present, fall back to the internal recipients.
        if(TextUtils.isEmpty(sb) && !TextUtils.isEmpty(message.getBcc())){
            sb.append(message.getBcc());
        }
        SpannableStringBuilder ssb = buildRecipientSpan(sb.toString(), availableWidth);
        // The "to" label is inserted after the span is built, so it does not count against
        // availableWidth.
        ssb.insert(0, getResources().getString(R.string.message_normal_view_to_label));
        recipientView.setText(ssb);
    }

    /**
     * Keeps the text before '@' and shortens anything longer than 10 characters. Example: "Project
     * Team Leads" (18) is cut at the first space to "Project", while "Administrators" (14) has no
     * space and becomes "Adminis..." (7 characters plus an ellipsis). Empty or null input gives
     * "".
     */
    private String shortenAddress(String address) {
        String result = "";
        if(TextUtils.isEmpty(address)){
            return result;
        }

        if(address.contains("@")){
            result = address.substring(0, address.indexOf('@'));
        } else {
            result = address;
        }
        if(result.length() > 10){
            if(result.contains(" ")){
                result = result.substring(0, result.indexOf(' '));
            }
            if(result.length() > 10){
                result = result.subSequence(0, 7) + "...";
            }
        }

        return result;
    }

    protected String formatSender(final ServerConfig sender) {
        // The user's own address shows the localized "me" string, and other senders show their
        // display name; both then pass through shortenAddress. A null sender gives "".
        return sender != null ? shortenAddress(headerDelegate.isMyAddress(sender.getAddress())? getResources().getString(R.string.message_display_name_me) : MeetingTextFormatter.getAddressDisplayName(sender)) : "";
    }

    /**
     * numRecipientsToBuild is used as a character budget and compared with the running length of
     * the shortened names. Example with a budget of 20: a 10-character name fits and brings the
     * length to 11, a 7-character name brings it to 19, and a 5-character name reaches 24 and is
     * dropped.
     */
    protected SpannableStringBuilder buildRecipientSpan(String recipients, int numRecipientsToBuild) {
        if(recipients == null) {
            return new SpannableStringBuilder("");
        }
        String acctName = null;
        SpannableString meSpannable = null;
        String senderConsolidatedLine = "";
        String senderFullLine = "";
        int currentRecipientsLength = 0;
        boolean hasMe = false;
        int numProcessed = 0;
        int numAdded = 0;
        // The folder name is compared with each address to spot the user's own address.
        if (message.getFolder() != null) {
            acctName = message.getFolder().getName();
        }
        SpannableStringBuilder sender;
        EmailAddress[] addresses = EmailAddress.splitAddresses(recipients);
        for(EmailAddress address : addresses) {
            // Only the first match becomes "me". Later matching addresses go through formatSender
            // like any other address.
            if(!hasMe && acctName != null && TextUtils.equals(address.getAddress(), acctName)) {
                hasMe = true;
                numProcessed++;
                // "me" always counts as added and uses 2 characters of the budget, whatever the
                // length of the localized string.
                currentRecipientsLength += 2; // "me" = 2
                numAdded++;
            } else {
                String addressStr = formatSender(address);
                currentRecipientsLength += addressStr.length();
                numProcessed++;
                // A name that overflows is dropped, but its length stays in the running total.
                // Because the total only grows, every later name is dropped too, even short ones.
                if (currentRecipientsLength <= numRecipientsToBuild) {
                    senderConsolidatedLine += addressStr;
                    senderConsolidatedLine += ", ";
                    numAdded++;
                    currentRecipientsLength += 1; // add 1 for ","
                }
            }
        }

        if (hasMe){
            meSpannable = ViewUtils.styledText(meSpan, getResources().getString(R.string.message_display_name_me));
        }
        sender = new SpannableStringBuilder("");
        // "me" is always shown first, wherever it appeared in the list.
        if (meSpannable != null) {
            sender.append(meSpannable);
        }
        if(!TextUtils.isEmpty(senderConsolidatedLine)) {
            if(meSpannable != null) {
                sender.append(", ");
            }
            if(senderConsolidatedLine.endsWith(", ")) {
                senderFullLine = senderConsolidatedLine.substring(0, senderConsolidatedLine.length() - ", ".length());
            } else {
                senderFullLine = senderConsolidatedLine;
            }
            sender.append(senderFullLine);
        }
        // The count of all processed recipients is appended when there are more than three, or
        // when any name was dropped. For example, five names that all fit still get the count 5.
        if (numProcessed > 3 || numAdded < numProcessed) {
            sender.append(String.format(getContext().getString(R.string.message_view_recipients),
                    numProcessed));
        }

        return sender;
    }

    // 4: failed, 5: new and sending, 2: sending, 1: draft, 0: other (received or sent)
    private int getMessageState(){
        // A missing store entry (EntityException) counts as failed. Failure takes precedence over
        // sending, and sending over draft.
        boolean hasError = false;
        try{
            // The looked-up message is not used; only whether the lookup throws matters.
            MailStore.getInstance().getMessageById(message.getId2());
        } catch (EntityException e) {
            hasError = true;
        }

        int state;
        TaskHolder details = message.getTask();
        TaskState2 status = details != null ? details.getStatus() : null;
        if(status == TaskState2.FAIL || status == TaskState2.FAIL_WAIT_RETRY || hasError) {
            state = 4;
        } else if(message.isSending()) {
            // A sending message that already has an id gets state 5, which refreshState
            // re-notifies every time.
            if(message.hasId()) {
                state = 5;
            } else {
                state = 2;
            }
        } else if(message.isDraft()){
            state = 1;
        } else {
            state = 0;
        }

        return state;
    }
}
