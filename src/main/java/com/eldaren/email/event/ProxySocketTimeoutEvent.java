/*
 * PROXY_SOCKET_TIMEOUT event with no payload; only its type matters.
 */
package com.eldaren.email.event;

public class ProxySocketTimeoutEvent extends Event {
   public ProxySocketTimeoutEvent() {
      super(EventType.PROXY_SOCKET_TIMEOUT);
   }
}
