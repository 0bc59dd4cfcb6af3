/*
 * Declares get/set pairs for an account record, from identity and display fields through sync,
 * security and notification settings, on top of the insert, update, delete and copy operations
 * inherited from IEntityMeta. Every value is boxed, so any getter may return null. Many setters
 * carry @HeaderEncoder, but those for the id, host-auth key, sync key, flags, policy key, protocol
 * version and command, compatibility UUID, the last-seen, last-option and folder-sync times and
 * the notified count and id do not, so check which group a new field belongs to.
 */
package com.eldaren.email.model.meta;

/**
 * The abstract modifier adds nothing here, because every interface is implicitly abstract.
 */
public abstract interface IAccountMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    public String getDisplayName();

    @HeaderEncoder
    public void setDisplayName(String displayName);

    public String getSenderName();

    @HeaderEncoder
    public void setSenderName(String senderName);

    public String getEmailAddress();

    @HeaderEncoder
    public void setEmailAddress(String emailAddress);

    public String getSignature();

    @HeaderEncoder
    public void setSignature(String signature);

    /**
     * This key is Long-typed like HostAuthMetaDao's _id column; nothing in this interface checks
     * that the value names an existing row.
     */
    public Long getHostAuthKey();

    public void setHostAuthKey(Long hostAuthKey);

    public String getSyncKey();

    public void setSyncKey(String syncKey);

    public Integer getSyncWindow();

    @HeaderEncoder
    public void setSyncWindow(Integer syncWindow);

    /**
     * Boolean wrappers let a setting be unset as well as true or false; unboxing a null return
     * inside a condition throws NullPointerException.
     */
    public Boolean getSyncContact();

    @HeaderEncoder
    public void setSyncContact(Boolean syncContact);

    public Boolean getSyncCalendar();

    @HeaderEncoder
    public void setSyncCalendar(Boolean syncCalendar);

    public Boolean getSyncEmail();

    @HeaderEncoder
    public void setSyncEmail(Boolean syncEmail);

    public Boolean getSyncTask();

    @HeaderEncoder
    public void setSyncTask(Boolean syncTask);

    public Integer getFetchMessageTruncation();

    @HeaderEncoder
    public void setFetchMessageTruncation(Integer fetchMessageTruncation);

    public Boolean getCalendarAutoSync();

    @HeaderEncoder
    public void setCalendarAutoSync(Boolean calendarAutoSync);

    public Boolean getContactAutoSync();

    @HeaderEncoder
    public void setContactAutoSync(Boolean contactAutoSync);

    public Boolean getEmailAutoSync();

    @HeaderEncoder
    public void setEmailAutoSync(Boolean emailAutoSync);

    public Integer getFlags();

    public void setFlags(Integer flags);

    public Integer getProvisionStatus();

    @HeaderEncoder
    public void setProvisionStatus(Integer provisionStatus);

    public Integer getMaxAttachmentSize();

    @HeaderEncoder
    public void setMaxAttachmentSize(Integer maxAttachmentSize);

    /**
     * The maximum send size is a Long while the maximum attachment size is an Integer, so the two
     * limits have different ranges.
     */
    public Long getMaxSendSize();

    @HeaderEncoder
    public void setMaxSendSize(Long maxSendSize);

    public Long getPolicyKey();

    public void setPolicyKey(Long policyKey);

    public String getProtocolVersion();

    public void setProtocolVersion(String protocolVersion);

    public String getProtocolCommand();

    public void setProtocolCommand(String protocolCommand);

    public String getRingtoneUri();

    @HeaderEncoder
    public void setRingtoneUri(String ringtoneUri);

    /**
     * The sync interval is an Integer, separate from the String autoSyncFrequencyConfig further
     * down; the interface does not relate the two.
     */
    public Integer getSyncInterval();

    @HeaderEncoder
    public void setSyncInterval(Integer syncInterval);

    public Boolean getSoftDeleteEnabled();

    @HeaderEncoder
    public void setSoftDeleteEnabled(Boolean softDeleteEnabled);

    public Integer getAccountIndex();

    @HeaderEncoder
    public void setAccountIndex(Integer accountIndex);

    public Integer getNewMessageCount();

    @HeaderEncoder
    public void setNewMessageCount(Integer newMessageCount);

    public Boolean getEncryptionEnabled();

    @HeaderEncoder
    public void setEncryptionEnabled(Boolean encryptionEnabled);

    public Boolean getSmimeEnabled();

    @HeaderEncoder
    public void setSmimeEnabled(Boolean smimeEnabled);

    public Integer getEncryptionAlgorithm();

    @HeaderEncoder
    public void setEncryptionAlgorithm(Integer encryptionAlgorithm);

    public Boolean getSignatureEnabled();

    @HeaderEncoder
    public void setSignatureEnabled(Boolean signatureEnabled);

    public Integer getSignatureAlgorithm();

    @HeaderEncoder
    public void setSignatureAlgorithm(Integer signatureAlgorithm);

    public String getPrivateCertAlias();

    @HeaderEncoder
    public void setPrivateCertAlias(String privateCertAlias);

    public String getPrivateKeyAlias();

    @HeaderEncoder
    public void setPrivateKeyAlias(String privateKeyAlias);

    public Long getLastSeenMessage();

    public void setLastSeenMessage(Long lastSeenMessage);

    public Long getLastOptionTime();

    public void setLastOptionTime(Long lastOptionTime);

    public String getAutoSyncFrequencyConfig();

    @HeaderEncoder
    public void setAutoSyncFrequencyConfig(String autoSyncFrequencyConfig);

    public String getCompatibilityUuid();

    public void setCompatibilityUuid(String compatibilityUuid);

    public Boolean getShowInUnitedInbox();

    @HeaderEncoder
    public void setShowInUnitedInbox(Boolean showInUnitedInbox);

    public Long getLastFolderSyncTime();

    public void setLastFolderSyncTime(Long lastFolderSyncTime);

    public Integer getNotifiedMessageCount();

    public void setNotifiedMessageCount(Integer notifiedMessageCount);

    public Long getNotifiedMessageId();

    public void setNotifiedMessageId(Long notifiedMessageId);

    /**
     * The get prefix, not is, matches the other boxed Boolean accessors here; the value may be
     * null.
     */
    public Boolean getIsDefault();

    @HeaderEncoder
    public void setIsDefault(Boolean isDefault);
}
