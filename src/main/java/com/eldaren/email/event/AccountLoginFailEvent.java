/*
 * ACCOUNT_LOGIN_FAIL event carrying the Folder given as account and an optional reason text, which
 * the one-argument constructor leaves null.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class AccountLoginFailEvent extends Event {

   public final Folder account;
   public final String reason ;
   
   public AccountLoginFailEvent(final Folder account){
      this(account, null);
   }

   public AccountLoginFailEvent(final Folder account, final String reason){
      super(Event.EventType.ACCOUNT_LOGIN_FAIL);
      this.account = account;
      this.reason = reason;
   }
}
