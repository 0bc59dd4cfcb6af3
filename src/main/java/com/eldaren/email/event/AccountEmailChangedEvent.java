/*
 * ACCOUNT_EMAIL_CHANGED event carrying the old and new email strings exactly as given.
 */
package com.eldaren.email.event;

public class AccountEmailChangedEvent extends Event {
   public final String oldEmail;
   public final String newEmail;

   public AccountEmailChangedEvent(final String oldEmail, final String newEmail){
      super(EventType.ACCOUNT_EMAIL_CHANGED);
      this.oldEmail = oldEmail;
      this.newEmail = newEmail;
   }
}
