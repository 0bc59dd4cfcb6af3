package com.eldaren.email.model.contact;

public class GoogleContactsEntry$Website{

    @SerializedAttribute
    private String href;
    @SerializedAttribute
    private String label;
    @SerializedAttribute
    private boolean primary;
    /**
     * Kept as a string so any rel survives setRel.
     */
    @SerializedAttribute
    private String rel;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Parsed on every call. A rel outside the REL values reads back as null here while the raw
     * string is kept.
     */
    public GoogleContactsEntry$Website$REL getRel() {
        return GoogleContactsEntry$Website$REL.fromValue(this.rel);
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

}
