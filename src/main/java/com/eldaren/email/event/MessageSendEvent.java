/*
 * MESSAGE_SEND progress event carrying the MessageItem with its total and progress counts.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.MessageItem;

public class MessageSendEvent extends Event{
   public final MessageItem message;
   public final long total;
   public final long progress;
   public MessageSendEvent(final MessageItem message, final long total, final long progress) {
      super(Event.EventType.MESSAGE_SEND);
      this.message = message;
      this.total = total;
      this.progress = progress;
   }

   /**
    * No separator follows the type: total 100 and progress 40 print as [MESSAGE_SEND]total:100,
    * progress:40.
    */
   @Override
   public String toString() {
      return super.toString() + String.format("total:%s, progress:%s", total, progress);
   }
}
