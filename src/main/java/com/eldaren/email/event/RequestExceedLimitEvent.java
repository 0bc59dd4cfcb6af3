/*
 * REQUEST_EXCEED_LIMIT event that keeps the RetryException it was built with in a private field.
 */
package com.eldaren.email.event;

import com.eldaren.email.exception.RetryException;

public class RequestExceedLimitEvent extends Event {
   
   private final RetryException request;
   public RequestExceedLimitEvent(final RetryException request){
      super(Event.EventType.REQUEST_EXCEED_LIMIT);
      this.request = request;
   }
}
