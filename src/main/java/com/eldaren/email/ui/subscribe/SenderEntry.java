/*
 * Groups the messages from one sender that carry unsubscribe information. The first message given
 * supplies the address, display name, account id and unsubscribe URL; later messages are only
 * collected so they can be flagged too. Equality and hash use the display name and address but not
 * the account, which SubscribeAdapter relies on when merging messages. Ordering compares pinyin
 * sort keys of the name, then of the address.
 */
package com.eldaren.email.ui.subscribe;

import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.contact.MeetingTextFormatter;

import java.util.ArrayList;
import java.util.List;

class SenderEntry implements Comparable {
    private MessageItem firstMessage;
    private List<MessageItem> messages;
    private String unsubscribeUrl;

    SenderEntry(MessageItem firstMessage, String unsubscribeUrl) {
        this.firstMessage = firstMessage;
        this.unsubscribeUrl = unsubscribeUrl;
        messages = new ArrayList<>();
    }

    String getAddress() {
        return firstMessage.getSender();
    }

    String getUnsubscribeUrl() {
        return unsubscribeUrl;
    }

    String getDisplayName() {
        // firstMessage must be a MessageDetails, or this cast throws ClassCastException.
        return MeetingTextFormatter.getSenderName((MessageDetails) firstMessage);
    }

    long getAccountId() {
        return firstMessage.getFolder().getId2();
    }

    void markUnsubscribed() {
        // SubscribeAdapter.loadSenders skips messages carrying this same flag value, so marked
        // messages drop out on the next load.
        firstMessage.addFlag(2097152);
        for (MessageItem message : messages) {
            message.addFlag(2097152);
        }
    }

    void addMessage(MessageItem message) {
        messages.add(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SenderEntry that = (SenderEntry) o;

        // Null addresses or names count as equal only to null, mirroring the null handling in
        // hashCode.
        if (getAddress() != null ? !getAddress().equals(that.getAddress()) : that.getAddress() != null)
            return false;
        return !(getDisplayName() != null ? !getDisplayName().equals(that.getDisplayName()) : that.getDisplayName() != null);

    }

    @Override
    public int hashCode() {
        int result = getDisplayName() != null ? getDisplayName().hashCode() : 0;
        result = 31 * result + (getAddress() != null ? getAddress().hashCode() : 0);
        return result;
    }

    public int compareSortKey(SenderEntry another) {
        // By name first; the address decides only among equal names.
        int byName = PinyinConverter.toSortKey(getDisplayName()).compareTo(PinyinConverter.toSortKey(another.getDisplayName()));
        return byName != 0 ? byName : PinyinConverter.toSortKey(getAddress()).compareTo(PinyinConverter.toSortKey(another.getAddress()));
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when compared with anything other than a SenderEntry.
        return compareSortKey((SenderEntry) another);
    }
}
