/*
 * Pairs the two event kinds with plain lowercase strings, unlike the URI strings used by the email
 * and IM relations.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$Event$REL {
    ANNIVERSARY("anniversary"), OTHER("other");

    private String value;

    private GoogleContactsEntry$Event$REL(String value) {
        this.value = value;
    }

    /**
     * Looks for an exact, case-sensitive match, and null or any other string returns null.
     */
    public static GoogleContactsEntry$Event$REL fromValue(String value) {
        for(GoogleContactsEntry$Event$REL rel : values()){
            if(rel.value.equals(value)){
                return rel;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
