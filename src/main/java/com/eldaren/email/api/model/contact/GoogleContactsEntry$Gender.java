package com.eldaren.email.api.model.contact;

/**
 * Constant names are mixed case. fromValue matches the lowercase values exactly and returns null
 * for null or unknown input.
 */
public enum GoogleContactsEntry$Gender {
    Female("female"), Male("male");

    String value;

    GoogleContactsEntry$Gender(String value) {
        this.value = value;
    }

    public static GoogleContactsEntry$Gender fromValue(String state) {
        if (null != state) {
            for (GoogleContactsEntry$Gender g : GoogleContactsEntry$Gender.values()) {
                if (g.getValue().equals(state)) {
                    return g;
                }
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
