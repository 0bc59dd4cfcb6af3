package com.eldaren.email.api.model.contact;

public enum GoogleContactsEntry$Im$Protocol {
    AIM("http://schemas.google.com/g/2005#AIM"), GOOGLE_TALK(
            "http://schemas.google.com/g/2005#GOOGLE_TALK"), ICQ(
            "http://schemas.google.com/g/2005#ICQ"), JABBER(
            "http://schemas.google.com/g/2005#JABBER"), MSN(
            "http://schemas.google.com/g/2005#MSN"), NETMEETING(
            "http://schemas.google.com/g/2005#NETMEETING"), QQ(
            "http://schemas.google.com/g/2005#QQ"), SKYPE(
            "http://schemas.google.com/g/2005#SKYPE"), YAHOO(
            "http://schemas.google.com/g/2005#YAHOO"),
    CUSTOM("");

    String value;

    GoogleContactsEntry$Im$Protocol(String value) {
        this.value = value;
    }

    /**
     * This method never returns null. Null input and every string that is not one of the listed
     * URIs map to CUSTOM, so callers cannot tell an unknown protocol apart from a custom one.
     */
    public static GoogleContactsEntry$Im$Protocol fromValue(String state) {
        for (GoogleContactsEntry$Im$Protocol p : GoogleContactsEntry$Im$Protocol.values()) {
            if (p.getValue().equals(state)) {
                return p;
            }
        }
        // may be the label/other, just treat it as custom
        return CUSTOM;
    }

    public String getValue() {
        return value;
    }
}
