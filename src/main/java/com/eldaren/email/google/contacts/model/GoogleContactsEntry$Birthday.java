/*
 * Holds a birthday as an unparsed when string that is read and written unchanged.
 */
package com.eldaren.email.google.contacts.model;

/**
 * 生日
 */
public class GoogleContactsEntry$Birthday {
    @SerializedAttribute
    private String when;

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

}
