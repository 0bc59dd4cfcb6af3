/*
 * OAUTH_LOGIN_REQUIRED event for the Folder given as account; errorCode stays -1 unless the
 * two-argument constructor supplies one.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class OAuthLoginRequiredEvent extends Event {
   public final Folder account;
   public int errorCode = -1;

   public OAuthLoginRequiredEvent(final Folder account){
      super(EventType.OAUTH_LOGIN_REQUIRED);
      this.account = account;
   }
   
   public OAuthLoginRequiredEvent(final Folder account, final int errorCode){
      super(EventType.OAUTH_LOGIN_REQUIRED);
      this.account = account;
      this.errorCode = errorCode;
   }
}
