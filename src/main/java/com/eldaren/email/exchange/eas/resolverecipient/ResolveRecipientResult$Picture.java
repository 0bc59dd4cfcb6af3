package com.eldaren.email.exchange.eas.resolverecipient;

/**
 * The status starts as UNKNOWN and the data as null. isSuccess is true only for code 1.
 */
public class ResolveRecipientResult$Picture {
    private ResolveRecipientResult$Status status;
    private byte[] data;

    public ResolveRecipientResult$Picture() {
        this.status = ResolveRecipientResult$Status.UNKNOWN;
        this.data = null;
    }

    /**
     * Codes not listed in the Status enum become UNKNOWN.
     */
    public void setStatus(int status) {
        this.status = ResolveRecipientResult$Status.fromValue(status);
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return this.status == ResolveRecipientResult$Status.SUCCESS;
    }
}
