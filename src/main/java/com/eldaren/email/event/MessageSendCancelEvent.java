/*
 * MESSAGE_SEND_CANCEL event carrying the MessageItem and a flag, set by the poster, telling
 * whether the user cancelled it.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.MessageItem;

public class MessageSendCancelEvent extends Event{
   public final MessageItem message;
   public final boolean cancelledByUser;

   public MessageSendCancelEvent(final MessageItem message, final boolean cancelledByUser){
      super(Event.EventType.MESSAGE_SEND_CANCEL);
      this.message = message;
      this.cancelledByUser = cancelledByUser;
   }
}
