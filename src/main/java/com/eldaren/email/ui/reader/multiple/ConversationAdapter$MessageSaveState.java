/*
 * Snapshot of the message fields the conversation view shows, used to tell whether a message
 * changed in a way the view must reflect. The constructor reads everything once from an IMessage;
 * equals compares every field, with subject compared null-tolerantly by TextUtils.equals.
 */
package com.eldaren.email.ui.reader.multiple;

import android.text.TextUtils;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.model.IMessage;

public class ConversationAdapter$MessageSaveState {
    public ConversationAdapter$SendState sendState;
    public long scheduledTime;
    public boolean read;
    public boolean draft;
    public boolean marked;
    public boolean flagged;
    public String subject;

    public ConversationAdapter$MessageSaveState(IMessage message) {
        ConversationAdapter$SendState state;
        IMailbox mailbox = message.getMailbox();
        // Send state comes from the mailbox type: type 4 gives SCHEDULED for encrypted messages or
        // SENDING otherwise, type 5 gives SENDED, and any other type or a missing mailbox gives
        // NO_SEND.
        if(mailbox != null && mailbox.getType() == 4) {
            if (message.isEncrypted()) { // if a message is a type of scheduled
                state = ConversationAdapter$SendState.SCHEDULED;
            } else {
                state = ConversationAdapter$SendState.SENDING;
            }
        } else if (mailbox != null && mailbox.getType() == 5) {
            state = ConversationAdapter$SendState.SENDED;
        } else {
            state = ConversationAdapter$SendState.NO_SEND;
        }

        this.sendState = state;
        // Only scheduled messages keep a send date; all others store -1, so two unscheduled
        // snapshots never differ on this field.
        this.scheduledTime = this.sendState == ConversationAdapter$SendState.SCHEDULED ? message.getDateSent() : -1L;
        this.flagged = message.isFlagged();
        this.read = message.isRead();
        this.draft = message.isOutgoing();
        this.marked = message.isStarred();
        this.subject = message.getSubjectText();
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof ConversationAdapter$MessageSaveState) {
            ConversationAdapter$MessageSaveState other = (ConversationAdapter$MessageSaveState)o;
            return other.sendState == this.sendState && other.scheduledTime == this.scheduledTime && other.read == this.read && other.draft == this.draft && other.marked == this.marked && other.flagged == this.flagged && TextUtils.equals(other.subject, this.subject);
        } else {
            return false;
        }
    }
}
