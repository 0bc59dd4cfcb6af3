/*
 * Listener contract: getFilter names the wanted types, and onEvent runs on EventManager's dispatch
 * thread.
 */
package com.eldaren.email.event;

public interface EventListener{
   EventFilter getFilter();

   void onEvent(Event event);
}
