/*
 * Stores the batch operation as its raw string and converts it to the Type enum on each read.
 */
package com.eldaren.email.google.contacts.model;

public class GoogleContactsEntry$BatchOperation {

    @SerializedAttribute
    private String typeValue;

    /**
     * An unset or unknown string reads back as null, through fromValue.
     */
    public GoogleContactsEntry$BatchOperation$Type getType() {
        return GoogleContactsEntry$BatchOperation$Type.fromValue(this.typeValue);
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
}
