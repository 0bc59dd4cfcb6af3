/*
 * CONTACT_CHANGE event with no payload; only its type reaches listeners.
 */
package com.eldaren.email.event;

public class ContactChangeEvent extends Event {
   public ContactChangeEvent() {
      super(EventType.CONTACT_CHANGE);
   }
}
