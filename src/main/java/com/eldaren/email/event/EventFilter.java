/*
 * Ordered list of types a listener wants, which EventManager reads both when adding and when
 * removing it; duplicates are kept, and getTypes returns the live list.
 */
package com.eldaren.email.event;

import com.eldaren.email.event.Event.EventType;

import java.util.ArrayList;
import java.util.List;

public class EventFilter {
   private List<EventType> types = new ArrayList<EventType>();

   public EventFilter() {
   }

   public EventFilter(final EventType type) {
      addType(type);
   }

   public void addType(final EventType type) {
      types.add(type);
   }

   public List<EventType> getTypes() {
      return types;
   }
}
