/*
 * Name and address pair for one recipient, plus a mutable lookup status that starts null.
 */
package com.eldaren.email.ui.writer.recipient;

public class Recipient {
    private final String name;
    private final String address;

    public enum Status {
        WORKING, DONE
    }

    private Status status;

    Recipient(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * With only an address, the address also serves as the display name.
     */
    Recipient(String address) {
        this.name = address;
        this.address = address;
    }

    /**
     * Copies name and address only, so the new recipient's status starts null.
     */
    Recipient(Recipient recipient) {
        this.name = recipient.getName();
        this.address = recipient.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
