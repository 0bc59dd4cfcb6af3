/*
 * Passed to Rfc822.create by SendMailCommand.sendRequest. When the message is reported as written,
 * it calls throwIfCancelled on the command's cancel callback, and it does nothing if no cancel
 * callback was given.
 */
package com.eldaren.email.exchange.eas.send;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.protocol.mime.RfcCallback;

class SendMailCommand$1 implements RfcCallback {
   final SendMailCommand command;

   SendMailCommand$1(SendMailCommand command) {
      this.command = command;
   }

   @Override
   public void onMessageWritten() throws EmailException {
      if(this.command.cancelCallback != null) {
         this.command.cancelCallback.throwIfCancelled();
      }

   }
}
