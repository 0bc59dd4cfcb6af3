package com.eldaren.email.api.model.contact;

/**
 * rel is stored and returned exactly as given, without being checked against any enum.
 */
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
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRel() {
        return this.rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }
}
