/*
 * PROVISION_UNSUPPORTED event carrying the Folder given to it as account.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class ProvisionUnsupportedEvent extends Event{
   public final Folder account;

   public ProvisionUnsupportedEvent(final Folder account){
      super(EventType.PROVISION_UNSUPPORTED);
      this.account = account;
   }
}
