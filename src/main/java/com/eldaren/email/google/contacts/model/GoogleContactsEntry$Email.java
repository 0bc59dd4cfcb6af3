/*
 * Models one email address of a contact, with a primary flag, a relation, a label and a display
 * name. The relation is kept as its raw string and converted to the REL enum only when read. An
 * unrecognized relation string is therefore stored unchanged but reads back as null.
 */
package com.eldaren.email.google.contacts.model;

/**
 * 邮箱
 */
public class GoogleContactsEntry$Email {
    @SerializedAttribute
    private boolean primary;
    @SerializedAttribute
    private String rel;
    @SerializedAttribute
    private String address;

    @SerializedAttribute
    private String label;

    @SerializedAttribute
    private String displayName;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean isPrimary) {
        this.primary = isPrimary;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Converts the stored string on every call, so a missing or unknown rel yields null.
     */
    public GoogleContactsEntry$Email$REL getRel() {
        return GoogleContactsEntry$Email$REL.fromValue(this.rel);
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("email :").append("\n");
        sb.append("  emailAddress = ").append(this.address).append("\n");
        sb.append("  isPrimary = ").append(primary).append("\n");
        return sb.toString();
    }
}
