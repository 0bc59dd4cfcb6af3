/*
 * Holds sync state as boxed Integer, Long and Boolean fields, each with a getter and setter that
 * store and return the value unchanged. No method computes or checks anything, such as whether
 * unreadCount stays within totalCount or whether retryCount stays non-negative. Those rules, if
 * needed, are left to callers. All fields start as null except the two initialised to 0 below.
 */
package com.eldaren.email.send.dto;

public class SyncConfig {
    private Integer syncType;
    private Long lastSyncTime;
    private Long createdTime;
    private Integer unreadCount;
    private Integer totalCount;
    private Integer status;
    private Integer errorCode;
    private Integer retryCount;
    private Integer retryDelay;

    /**
     * These two are the only fields that read as 0 rather than null on a new object, but their
     * setters still accept null.
     */
    private Integer pendingCount = 0;
    private Integer serverVersion = 0;

    private Integer syncWindow;
    private Boolean initialSyncDone;
    private Integer revision;

    // --- Getters & Setters ---

    public Integer getSyncType() {
        return syncType;
    }

    public void setSyncType(Integer syncType) {
        this.syncType = syncType;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(Integer retryDelay) {
        this.retryDelay = retryDelay;
    }

    public Integer getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(Integer pendingCount) {
        this.pendingCount = pendingCount;
    }

    public Integer getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Integer serverVersion) {
        this.serverVersion = serverVersion;
    }

    public Integer getSyncWindow() {
        return syncWindow;
    }

    public void setSyncWindow(Integer syncWindow) {
        this.syncWindow = syncWindow;
    }

    /**
     * Returns the wrapper, so before a value is set this gives null, and unboxing it to boolean
     * throws NullPointerException.
     */
    public Boolean isInitialSyncDone() {
        return initialSyncDone;
    }

    public void setInitialSyncDone(Boolean initialSyncDone) {
        this.initialSyncDone = initialSyncDone;
    }

    public Integer getRevision() {
        return revision;
    }

    /**
     * Stores the value as given; nothing compares it with the current revision, so it may go
     * backwards or be set to null.
     */
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
}
