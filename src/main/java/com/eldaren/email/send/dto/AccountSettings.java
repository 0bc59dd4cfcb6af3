/*
 * Holds account options as boxed Integer, Boolean and String fields that all start as null. Most
 * fields have a getter and a setter that store and return the value unchanged. No accessor checks
 * ranges or converts values, so zero or negative counts, empty names and null all pass through.
 * Callers must therefore validate values and treat null as "not set". Null is kept distinct from 0
 * or false.
 */
package com.eldaren.email.send.dto;

public class AccountSettings {
    private Boolean allowSelfSigned;
    private Boolean ignoreCertErrors;
    private Boolean notifyOnSend;
    private Boolean backgroundSync;
    private String accountName;

    /**
     * These counts and limits have no default: an Integer left unset reads as null, not 0.
     */
    private Integer maxMessages;
    private Integer fetchLimit;
    private Integer batchSize;
    private Integer retryDelay;
    private Integer idleTimeout;
    private Boolean pushEnabled;
    private Boolean draftsEnabled;
    private Integer syncDays;
    private Integer maxAttachments;
    private Boolean autoReply;
    private Boolean outOfOffice;
    private String senderName;
    private Integer sortOrder;
    private String locale;
    private String timeZone;

    private String serverName;
    /**
     * A field and a method may share the name isDefault in Java; the accessors for this field are
     * isDefault() and setDefault(Boolean).
     */
    private Boolean isDefault;
    private Integer timeout;
    private Integer retryCount;
    private Integer maxSize;
    private Integer pollInterval;
    private Integer syncWindow;
    private Integer syncLimit;
    private Boolean autoSync;
    private Boolean notifyEnabled;

    private Boolean secure;
    private Boolean certValidated;
    private Boolean compressed;
    private Integer maxRetries;
    private Boolean roaming;
    private Boolean encrypted;
    private Boolean signed;

    private Boolean deleteOnServer;
    private Boolean markRead;
    private Boolean leaveCopy;
    private Boolean sendReadReceipt;
    private Boolean htmlEnabled;
    private Integer priority;

    private Boolean calendarSync;
    private Boolean contactSync;
    private Boolean taskSync;

    public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public Integer getPort() {
		return timeout;
	}

	public void setPort(Integer timeout) {
		this.timeout = timeout;
	}

	public Integer getTimeout() {
		return retryCount;
	}

	public void setTimeout(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setRetryCount(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public Integer getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(Integer pollInterval) {
		this.pollInterval = pollInterval;
	}

	public Integer getSyncWindow() {
		return syncWindow;
	}

	public void setSyncWindow(Integer syncWindow) {
		this.syncWindow = syncWindow;
	}

	public Integer getSyncLimit() {
		return syncLimit;
	}

	public void setSyncLimit(Integer syncLimit) {
		this.syncLimit = syncLimit;
	}

	/**
	 * Like every is-accessor here, this returns the Boolean wrapper, so an unset value is null,
	 * and unboxing it in a condition throws NullPointerException.
	 */
	public Boolean isAutoSync() {
		return autoSync;
	}

	public void setAutoSync(Boolean autoSync) {
		this.autoSync = autoSync;
	}

	public Boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	public void setNotifyEnabled(Boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public Boolean isSecure() {
		return secure;
	}

	public void setSecure(Boolean secure) {
		this.secure = secure;
	}

	public Boolean isCertValidated() {
		return certValidated;
	}

	public void setCertValidated(Boolean certValidated) {
		this.certValidated = certValidated;
	}

	public Boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public Integer getMaxMessages() {
		return maxMessages;
	}

	public void setMaxMessages(Integer maxMessages) {
		this.maxMessages = maxMessages;
	}

	public Integer getFetchLimit() {
		return fetchLimit;
	}

	public void setFetchLimit(Integer fetchLimit) {
		this.fetchLimit = fetchLimit;
	}

	public Integer getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(Integer batchSize) {
		this.batchSize = batchSize;
	}

	public Integer getRetryDelay() {
		return retryDelay;
	}

	public void setRetryDelay(Integer retryDelay) {
		this.retryDelay = retryDelay;
	}

	public Integer getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(Integer idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public Boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(Boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public String getLocale() {
		return locale;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Integer getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(Integer maxRetries) {
		this.maxRetries = maxRetries;
	}

	public Boolean isRoaming() {
		return roaming;
	}

	public void setRoaming(Boolean roaming) {
		this.roaming = roaming;
	}

	public Boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean isSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
	}

	public Boolean isDeleteOnServer() {
		return deleteOnServer;
	}

	public void setDeleteOnServer(Boolean deleteOnServer) {
		this.deleteOnServer = deleteOnServer;
	}

	public Boolean isMarkRead() {
		return markRead;
	}

	public void setMarkRead(Boolean markRead) {
		this.markRead = markRead;
	}

	public Boolean isLeaveCopy() {
		return leaveCopy;
	}

	public void setLeaveCopy(Boolean leaveCopy) {
		this.leaveCopy = leaveCopy;
	}

	public Boolean isSendReadReceipt() {
		return sendReadReceipt;
	}

	public void setSendReadReceipt(Boolean sendReadReceipt) {
		this.sendReadReceipt = sendReadReceipt;
	}

	public Boolean isHtmlEnabled() {
		return htmlEnabled;
	}

	public void setHtmlEnabled(Boolean htmlEnabled) {
		this.htmlEnabled = htmlEnabled;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Boolean isCalendarSync() {
		return calendarSync;
	}

	public void setCalendarSync(Boolean calendarSync) {
		this.calendarSync = calendarSync;
	}

	public Boolean isContactSync() {
		return contactSync;
	}

	public void setContactSync(Boolean contactSync) {
		this.contactSync = contactSync;
	}

	public Boolean isTaskSync() {
		return taskSync;
	}

	public void setTaskSync(Boolean taskSync) {
		this.taskSync = taskSync;
	}

	public Boolean isAllowSelfSigned() {
		return allowSelfSigned;
	}

	public void setAllowSelfSigned(Boolean allowSelfSigned) {
		this.allowSelfSigned = allowSelfSigned;
	}

	public Boolean isIgnoreCertErrors() {
		return ignoreCertErrors;
	}

	public void setIgnoreCertErrors(Boolean ignoreCertErrors) {
		this.ignoreCertErrors = ignoreCertErrors;
	}

	public Boolean isNotifyOnSend() {
		return notifyOnSend;
	}

	public void setNotifyOnSend(Boolean notifyOnSend) {
		this.notifyOnSend = notifyOnSend;
	}

	public Boolean isBackgroundSync() {
		return backgroundSync;
	}

	public void setBackgroundSync(Boolean backgroundSync) {
		this.backgroundSync = backgroundSync;
	}

	public String getAccountName() {
		return accountName;
	}

    public Boolean isDraftsEnabled() {
        return draftsEnabled;
    }

    public void setDraftsEnabled(Boolean draftsEnabled) {
        this.draftsEnabled = draftsEnabled;
    }

    public Integer getSyncDays() {
        return syncDays;
    }

    public void setSyncDays(Integer syncDays) {
        this.syncDays = syncDays;
    }

    public Integer getMaxAttachments() {
        return maxAttachments;
    }

    public void setMaxAttachments(Integer maxAttachments) {
        this.maxAttachments = maxAttachments;
    }

    public Boolean isAutoReply() {
        return autoReply;
    }

    public void setAutoReply(Boolean autoReply) {
        this.autoReply = autoReply;
    }

    public Boolean isOutOfOffice() {
        return outOfOffice;
    }

    public void setOutOfOffice(Boolean outOfOffice) {
        this.outOfOffice = outOfOffice;
    }

    public String getSenderName() {
        return senderName;
    }

    /**
     * Returns the field of the same name; there is no clash because Java keeps field and method
     * names apart.
     */
    public Boolean isDefault() {
        return isDefault;
    }

    /**
     * The parameter has the same name as the field, so the assignment needs this. to reach the
     * field.
     */
    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
