/*
 * Receiver registered with EventManager; its filter selects which events are handed to onEvent.
 */
package com.eldaren.email.model.event;

public interface EventReceiver {
    EventFilter getFilter();

    void onEvent(Event event);
}
