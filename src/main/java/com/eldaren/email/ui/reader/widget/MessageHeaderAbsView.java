/*
 * Base header view for one message. A subclass supplies the layout and refreshViews, while this
 * class finds the sender, recipient, cc, date and details children and provides address
 * formatting. refreshIfStateChanged redraws only when a numeric state derived from the message's
 * mailbox changes. The formatting and state code read message and headerDelegate without null
 * checks, so both must be set first.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.ContactUtils;
import com.eldaren.email.utils.email.UiUtilities;

public abstract class MessageHeaderAbsView extends LinearLayout {
    protected TextView senderView;
    protected TextView recipientsView;
    protected TextView dateView;
    protected View detailsView;
    protected MessageHeaderAbsView$IHeaderDelegate headerDelegate;
    protected IMessage message;
    /**
     * -1 never matches a value from getMessageState, which returns 0, 1, 2, 4 or 5, so the first
     * refreshIfStateChanged always redraws.
     */
    protected int messageState = -1;
    /**
     * Built once, when the class loads, from the application's highlight color and shared by every
     * header; it marks the self entry in address lists.
     */
    private static ForegroundColorSpan highlightSpan =
        new ForegroundColorSpan(ContextCompat.getColor(
            UIEnvironmentUtils.getContext(), R.color.highlight));
    protected static AbsoluteSizeSpan smallSizeSpan = new AbsoluteSizeSpan(12, true);

    protected TextView ccView;

    public MessageHeaderAbsView(Context context) {
        this(context, null);
    }

    public MessageHeaderAbsView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, -1);
    }

    public MessageHeaderAbsView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setOrientation(VERTICAL);
        // getViewId runs inside the constructor, before subclass field initializers, so it must
        // not depend on subclass fields.
        LayoutInflater.from(context).inflate(getViewId(), this);

        senderView = (TextView) UiUtilities.findViewOrNull(this, R.id.sender);
        recipientsView = (TextView) UiUtilities.findViewOrNull(this, R.id.recipients);
        dateView = (TextView) UiUtilities.findViewOrNull(this, R.id.date);
        detailsView = UiUtilities.findViewOrNull(this, R.id.details);
        ccView = (TextView) UiUtilities.findViewOrNull(this, R.id.cc);
    }

    protected abstract int getViewId();

    public void refreshIfStateChanged() {
        int state = getMessageState();

        // State 5 (encrypted message) is always refreshed.
        if (messageState != state || messageState == 5) {
            messageState = state;
            refreshViews();
        }
    }

    protected void forceRefresh() {
        messageState = getMessageState();
        refreshViews();
    }

    public abstract void refreshViews();

    public void setHeaderDelegate(MessageHeaderAbsView$IHeaderDelegate delegate) {
        headerDelegate = delegate;
    }

    protected boolean setMessageIfChanged(IMessage message) {
        // Compares by reference: an equal but distinct object counts as a change, and setting null
        // always reports a change.
        if (this.message != null && this.message == message) {
            return false;
        } else {
            this.message = message;
            return true;
        }
    }

    protected void bindField(String addresses, View wrapper, TextView textView, int length, boolean onlyShowSelf) {
        SpannableStringBuilder display = formatAddresses(addresses, length);
        // The wrapper is hidden only when nothing was formatted and onlyShowSelf is set.
        if (display.length() == 0 && onlyShowSelf) {
            wrapper.setVisibility(View.GONE);
        } else {
            wrapper.setVisibility(View.VISIBLE);
        }
        textView.setText(display);
    }

    /**
     * Keeps the part before '@', then for names over 10 characters keeps the first word, and if
     * the name is still over 10 characters keeps 7 characters plus "...". Example:
     * "abcdefghijklmn@host" becomes "abcdefghijklmn", which has no space, so it ends as
     * "abcdefg...".
     */
    private String shortenName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "";
        } else {
            if (name.contains("@")) {
                name = name.substring(0, name.indexOf('@'));
            }

            if (name.length() > 10) {
                if (name.contains(" ")) {
                    name = name.substring(0, name.indexOf(' '));
                }

                if (name.length() > 10) {
                    name = name.subSequence(0, 7) + "...";
                }
            }
        }
        return name;
    }

    @NonNull
    protected String formatAddress(@Nullable IAddress address) {
        final String displayName;
        if (address != null) {
            displayName = shortenName(headerDelegate.isSelfAddress(address.getAddress()) ?
                    getResources().getString(R.string.self_address)
                    : ContactUtils.getAddressDisplayName(address));
        } else {
            displayName = "";
        }
        return displayName;
    }

    /**
     * length is a character budget for the names. Example with length 20: a self match costs 2,
     * "Alice" 5 plus 1 for its separator, and "Bob" 3 plus 1, for a running count of 12, so all
     * are shown. A fourth name of 10 characters raises the count to 22 and is dropped; since the
     * count only grows, every later name is dropped too, and the suffix then carries the total of
     * 4.
     */
    protected SpannableStringBuilder formatAddresses(@Nullable String addresses, int length) {
        String addressesText = "";
        SpannableStringBuilder stringBuilder;
        if (addresses == null) {
            return new SpannableStringBuilder("");
        }

        String accountAddress = (message.getAccount() == null) ? null : message.getAccount().getEmailAddress();

        boolean hasSelf = false;
        int total = 0;
        int count = 0;
        int used = 0;

        Address[] addressArray = Address.unpackAddresses(addresses);
        for (Address address : addressArray) {
            // Only the first exact match of the account address becomes the highlighted self
            // entry. It is counted and shown even past the budget, while later duplicates go
            // through formatAddress.
            if (!hasSelf && accountAddress != null && TextUtils.equals(address.getAddress(), accountAddress)) {
                hasSelf = true;
                ++total;
                ++count;
                used += 2;
                continue;
            }

            String displayName = formatAddress(address);
            used += displayName.length();
            ++total;
            if (used > length) continue;

            addressesText += displayName;
            addressesText += ", ";
            ++used;
            ++count;
        }

        SpannableString self = null;
        if (hasSelf) {
            self = UiUtilities.createSpannable(highlightSpan, getResources().getString(R.string.self_address));
        }
        stringBuilder = new SpannableStringBuilder("");
        if (self != null) stringBuilder.append(self);
        if (!TextUtils.isEmpty(addressesText)) {
            if (self != null) stringBuilder.append(", ");
            stringBuilder.append(addressesText.endsWith(", ") ? addressesText.substring(0, addressesText.length() - 2) : addressesText);
        }
        // The suffix appears when there are more than three addresses or any were dropped, and it
        // carries the total count.
        if (total > 3 || count < total) {
            stringBuilder.append(String.format(getContext().getString(R.string.show_longpress_for_all_recipients), total));
        }
        return stringBuilder;
    }

    /**
     * Returns 4 if the mailbox type is 257 or the lookup throws EntityNotFoundException, 5 or 2
     * for mailbox type 4 depending on encryption, 1 for type 3, and 0 otherwise, including when
     * there is no mailbox.
     */
    private int getMessageState() {
        boolean notFound = false;
        try {
            UnitedAccount.getInstance().getMessageById(message.getMessageId());
        } catch (EntityNotFoundException ex) {
            notFound = true;
        }
        IMailbox mailbox = message.getMailbox();
        int state = 0;
        if ((mailbox != null && mailbox.getType() == 257) || notFound) {
            state = 4;
        } else if (mailbox != null && mailbox.getType() == 4) {
            state = message.isEncrypted() ? 5 : 2;
        } else if (mailbox != null && mailbox.getType() == 3) {
            state = 1;
        }
        return state;
    }

    public abstract void bindMessage(IMessage message);
}
