package com.eldaren.email.api.model.contact;

/**
 * The date is stored as a raw string, with no parsing or validation.
 */
public class GoogleContactsEntry$Birthday {
    @SerializedAttribute
    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
