/*
 * Groups the unsubscribe candidates that share a sender name and email behind one lead message and
 * its unsubscribe URL. Items are sorted by pinyin of the name and then the email, and equal when
 * both strings match. markUnsubscribed updates the lead message and every message added later
 * through addMessage.
 */
package com.eldaren.email.ui.subscribe;

import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.d.sort.PinyinConverter;
import com.eldaren.email.utils.email.ContactUtils;

import java.util.ArrayList;
import java.util.List;

class SenderItem implements Comparable {
    @Override
    public int compareTo(Object another) {
        // Ordering falls back to the email only when the pinyin names compare equal.
        return comparePinyin((SenderItem) another);
    }

    private IMessage message;
    private List<IMessage> messages;
    private String unsubscribeUrl;

    SenderItem(IMessage message, String unsubscribeUrl) {
        this.message = message;
        this.unsubscribeUrl = unsubscribeUrl;
        this.messages = new ArrayList<>();
    }

    String getEmail() {
        return message.getDisplayEmail();
    }

    String getUnsubscribeUrl() {
        return unsubscribeUrl;
    }

    String getName() {
        return ContactUtils.getFromDisplayName(message);
    }

    long getDate() {
        // The value is the owning account's id, which the adapter passes to the unsubscribe call.
        return message.getAccount().getId();
    }

    void markUnsubscribed() {
        // 2 * 1024 * 1024 = 2097152, applied to the lead message first and then to each grouped
        // message.
        message.setSizeLimit(2 * 1024 * 1024);
        for (IMessage message : messages) {
            message.setSizeLimit(2 * 1024 * 1024);
        }
    }

    /**
     * Messages added here share this item's sender but not its URL; the lead message's URL stays
     * the one used.
     */
    void addMessage(IMessage message) {
        messages.add(message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SenderItem that = (SenderItem) o;
        // Each getter call recomputes its value from the lead message, so equality follows the
        // message's current display name and email.
        return (getEmail() != null ? getEmail().equals(that.getEmail()) : that.getEmail() == null) &&
                (getName() != null ? getName().equals(that.getName()) : that.getName() == null);
    }

    @Override
    public int hashCode() {
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (getEmail() != null ? getEmail().hashCode() : 0);
        return result;
    }

    private String pinyinKey() {
        return PinyinConverter.toPinyin(getName()) + PinyinConverter.toPinyin(getEmail());
    }

    public int comparePinyin(SenderItem another) {
        // The lead message's sender name and email are compared by their pinyin strings.
        int byName = String.valueOf(PinyinConverter.toPinyin(getName()))
                .compareTo(String.valueOf(PinyinConverter.toPinyin(another.getName())));
        if (byName != 0) return byName;
        return String.valueOf(PinyinConverter.toPinyin(getEmail()))
                .compareTo(String.valueOf(PinyinConverter.toPinyin(another.getEmail())));
    }
}
