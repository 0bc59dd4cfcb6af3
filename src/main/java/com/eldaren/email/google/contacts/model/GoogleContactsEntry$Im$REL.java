/*
 * Maps the three IM relation kinds to the same schema URI strings that the email relations use,
 * and back.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$Im$REL {
    OTHER("http://schemas.google.com/g/2005#other"),
    HOME("http://schemas.google.com/g/2005#home"),
    WORK("http://schemas.google.com/g/2005#work");

    String value;

    private GoogleContactsEntry$Im$REL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks for an exact string match, and null or unknown values return null, so callers must
     * handle a missing relation.
     */
    public static GoogleContactsEntry$Im$REL fromValue(String value) {
        for (GoogleContactsEntry$Im$REL rel : values()) {
            if (rel.value.equals(value)) {
                return rel;
            }
        }
        return null;
    }
}
