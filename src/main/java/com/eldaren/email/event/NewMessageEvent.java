package com.eldaren.email.event;

import com.eldaren.email.sync.model.MessageItem;

public class NewMessageEvent extends Event{
   public final MessageItem message;
   public NewMessageEvent(final MessageItem message) {
      super(Event.EventType.NEW_MESSAGE);
      this.message = message;
   }

   /**
    * Calls message.getSubject(), so message must be non-null when this is printed.
    */
   @Override
   public String toString() {
      return super.toString() + String.format("msg: %s",message.getSubject());
   }
}
