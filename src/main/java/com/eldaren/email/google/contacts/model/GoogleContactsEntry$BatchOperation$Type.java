/*
 * Lists the four batch operation kinds, each paired with its lowercase string, and maps such a
 * string back to its constant.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$BatchOperation$Type {
    QUERY("query"), UPDATE("update"), INSERT("insert"), DELETE("delete");

    private String value;

    private GoogleContactsEntry$BatchOperation$Type(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans values() for an exact, case-sensitive match, so null or an unmatched string such as
     * "Insert" returns null rather than throwing.
     */
    public static GoogleContactsEntry$BatchOperation$Type fromValue(String value) {
        if (value != null) {
            for (GoogleContactsEntry$BatchOperation$Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
        }
        return null;
    }
}
