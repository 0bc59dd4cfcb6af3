/*
 * PROVISION_STATUS_CHANGED event carrying the Folder given to it as account.
 */
package com.eldaren.email.event;

import com.eldaren.email.sync.model.Folder;

public class ProvisionStatusChangedEvent extends Event {

   public final Folder account;

   public ProvisionStatusChangedEvent(final Folder account){
      super(EventType.PROVISION_STATUS_CHANGED);
      this.account = account;
   }
}
