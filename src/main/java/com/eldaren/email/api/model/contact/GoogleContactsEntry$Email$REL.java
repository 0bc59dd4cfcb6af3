package com.eldaren.email.api.model.contact;

public enum GoogleContactsEntry$Email$REL {
    OTHER("http://schemas.google.com/g/2005#other"), HOME(
            "http://schemas.google.com/g/2005#home"), WORK(
            "http://schemas.google.com/g/2005#work");

    String value;

    GoogleContactsEntry$Email$REL(String value) {
        this.value = value;
    }

    /**
     * There is no null guard, but equals(null) is false, so null input returns null. Unlisted
     * values also return null.
     */
    public static GoogleContactsEntry$Email$REL fromValue(String state) {
        for (GoogleContactsEntry$Email$REL e : GoogleContactsEntry$Email$REL.values()) {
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
