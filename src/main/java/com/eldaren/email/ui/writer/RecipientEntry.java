/*
 * Value type for one recipient suggestion: a kind code, a display name, an address and an optional
 * photo. The kind code comes from the factory methods alone, which is what lets isGroup and
 * isValid tell the entry kinds apart.
 */
package com.eldaren.email.ui.writer;

public class RecipientEntry {
    /**
     * Kind code set only by the factories: -3 for a bare address, 0 for a contact and -2 for a
     * group.
     */
    private final int type;
    private final String displayName;
    private final String address;
    /**
     * The only mutable field, starting as null and replaced through the synchronized setter.
     */
    private byte[] photo;

    private RecipientEntry(int type, String displayName, String address) {
        this.type = type;
        this.displayName = displayName;
        this.address = address;
        this.photo = null;
    }

    public boolean isGroup() {
        return this.type == -2;
    }

    public static RecipientEntry ofAddress(String address) {
        // Entries made from a bare address use it as the display name too, and are the only ones
        // isValid rejects.
        return new RecipientEntry(-3, address, address);
    }

    public static RecipientEntry ofContact(String displayName, String address) {
        return new RecipientEntry(0, displayName, address);
    }

    public static RecipientEntry ofGroup(String displayName, String address) {
        return new RecipientEntry(-2, displayName, address);
    }

    public int getType() {
        return this.type;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getAddress() {
        return this.address;
    }

    public synchronized void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Returns false only for entries made by ofAddress; contacts and groups are both valid.
     */
    public boolean isValid() {
        return this.type != -3;
    }
}
