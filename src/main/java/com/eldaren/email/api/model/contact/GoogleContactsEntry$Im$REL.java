package com.eldaren.email.api.model.contact;

public enum GoogleContactsEntry$Im$REL {
    OTHER("http://schemas.google.com/g/2005#other"), HOME(
            "http://schemas.google.com/g/2005#home"), WORK(
            "http://schemas.google.com/g/2005#work");

    String value;

    GoogleContactsEntry$Im$REL(String value) {
        this.value = value;
    }

    /**
     * There is no null guard, but equals(null) is false, so null input returns null, as do
     * unlisted values. Matching is case-sensitive.
     */
    public static GoogleContactsEntry$Im$REL fromValue(String state) {
        for (GoogleContactsEntry$Im$REL e : GoogleContactsEntry$Im$REL.values()) {
            if (e.getValue().equals(state)) {
                return e;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
