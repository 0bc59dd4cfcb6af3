/*
 * Holds one account's settings and sync state as a mutable bean whose fields are all nullable
 * wrappers or Strings. It also saves, updates or deletes itself by handing this same object to the
 * account repository from MetaManager's current provider. Callers fill it through one of the three
 * constructors or the setters, then call insert, update or delete. No method here validates or
 * converts anything, so whatever the fields hold at call time is exactly what the repository
 * receives. copy builds a new instance from every field, so a caller can edit the copy and leave
 * the original unchanged.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * Every field is a reference type rather than a primitive, so each can hold null, which a
 * primitive could not. An object made with only an id therefore keeps null in every other field.
 * It can be told apart from one holding explicit zeros or false.
 */
public class AccountMeta implements IAccountMeta {

    /**
     * Nothing in this class generates this value; it is assigned only through the id-taking
     * constructors or setId, and stays null otherwise.
     */
    private Long id;
    private String displayName;
    private String emailAddress;
    /**
     * Kept as an opaque String; this class never reads, compares or changes it, so its value only
     * changes when a caller sets it.
     */
    private String syncKey;
    private Integer syncWindow;
    private Integer syncInterval;
    /**
     * Stored and returned as a whole Integer; this class neither reads nor checks individual bits
     * of it.
     */
    private Integer flags;
    /**
     * Because this is a Boolean wrapper, not a primitive boolean, its accessor uses the get prefix
     * (getIsDefault). A caller that unboxes a null value into a boolean gets a
     * NullPointerException.
     */
    private Boolean isDefault;
    private String compatibilityUuid;
    private String senderName;
    private String ringtoneUri;
    private String protocolVersion;
    private String protocolCommand;
    /**
     * Held as a Long, while maxAttachmentSize below is an Integer, so the two size limits do not
     * share a range. Assigning one to the other needs an explicit conversion.
     */
    private Long maxSendSize;
    private Long lastOptionTime;
    private Long lastSeenMessage;
    private Integer newMessageCount;
    private String signature;
    /**
     * These six sync switches are independent nullable Booleans. Nothing here ties an auto-sync
     * flag to its matching sync flag, so any combination of true, false and null can be stored.
     */
    private Boolean emailAutoSync;
    private Boolean contactAutoSync;
    private Boolean calendarAutoSync;
    private Boolean syncEmail;
    private Boolean syncContact;
    private Boolean syncCalendar;
    private Boolean softDeleteEnabled;
    /**
     * The notified id and count are separate fields, and no method here updates one when the other
     * changes.
     */
    private Long notifiedMessageId;
    private Integer notifiedMessageCount;
    private Integer accountIndex;
    private Long lastFolderSyncTime;
    /**
     * policyKey and hostAuthKey hold only key numbers; this class never loads or checks the record
     * a key refers to.
     */
    private Long policyKey;
    private Long hostAuthKey;
    /**
     * The three security switches and the two alias Strings after them are set independently.
     * Nothing here requires an alias to be present when a switch is true.
     */
    private Boolean smimeEnabled;
    private Boolean encryptionEnabled;
    private Boolean signatureEnabled;
    private String privateKeyAlias;
    private String privateCertAlias;
    private Integer provisionStatus;
    private Boolean showInUnitedInbox;
    private Boolean syncTask;
    private Integer maxAttachmentSize;
    private Integer signatureAlgorithm;
    private Integer encryptionAlgorithm;
    /**
     * Kept as a raw String; this class does not parse or validate its contents.
     */
    private String autoSyncFrequencyConfig;
    private Integer fetchMessageTruncation;

    /**
     * Every field starts as null until a setter assigns it.
     */
    public AccountMeta() {
    }

    /**
     * Sets only the identity; every other getter returns null until the matching setter is called.
     */
    public AccountMeta(Long id) {
        this.id = id;
    }

    /**
     * Assigns each of the forty-four parameters to the field of the same name, in declaration
     * order, and copy relies on that order. Several neighbouring parameters share a type, such as
     * syncWindow, syncInterval and flags, which are all Integer. A swapped argument therefore
     * compiles without error and lands in the wrong field.
     */
    public AccountMeta(Long id, String displayName, String emailAddress, String syncKey, Integer syncWindow, Integer syncInterval, Integer flags, Boolean isDefault, String compatibilityUuid, String senderName, String ringtoneUri, String protocolVersion, String protocolCommand, Long maxSendSize, Long lastOptionTime, Long lastSeenMessage, Integer newMessageCount, String signature, Boolean emailAutoSync, Boolean contactAutoSync, Boolean calendarAutoSync, Boolean syncEmail, Boolean syncContact, Boolean syncCalendar, Boolean softDeleteEnabled, Long notifiedMessageId, Integer notifiedMessageCount, Integer accountIndex, Long lastFolderSyncTime, Long policyKey, Long hostAuthKey, Boolean smimeEnabled, Boolean encryptionEnabled, Boolean signatureEnabled, String privateKeyAlias, String privateCertAlias, Integer provisionStatus, Boolean showInUnitedInbox, Boolean syncTask, Integer maxAttachmentSize, Integer signatureAlgorithm, Integer encryptionAlgorithm, String autoSyncFrequencyConfig, Integer fetchMessageTruncation) {
        this.id = id;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.syncKey = syncKey;
        this.syncWindow = syncWindow;
        this.syncInterval = syncInterval;
        this.flags = flags;
        this.isDefault = isDefault;
        this.compatibilityUuid = compatibilityUuid;
        this.senderName = senderName;
        this.ringtoneUri = ringtoneUri;
        this.protocolVersion = protocolVersion;
        this.protocolCommand = protocolCommand;
        this.maxSendSize = maxSendSize;
        this.lastOptionTime = lastOptionTime;
        this.lastSeenMessage = lastSeenMessage;
        this.newMessageCount = newMessageCount;
        this.signature = signature;
        this.emailAutoSync = emailAutoSync;
        this.contactAutoSync = contactAutoSync;
        this.calendarAutoSync = calendarAutoSync;
        this.syncEmail = syncEmail;
        this.syncContact = syncContact;
        this.syncCalendar = syncCalendar;
        this.softDeleteEnabled = softDeleteEnabled;
        this.notifiedMessageId = notifiedMessageId;
        this.notifiedMessageCount = notifiedMessageCount;
        this.accountIndex = accountIndex;
        this.lastFolderSyncTime = lastFolderSyncTime;
        this.policyKey = policyKey;
        this.hostAuthKey = hostAuthKey;
        this.smimeEnabled = smimeEnabled;
        this.encryptionEnabled = encryptionEnabled;
        this.signatureEnabled = signatureEnabled;
        this.privateKeyAlias = privateKeyAlias;
        this.privateCertAlias = privateCertAlias;
        this.provisionStatus = provisionStatus;
        this.showInUnitedInbox = showInUnitedInbox;
        this.syncTask = syncTask;
        this.maxAttachmentSize = maxAttachmentSize;
        this.signatureAlgorithm = signatureAlgorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.autoSyncFrequencyConfig = autoSyncFrequencyConfig;
        this.fetchMessageTruncation = fetchMessageTruncation;
    }

    /**
     * The accessors below read and write the fields directly, without copying, validation or range
     * checks. A setter accepts null, and the next insert or update passes that null on unchanged.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getSyncKey() {
        return syncKey;
    }

    @Override
    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    @Override
    public Integer getSyncWindow() {
        return syncWindow;
    }

    @Override
    public void setSyncWindow(Integer syncWindow) {
        this.syncWindow = syncWindow;
    }

    @Override
    public Integer getSyncInterval() {
        return syncInterval;
    }

    @Override
    public void setSyncInterval(Integer syncInterval) {
        this.syncInterval = syncInterval;
    }

    @Override
    public Integer getFlags() {
        return flags;
    }

    @Override
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public Boolean getIsDefault() {
        return isDefault;
    }

    @Override
    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Override
    public String getCompatibilityUuid() {
        return compatibilityUuid;
    }

    @Override
    public void setCompatibilityUuid(String compatibilityUuid) {
        this.compatibilityUuid = compatibilityUuid;
    }

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public String getRingtoneUri() {
        return ringtoneUri;
    }

    @Override
    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public String getProtocolCommand() {
        return protocolCommand;
    }

    @Override
    public void setProtocolCommand(String protocolCommand) {
        this.protocolCommand = protocolCommand;
    }

    @Override
    public Long getMaxSendSize() {
        return maxSendSize;
    }

    @Override
    public void setMaxSendSize(Long maxSendSize) {
        this.maxSendSize = maxSendSize;
    }

    @Override
    public Long getLastOptionTime() {
        return lastOptionTime;
    }

    @Override
    public void setLastOptionTime(Long lastOptionTime) {
        this.lastOptionTime = lastOptionTime;
    }

    @Override
    public Long getLastSeenMessage() {
        return lastSeenMessage;
    }

    @Override
    public void setLastSeenMessage(Long lastSeenMessage) {
        this.lastSeenMessage = lastSeenMessage;
    }

    @Override
    public Integer getNewMessageCount() {
        return newMessageCount;
    }

    @Override
    public void setNewMessageCount(Integer newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public Boolean getEmailAutoSync() {
        return emailAutoSync;
    }

    @Override
    public void setEmailAutoSync(Boolean emailAutoSync) {
        this.emailAutoSync = emailAutoSync;
    }

    @Override
    public Boolean getContactAutoSync() {
        return contactAutoSync;
    }

    @Override
    public void setContactAutoSync(Boolean contactAutoSync) {
        this.contactAutoSync = contactAutoSync;
    }

    @Override
    public Boolean getCalendarAutoSync() {
        return calendarAutoSync;
    }

    @Override
    public void setCalendarAutoSync(Boolean calendarAutoSync) {
        this.calendarAutoSync = calendarAutoSync;
    }

    @Override
    public Boolean getSyncEmail() {
        return syncEmail;
    }

    @Override
    public void setSyncEmail(Boolean syncEmail) {
        this.syncEmail = syncEmail;
    }

    @Override
    public Boolean getSyncContact() {
        return syncContact;
    }

    @Override
    public void setSyncContact(Boolean syncContact) {
        this.syncContact = syncContact;
    }

    @Override
    public Boolean getSyncCalendar() {
        return syncCalendar;
    }

    @Override
    public void setSyncCalendar(Boolean syncCalendar) {
        this.syncCalendar = syncCalendar;
    }

    @Override
    public Boolean getSoftDeleteEnabled() {
        return softDeleteEnabled;
    }

    @Override
    public void setSoftDeleteEnabled(Boolean softDeleteEnabled) {
        this.softDeleteEnabled = softDeleteEnabled;
    }

    @Override
    public Long getNotifiedMessageId() {
        return notifiedMessageId;
    }

    @Override
    public void setNotifiedMessageId(Long notifiedMessageId) {
        this.notifiedMessageId = notifiedMessageId;
    }

    @Override
    public Integer getNotifiedMessageCount() {
        return notifiedMessageCount;
    }

    @Override
    public void setNotifiedMessageCount(Integer notifiedMessageCount) {
        this.notifiedMessageCount = notifiedMessageCount;
    }

    @Override
    public Integer getAccountIndex() {
        return accountIndex;
    }

    @Override
    public void setAccountIndex(Integer accountIndex) {
        this.accountIndex = accountIndex;
    }

    @Override
    public Long getLastFolderSyncTime() {
        return lastFolderSyncTime;
    }

    @Override
    public void setLastFolderSyncTime(Long lastFolderSyncTime) {
        this.lastFolderSyncTime = lastFolderSyncTime;
    }

    @Override
    public Long getPolicyKey() {
        return policyKey;
    }

    @Override
    public void setPolicyKey(Long policyKey) {
        this.policyKey = policyKey;
    }

    @Override
    public Long getHostAuthKey() {
        return hostAuthKey;
    }

    @Override
    public void setHostAuthKey(Long hostAuthKey) {
        this.hostAuthKey = hostAuthKey;
    }

    @Override
    public Boolean getSmimeEnabled() {
        return smimeEnabled;
    }

    @Override
    public void setSmimeEnabled(Boolean smimeEnabled) {
        this.smimeEnabled = smimeEnabled;
    }

    @Override
    public Boolean getEncryptionEnabled() {
        return encryptionEnabled;
    }

    @Override
    public void setEncryptionEnabled(Boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
    }

    @Override
    public Boolean getSignatureEnabled() {
        return signatureEnabled;
    }

    @Override
    public void setSignatureEnabled(Boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }

    @Override
    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    @Override
    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
    }

    @Override
    public String getPrivateCertAlias() {
        return privateCertAlias;
    }

    @Override
    public void setPrivateCertAlias(String privateCertAlias) {
        this.privateCertAlias = privateCertAlias;
    }

    @Override
    public Integer getProvisionStatus() {
        return provisionStatus;
    }

    @Override
    public void setProvisionStatus(Integer provisionStatus) {
        this.provisionStatus = provisionStatus;
    }

    @Override
    public Boolean getShowInUnitedInbox() {
        return showInUnitedInbox;
    }

    @Override
    public void setShowInUnitedInbox(Boolean showInUnitedInbox) {
        this.showInUnitedInbox = showInUnitedInbox;
    }

    @Override
    public Boolean getSyncTask() {
        return syncTask;
    }

    @Override
    public void setSyncTask(Boolean syncTask) {
        this.syncTask = syncTask;
    }

    @Override
    public Integer getMaxAttachmentSize() {
        return maxAttachmentSize;
    }

    @Override
    public void setMaxAttachmentSize(Integer maxAttachmentSize) {
        this.maxAttachmentSize = maxAttachmentSize;
    }

    @Override
    public Integer getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    @Override
    public void setSignatureAlgorithm(Integer signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Override
    public Integer getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public void setEncryptionAlgorithm(Integer encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    @Override
    public String getAutoSyncFrequencyConfig() {
        return autoSyncFrequencyConfig;
    }

    @Override
    public void setAutoSyncFrequencyConfig(String autoSyncFrequencyConfig) {
        this.autoSyncFrequencyConfig = autoSyncFrequencyConfig;
    }

    @Override
    public Integer getFetchMessageTruncation() {
        return fetchMessageTruncation;
    }

    @Override
    public void setFetchMessageTruncation(Integer fetchMessageTruncation) {
        this.fetchMessageTruncation = fetchMessageTruncation;
    }

    /**
     * The provider is looked up through MetaManager on every call rather than cached, so whichever
     * provider is current at call time receives the save. The object passed is this instance
     * itself, not a copy.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getAccountRepository().save(this);
    }

    /**
     * Hands this object to the repository's update with whatever the fields hold now, nulls
     * included. It uses the same per-call provider lookup as insert.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getAccountRepository().update(this);
    }

    /**
     * Uses the same per-call provider lookup as insert and update and passes the whole object, not
     * just its id.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getAccountRepository().delete(this);
    }

    /**
     * Passes every field in the constructor's parameter order. All fields are Strings or boxed
     * numbers and Booleans, which are immutable in Java, so the shared references cannot be
     * changed in place. A setter called on the copy therefore never affects the original. The
     * declared return type is IEntityMeta, so reaching AccountMeta's own setters on the result
     * needs a cast.
     */
    @Override
    public IEntityMeta copy() {
        return new AccountMeta(id, displayName, emailAddress, syncKey, syncWindow, syncInterval, flags, isDefault, compatibilityUuid, senderName, ringtoneUri, protocolVersion, protocolCommand, maxSendSize, lastOptionTime, lastSeenMessage, newMessageCount, signature, emailAutoSync, contactAutoSync, calendarAutoSync, syncEmail, syncContact, syncCalendar, softDeleteEnabled, notifiedMessageId, notifiedMessageCount, accountIndex, lastFolderSyncTime, policyKey, hostAuthKey, smimeEnabled, encryptionEnabled, signatureEnabled, privateKeyAlias, privateCertAlias, provisionStatus, showInUnitedInbox, syncTask, maxAttachmentSize, signatureAlgorithm, encryptionAlgorithm, autoSyncFrequencyConfig, fetchMessageTruncation);
    }
}
