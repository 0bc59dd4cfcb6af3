/*
 * STORAGE_NOT_ENOUGH event with no payload; only its type matters.
 */
package com.eldaren.email.event;

public class StorageNotEnoughEvent extends Event {

   public StorageNotEnoughEvent() {
      super(EventType.STORAGE_NOT_ENOUGH);
   }

}
