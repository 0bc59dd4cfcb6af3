/*
 * PROVISION_ENFORCE event with no payload; only its type matters.
 */
package com.eldaren.email.event;

public class ProvisionEnforceEvent extends Event {
   public ProvisionEnforceEvent() {
      super(EventType.PROVISION_ENFORCE);
   }
}
