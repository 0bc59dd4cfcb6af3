/*
 * Stores an external identifier of a contact as three strings: value, relation and label.
 */
package com.eldaren.email.google.contacts.model;

public class GoogleContactsEntry$ExternalId {
    @SerializedAttribute
    private String value;
    @SerializedAttribute
    private String rel;
    @SerializedAttribute
    private String label;

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Unlike the email and event relations, rel is returned raw and never converted to an enum, so
     * any string passes through unchanged.
     */
    public String getRel() {
        return this.rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }
}
