/*
 * Abstract base of the events that EventManager queues. It holds a Type that the subclass
 * constructor sets once and that never changes. Its toString prints that type in square brackets.
 */
package com.eldaren.email.model.event;

public abstract class Event {
    protected Event(Type type) {
        this.type = type;
    }

    private final Type type;

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Example: a ContactChangeEvent prints [CONTACT_CHANGE]; some subclasses append details
        // after this prefix.
        return "[" + type.name() + "]";
    }

    public enum Type {
        ACCOUNT_LOGIN_FAIL,
        SERVER_DISABLED,
        CERTIFICATE_NOT_TRUST,
        OAUTH_LOGIN_REQUIRED,
        ACCOUNT_DELETED,
        MESSAGE_SEND,
        MESSAGE_SEND_FAIL,
        MESSAGE_SEND_CANCEL,
        NEW_MESSAGE,
        CONTACT_CHANGE,
        PROXY_SOCKET_TIMEOUT,
        REQUEST_EXCEED_LIMIT
    }
}
