/*
 * Send status that a save state derives from a message's mailbox type.
 */
package com.eldaren.email.ui.reader.multiple;

public enum ConversationAdapter$SendState {
    NO_SEND,
    SCHEDULED,
    SENDING,
    SENDED;
}
