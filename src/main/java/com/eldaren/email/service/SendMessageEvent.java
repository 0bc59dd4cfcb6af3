/*
 * Immutable value pairing a message with its send time and deadline; the null check needs
 * assertions enabled.
 */
package com.eldaren.email.service;

import com.eldaren.email.model.Message;

class SendMessageEvent {
    final Message message;
    final long sendTime;
    final long deadline;

    SendMessageEvent(Message msg, long time, long endTime) {
        assert msg != null;
        this.message = msg;
        this.sendTime = time;
        this.deadline = endTime;
    }
}
