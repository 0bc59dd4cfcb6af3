/*
 * CLIENT_CERTIFICATION_ERROR event holding the Folder given as account and the MailStateException
 * passed in as certificateError; both are stored without checks.
 */
package com.eldaren.email.event;

import com.eldaren.email.exception.MailStateException;
import com.eldaren.email.sync.model.Folder;

public class ClientCertificationErrorEvent extends Event{
   public final Folder account;
   public final MailStateException certificateError;

   public ClientCertificationErrorEvent(final Folder account,
         final MailStateException certificateError){
      super(Event.EventType.CLIENT_CERTIFICATION_ERROR);
      this.account = account;
      this.certificateError = certificateError;
   }
}
