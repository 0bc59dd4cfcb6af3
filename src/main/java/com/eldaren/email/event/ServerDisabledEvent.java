/*
 * SERVER_DISABLED event carrying the Folder given as account and the AccountLoginException passed
 * in, stored in the field named server.
 */
package com.eldaren.email.event;

import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.sync.model.Folder;

public class ServerDisabledEvent extends Event {

   public final Folder account;
   public final AccountLoginException server;
   
   public ServerDisabledEvent(final Folder account, final AccountLoginException server){
      super(Event.EventType.SERVER_DISABLED);
      this.account = account;
      this.server = server;
   }
}
