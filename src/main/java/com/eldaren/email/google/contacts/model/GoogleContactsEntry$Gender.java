/*
 * Two gender constants with lowercase strings and a reverse lookup from string to constant.
 */
package com.eldaren.email.google.contacts.model;

public enum GoogleContactsEntry$Gender {
    Female("female"), Male("male");

    String value;

    private GoogleContactsEntry$Gender(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Checks for null first and returns null. Any unmatched or differently cased string, such as
     * "Male", also returns null.
     */
    public static GoogleContactsEntry$Gender fromValue(String value) {
        if (value != null) {
            for (GoogleContactsEntry$Gender gender : values()) {
                if (gender.value.equals(value))
                    return gender;
            }
        }
        return null;
    }
}
