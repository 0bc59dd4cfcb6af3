/*
 * ACCOUNT_SYNC_ERROR event pairing the Folder given as account with the Throwable reported for it.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class AccountSyncErrorEvent extends Event {
   public final Folder account;
   public final Throwable error;

   public AccountSyncErrorEvent(final Folder account, final Throwable error){
      super(EventType.ACCOUNT_SYNC_ERROR);
      this.account = account;
      this.error = error;
   }
}
