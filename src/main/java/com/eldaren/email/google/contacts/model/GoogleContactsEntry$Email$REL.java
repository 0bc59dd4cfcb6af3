/*
 * Maps the three email relation kinds to their schema URI strings and back.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$Email$REL {
    OTHER("http://schemas.google.com/g/2005#other"), HOME("http://schemas.google.com/g/2005#home"), WORK("http://schemas.google.com/g/2005#work");

    String value;

    private GoogleContactsEntry$Email$REL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * No null guard is needed here, because equals(null) is false for every constant. Null, like
     * any unmatched string, returns null.
     */
    public static GoogleContactsEntry$Email$REL fromValue(String value) {
        for (GoogleContactsEntry$Email$REL rel : values()) {
            if (rel.value.equals(value)) {
                return rel;
            }
        }
        return null;
    }
}
