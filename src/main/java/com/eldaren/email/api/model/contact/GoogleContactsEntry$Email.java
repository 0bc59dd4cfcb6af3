package com.eldaren.email.api.model.contact;

/**
 * The type is held as a raw string, so unrecognised values survive a round trip even though
 * getType reports them as null.
 */
public class GoogleContactsEntry$Email {
    @SerializedAttribute
    private String address;

    @SerializedAttribute
    private boolean primary;

    @SerializedAttribute
    private String type;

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

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public GoogleContactsEntry$Email$REL getType() {
        return GoogleContactsEntry$Email$REL.fromValue(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Prints only the address and the primary flag. Label, display name and type are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("email :").append("\n");
        builder.append("  emailAddress = ").append(address).append("\n");
        builder.append("  isPrimary = ").append(primary).append("\n");
        return builder.toString();
    }
}
