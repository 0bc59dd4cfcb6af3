/*
 * Lists instant-messaging protocols with their schema URI strings, plus a CUSTOM constant that
 * fromValue falls back to for anything it does not recognize.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$Im$Protocol {
    AIM("http://schemas.google.com/g/2005#AIM"),
    GOOGLE_TALK("http://schemas.google.com/g/2005#GOOGLE_TALK"),
    ICQ("http://schemas.google.com/g/2005#ICQ"),
    JABBER("http://schemas.google.com/g/2005#JABBER"),
    MSN("http://schemas.google.com/g/2005#MSN"),
    NETMEETING("http://schemas.google.com/g/2005#NETMEETING"),
    QQ("http://schemas.google.com/g/2005#QQ"),
    SKYPE("http://schemas.google.com/g/2005#SKYPE"),
    YAHOO("http://schemas.google.com/g/2005#YAHOO"),
    /**
     * CUSTOM is the fallback constant that fromValue returns, so a lookup in this enum never
     * yields null.
     */
    CUSTOM("");

    String value;

    private GoogleContactsEntry$Im$Protocol(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans the constants in declaration order. Null, or a URI naming a protocol not listed here,
     * returns CUSTOM rather than null, unlike the REL lookups.
     */
    public static GoogleContactsEntry$Im$Protocol fromValue(String value) {
        for (GoogleContactsEntry$Im$Protocol protocol : values()) {
            if (protocol.value.equals(value)) {
                return protocol;
            }
        }
        return CUSTOM;
    }
}
