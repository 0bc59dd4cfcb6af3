package com.eldaren.email.api.model.contact;

public enum GoogleContactsEntry$BatchOperation$Type {
    QUERY("query"), UPDATE("update"), INSERT("insert"), DELETE("delete");

    private String value;

    private GoogleContactsEntry$BatchOperation$Type(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive. Null input or any unlisted string returns null.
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

    public String getValue() {
        return value;
    }
}
