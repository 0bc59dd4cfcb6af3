package com.eldaren.email.api.model.contact;

/**
 * The type is kept as a raw string. getType returns null when the string is not one of the listed
 * values.
 */
public class GoogleContactsEntry$BatchOperation {

    @SerializedAttribute
    private String type;

    public GoogleContactsEntry$BatchOperation$Type getType() {
        return GoogleContactsEntry$BatchOperation$Type.fromValue(type);
    }

    public void setType(String type) {
        this.type = type;
    }
}
