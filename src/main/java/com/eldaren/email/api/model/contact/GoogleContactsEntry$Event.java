package com.eldaren.email.api.model.contact;

/**
 * Type and label are attributes, while the date lives in a nested When tag that may be null.
 */
public class GoogleContactsEntry$Event {

    @SerializedAttribute
    private String type;

    @SerializedAttribute
    private String label;

    @SerializedTag
    private GoogleContactsEntry$When when;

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
