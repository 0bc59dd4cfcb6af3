/*
 * Event of type PROXY_SOCKET_TIMEOUT with no payload beyond its type.
 */
package com.eldaren.email.model.event;

public class ProxySocketTimeOutEvent extends Event {
    public ProxySocketTimeOutEvent() {
        super(Type.PROXY_SOCKET_TIMEOUT);
    }
}
