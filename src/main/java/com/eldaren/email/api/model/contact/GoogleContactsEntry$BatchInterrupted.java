package com.eldaren.email.api.model.contact;

/**
 * Counts and reason for an interrupted batch. Only reason can be read back through this class; the
 * counts and type are write-only here.
 */
public class GoogleContactsEntry$BatchInterrupted {
    @SerializedAttribute
    private String type;

    @SerializedAttribute
    private int parsed;

    @SerializedAttribute
    private int unprocessed;

    @SerializedAttribute
    private int success;

    @SerializedAttribute
    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setUnprocessed(int unprocessed) {
        this.unprocessed = unprocessed;
    }

    public void setParsed(int parsed) {
        this.parsed = parsed;
    }

    public void setType(String type) {
        this.type = type;
    }
}
