package com.eldaren.email.api.model.contact;

/**
 * These values are bare words, not the schema URIs that the email and IM relations use.
 */
public enum GoogleContactsEntry$Event$REL {
    ANNIVERSARY("anniversary"),
    OTHER("other");

    private String value;

    GoogleContactsEntry$Event$REL(String value) {
        this.value = value;
    }

    /**
     * Null input and unlisted strings both yield null. Matching is case-sensitive.
     */
    public static GoogleContactsEntry$Event$REL fromValue(String state) {
        if (null != state) {
            for (GoogleContactsEntry$Event$REL e : GoogleContactsEntry$Event$REL
                    .values()) {
                if (e.getValue().equals(state)) {
                    return e;
                }
            }
        }

        return null;
    }

    public String getValue() {
        return value;
    }
}
