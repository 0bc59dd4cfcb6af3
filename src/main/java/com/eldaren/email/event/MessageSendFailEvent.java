package com.eldaren.email.event;

import com.eldaren.email.sync.model.MessageItem;

/**
 * Only the message is set by the constructor; reason defaults to UNKNOWN, detail to empty and
 * retry to false until the poster sets them.
 */
public class MessageSendFailEvent extends Event{
   public enum SendFailReason{
      /**
       * Fail to send due to fail rcpt
       */
      RCPT_FAIL,
      /**
       * Fail to load attachment
       */
      ATTACHMENT_LOAD_FAIL,
      /**
       * The attachment was deleted
       */
      ATTACHMENT_DELETED,
      /**
       * fail not retry
       */
      FAIL_NOT_RETRY,
      /**
       * Exceeded send size limit
       */
      EXCEED_SIZE_LIMIT,
      /**
       * Exceeded send quota
       */
      SEND_QUOTA_EXCEEDED,
      /**
       * Unknown fail status
       */
      UNKNOWN
   }
   public final MessageItem message;
   public SendFailReason reason = SendFailReason.UNKNOWN;
   public String detail = "";
   public boolean retry = false;

   public MessageSendFailEvent(final MessageItem message) {
      super(Event.EventType.MESSAGE_SEND_FAIL);
      this.message = message;
   }

}
