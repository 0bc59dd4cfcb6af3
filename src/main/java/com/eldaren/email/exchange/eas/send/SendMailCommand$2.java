/*
 * Attached by sendRequest on the pre-14.0 path to a SpecificLengthCallBackOutputStream, and only
 * when progressCallback is a SendJobProgress. That condition is why the cast in onBytesWritten
 * holds when it runs checkConnection.
 */
package com.eldaren.email.exchange.eas.send;

import com.eldaren.email.protocol.SokcetNotClosedException;
import com.eldaren.email.utils.email.SendJobProgress;
import com.eldaren.email.utils.io.SpecificLengthCallBackOutputStream$SpecificLengthWritten;

class SendMailCommand$2 implements SpecificLengthCallBackOutputStream$SpecificLengthWritten {
   final SendMailCommand command;

   SendMailCommand$2(SendMailCommand command) {
      this.command = command;
   }

   @Override
   public void onBytesWritten() throws SokcetNotClosedException {
      ((SendJobProgress)this.command.progressCallback).checkConnection();
   }
}
