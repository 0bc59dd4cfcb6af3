/*
 * ACCOUNT_DELETED event carrying the Folder given to it as account.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class AccountDeletedEvent extends Event {
   public final Folder account;

   public AccountDeletedEvent(final Folder account){
      super(Event.EventType.ACCOUNT_DELETED);
      this.account = account;
   }
}
