/*
 * Event of type CONTACT_CHANGE with no payload beyond its type.
 */
package com.eldaren.email.model.event;

public class ContactChangeEvent extends Event {
    public ContactChangeEvent() {
        super(Type.CONTACT_CHANGE);
    }
}
