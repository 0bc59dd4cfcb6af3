/*
 * Describes a dated contact event. It holds a nested When tag, a type string that is mapped to
 * Event$REL on read, and a free-text label.
 */
package com.eldaren.email.google.contacts.model;

public class GoogleContactsEntry$Event {
    @SerializedTag
    private GoogleContactsEntry$When when;
    @SerializedAttribute
    private String type;
    @SerializedAttribute
    private String label;

    /**
     * A missing type, or any type other than anniversary or other, reads back as null, while the
     * raw string stays stored.
     */
    public GoogleContactsEntry$Event$REL getType() {
        return GoogleContactsEntry$Event$REL.fromValue(this.type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public GoogleContactsEntry$When getWhen() {
        return when;
    }

    public void setWhen(GoogleContactsEntry$When when) {
        this.when = when;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
}
