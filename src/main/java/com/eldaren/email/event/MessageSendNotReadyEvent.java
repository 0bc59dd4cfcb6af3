/*
 * MESSAGE_SEND_NOT_READY event carrying the MessageItem passed to it.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.MessageItem;

public class MessageSendNotReadyEvent extends Event{
   public final MessageItem message;

   public MessageSendNotReadyEvent(final MessageItem message) {
      super(Event.EventType.MESSAGE_SEND_NOT_READY);
      this.message = message;
   }
}
