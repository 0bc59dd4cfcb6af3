/*
 * Holds what is reported when a batch stops early: the id of the last entry, success, failure and
 * total counts, and a reason string, each marked @SerializedAttribute. Every field can be set, but
 * only the reason can be read back here.
 */
package com.eldaren.email.google.contacts.model;

/**
 * 中断batch
 */
public class GoogleContactsEntry$BatchInterrupted {

    @SerializedAttribute
    private String lastEntryId;
    @SerializedAttribute
    private int successCount;
    @SerializedAttribute
    private int failureCount;
    /**
     * Total is stored on its own, and nothing here checks that success plus failure equals it.
     */
    @SerializedAttribute
    private int totalCount;
    @SerializedAttribute
    private String reason;

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setLastEntryId(String lastEntryId) {
        this.lastEntryId = lastEntryId;
    }
}
