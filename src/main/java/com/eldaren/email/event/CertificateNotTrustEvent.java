/*
 * CERTIFICATE_NOT_TRUST event holding the Folder given as account and the
 * CertificateVerifyException passed in, stored in the field named certificate.
 */
package com.eldaren.email.event;

import com.eldaren.email.exception.CertificateVerifyException;
import com.eldaren.email.sync.model.Folder;

public class CertificateNotTrustEvent extends Event {
   public final Folder account;
   public final CertificateVerifyException certificate;

   public CertificateNotTrustEvent(final Folder account, final CertificateVerifyException certificate){
      super(Event.EventType.CERTIFICATE_NOT_TRUST);
      this.account = account;
      this.certificate = certificate;
   }
}
