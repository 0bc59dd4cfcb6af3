/*
 * Holds the metadata of one mail message in nullable boxed fields, each with a plain getter and
 * setter, and writes itself to storage through MetaManager. A caller fills the object through one
 * of the three constructors or through the setters, then calls insert, update or delete; each of
 * those looks up the current provider's message repository and passes this same object to it. copy
 * builds a second instance by passing every field to the full constructor in declaration order.
 * Apart from these repository calls, no method reads or changes any field other than its own.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * Every field is a wrapper, String or array type, so a field that was never set reads back as null
 * rather than as 0 or false.
 */
public class MessageMeta implements IMessageMeta {
    /**
     * Stays null after the no-argument constructor and is set directly by the other two; nothing
     * here checks it before insert, update or delete.
     */
    private Long id;
    private String serverId;
    private Long serverTimeStamp;
    private String displayName;
    private String displayEmail;
    private Long timeStamp;
    private String subject;
    /**
     * flagRead, flagFavorite, flagAttachment and flagVIP are Boolean, but flagLoaded just below is
     * Integer, so it can hold any int value, not just two states. The flags field is another
     * Integer kept apart from all of them, and no setter in this class changes more than its own
     * field.
     */
    private Boolean flagRead;
    private Integer flagLoaded;
    private Boolean flagFavorite;
    private Boolean flagAttachment;
    private Boolean flagVIP;
    private Integer flags;
    private String clientId;
    private String messageId;
    private String fromList;
    private String toList;
    private String ccList;
    private String bccList;
    private String replyToList;
    private String meetingInfo;
    private String snippet;
    private String protocolSearchInfo;
    private String threadTopic;
    private String conversationId;
    private String referenceId;
    private String inReplyToId;
    private String signAlgorithm;
    /**
     * An Integer held separately from flags and the Boolean flag fields; setting it leaves them
     * unchanged.
     */
    private Integer processedFlag;
    private Long titleKey;
    private Integer size;
    private String filterInformation;
    private Long scheduleTime;
    private Long mailboxKey;
    private Long accountKey;
    private Long sourceMessage;
    /**
     * Stored as the array reference it was given, so the same array can also be held by the caller
     * that set it and by any copy of this object.
     */
    private byte[] signData;
    private Boolean signValid;
    private String certChainData;
    /**
     * appReceiveTimeStamp and markReadTimeStamp are Long fields kept apart from serverTimeStamp
     * and timeStamp; each has its own setter and none derives from another.
     */
    private Long appReceiveTimeStamp;
    private Long markReadTimeStamp;
    private String mailboxServerUid;
    private String extendedHeaderFields;
    private String encryptCertAlias;
    private String signatureCertAlias;
    private Integer importance;
    private Integer sensitivity;
    private String followUp;
    private Integer encryptionAlgorithm;
    private Integer signatureAlgorithm;
    /**
     * Held separately from size; setting one never changes the other.
     */
    private Integer lastTruncationSize;
    private String referenceItemId;
    private String referenceCollectionId;
    private Long lastVerbExecutionTime;
    private String gmailMessageId;

    /**
     * Leaves all fields null, for callers that fill the object through setters before calling
     * insert.
     */
    public MessageMeta() {
    }

    /**
     * Sets id and leaves all other fields null, which is enough for calls that only need the key,
     * such as delete.
     */
    public MessageMeta(Long id) {
        this.id = id;
    }

    /**
     * The 55 parameters must stay in the same order as the fields, because copy relies on it. Many
     * neighbours share a type, so a swap still compiles: passing ccList where toList belongs would
     * silently store each list in the other field. Adding a field therefore means changing the
     * field list, this signature, this body and copy together.
     */
    public MessageMeta(Long id, String serverId, Long serverTimeStamp, String displayName, String displayEmail, Long timeStamp, String subject, Boolean flagRead, Integer flagLoaded, Boolean flagFavorite, Boolean flagAttachment, Boolean flagVIP, Integer flags, String clientId, String messageId, String fromList, String toList, String ccList, String bccList, String replyToList, String meetingInfo, String snippet, String protocolSearchInfo, String threadTopic, String conversationId, String referenceId, String inReplyToId, String signAlgorithm, Integer processedFlag, Long titleKey, Integer size, String filterInformation, Long scheduleTime, Long mailboxKey, Long accountKey, Long sourceMessage, byte[] signData, Boolean signValid, String certChainData, Long appReceiveTimeStamp, Long markReadTimeStamp, String mailboxServerUid, String extendedHeaderFields, String encryptCertAlias, String signatureCertAlias, Integer importance, Integer sensitivity, String followUp, Integer encryptionAlgorithm, Integer signatureAlgorithm, Integer lastTruncationSize, String referenceItemId, String referenceCollectionId, Long lastVerbExecutionTime, String gmailMessageId) {
        this.id = id;
        this.serverId = serverId;
        this.serverTimeStamp = serverTimeStamp;
        this.displayName = displayName;
        this.displayEmail = displayEmail;
        this.timeStamp = timeStamp;
        this.subject = subject;
        this.flagRead = flagRead;
        this.flagLoaded = flagLoaded;
        this.flagFavorite = flagFavorite;
        this.flagAttachment = flagAttachment;
        this.flagVIP = flagVIP;
        this.flags = flags;
        this.clientId = clientId;
        this.messageId = messageId;
        this.fromList = fromList;
        this.toList = toList;
        this.ccList = ccList;
        this.bccList = bccList;
        this.replyToList = replyToList;
        this.meetingInfo = meetingInfo;
        this.snippet = snippet;
        this.protocolSearchInfo = protocolSearchInfo;
        this.threadTopic = threadTopic;
        this.conversationId = conversationId;
        this.referenceId = referenceId;
        this.inReplyToId = inReplyToId;
        this.signAlgorithm = signAlgorithm;
        this.processedFlag = processedFlag;
        this.titleKey = titleKey;
        this.size = size;
        this.filterInformation = filterInformation;
        this.scheduleTime = scheduleTime;
        this.mailboxKey = mailboxKey;
        this.accountKey = accountKey;
        this.sourceMessage = sourceMessage;
        // The array reference is assigned as is, not cloned.
        this.signData = signData;
        this.signValid = signValid;
        this.certChainData = certChainData;
        this.appReceiveTimeStamp = appReceiveTimeStamp;
        this.markReadTimeStamp = markReadTimeStamp;
        this.mailboxServerUid = mailboxServerUid;
        this.extendedHeaderFields = extendedHeaderFields;
        this.encryptCertAlias = encryptCertAlias;
        this.signatureCertAlias = signatureCertAlias;
        this.importance = importance;
        this.sensitivity = sensitivity;
        this.followUp = followUp;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.lastTruncationSize = lastTruncationSize;
        this.referenceItemId = referenceItemId;
        this.referenceCollectionId = referenceCollectionId;
        this.lastVerbExecutionTime = lastVerbExecutionTime;
        this.gmailMessageId = gmailMessageId;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public Long getServerTimeStamp() {
        return serverTimeStamp;
    }

    @Override
    public void setServerTimeStamp(Long serverTimeStamp) {
        this.serverTimeStamp = serverTimeStamp;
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
    public String getDisplayEmail() {
        return displayEmail;
    }

    @Override
    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    @Override
    public Long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The result can be null. Unboxing it, as in boolean read = meta.getFlagRead(), throws
     * NullPointerException when the field was never set.
     */
    @Override
    public Boolean getFlagRead() {
        return flagRead;
    }

    @Override
    public void setFlagRead(Boolean flagRead) {
        this.flagRead = flagRead;
    }

    /**
     * Returns the Integer value as stored; a null here means unset, not zero.
     */
    @Override
    public Integer getFlagLoaded() {
        return flagLoaded;
    }

    @Override
    public void setFlagLoaded(Integer flagLoaded) {
        this.flagLoaded = flagLoaded;
    }

    @Override
    public Boolean getFlagFavorite() {
        return flagFavorite;
    }

    @Override
    public void setFlagFavorite(Boolean flagFavorite) {
        this.flagFavorite = flagFavorite;
    }

    @Override
    public Boolean getFlagAttachment() {
        return flagAttachment;
    }

    @Override
    public void setFlagAttachment(Boolean flagAttachment) {
        this.flagAttachment = flagAttachment;
    }

    @Override
    public Boolean getFlagVIP() {
        return flagVIP;
    }

    @Override
    public void setFlagVIP(Boolean flagVIP) {
        this.flagVIP = flagVIP;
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
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getFromList() {
        return fromList;
    }

    @Override
    public void setFromList(String fromList) {
        this.fromList = fromList;
    }

    @Override
    public String getToList() {
        return toList;
    }

    @Override
    public void setToList(String toList) {
        this.toList = toList;
    }

    @Override
    public String getCcList() {
        return ccList;
    }

    @Override
    public void setCcList(String ccList) {
        this.ccList = ccList;
    }

    @Override
    public String getBccList() {
        return bccList;
    }

    @Override
    public void setBccList(String bccList) {
        this.bccList = bccList;
    }

    @Override
    public String getReplyToList() {
        return replyToList;
    }

    @Override
    public void setReplyToList(String replyToList) {
        this.replyToList = replyToList;
    }

    @Override
    public String getMeetingInfo() {
        return meetingInfo;
    }

    @Override
    public void setMeetingInfo(String meetingInfo) {
        this.meetingInfo = meetingInfo;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    @Override
    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Override
    public String getProtocolSearchInfo() {
        return protocolSearchInfo;
    }

    @Override
    public void setProtocolSearchInfo(String protocolSearchInfo) {
        this.protocolSearchInfo = protocolSearchInfo;
    }

    @Override
    public String getThreadTopic() {
        return threadTopic;
    }

    @Override
    public void setThreadTopic(String threadTopic) {
        this.threadTopic = threadTopic;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public String getReferenceId() {
        return referenceId;
    }

    @Override
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    @Override
    public String getInReplyToId() {
        return inReplyToId;
    }

    @Override
    public void setInReplyToId(String inReplyToId) {
        this.inReplyToId = inReplyToId;
    }

    @Override
    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    @Override
    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    @Override
    public Integer getProcessedFlag() {
        return processedFlag;
    }

    @Override
    public void setProcessedFlag(Integer processedFlag) {
        this.processedFlag = processedFlag;
    }

    @Override
    public Long getTitleKey() {
        return titleKey;
    }

    @Override
    public void setTitleKey(Long titleKey) {
        this.titleKey = titleKey;
    }

    /**
     * This is the size field, not lastTruncationSize; setLastTruncationSize takes a parameter also
     * named size but writes the other field.
     */
    @Override
    public Integer getSize() {
        return size;
    }

    @Override
    public void setSize(Integer size) {
        this.size = size;
    }

    @Override
    public String getFilterInformation() {
        return filterInformation;
    }

    @Override
    public void setFilterInformation(String filterInformation) {
        this.filterInformation = filterInformation;
    }

    @Override
    public Long getScheduleTime() {
        return scheduleTime;
    }

    @Override
    public void setScheduleTime(Long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    @Override
    public Long getMailboxKey() {
        return mailboxKey;
    }

    @Override
    public void setMailboxKey(Long mailboxKey) {
        this.mailboxKey = mailboxKey;
    }

    @Override
    public Long getAccountKey() {
        return accountKey;
    }

    @Override
    public void setAccountKey(Long accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public Long getSourceMessage() {
        return this.sourceMessage;
    }

    /**
     * The parameter is named sourceMessageId, but it is stored in the field sourceMessage, which
     * getSourceMessage returns.
     */
    @Override
    public void setSourceMessage(Long sourceMessageId) {
        this.sourceMessage = sourceMessageId;
    }

    /**
     * Returns the stored array itself, so writing into the returned array changes this object and
     * any copy that shares the array.
     */
    @Override
    public byte[] getSignData() {
        return this.signData;
    }

    /**
     * Keeps a reference to the caller's array; changing that array later also changes what this
     * object holds.
     */
    @Override
    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    @Override
    public Boolean getSignValid() {
        return this.signValid;
    }

    @Override
    public void setSignValid(Boolean signValid) {
        this.signValid = signValid;
    }

    @Override
    public String getCertChainData() {
        return this.certChainData;
    }

    @Override
    public void setCertChainData(String certChainData) {
        this.certChainData = certChainData;
    }

    @Override
    public Long getAppReceiveTimeStamp() {
        return appReceiveTimeStamp;
    }

    @Override
    public void setAppReceiveTimeStamp(Long appReceiveTimeStamp) {
        this.appReceiveTimeStamp = appReceiveTimeStamp;
    }

    @Override
    public Long getMarkReadTimeStamp() {
        return markReadTimeStamp;
    }

    @Override
    public void setMarkReadTimeStamp(Long markReadTimeStamp) {
        this.markReadTimeStamp = markReadTimeStamp;
    }

    @Override
    public String getMailboxServerUid() {
        return mailboxServerUid;
    }

    @Override
    public void setMailboxServerUid(String mailboxServerUid) {
        this.mailboxServerUid = mailboxServerUid;
    }

    @Override
    public String getExtendedHeaderFields() {
        return extendedHeaderFields;
    }

    @Override
    public void setExtendedHeaderFields(String extendedHeaderFields) {
        this.extendedHeaderFields = extendedHeaderFields;
    }

    @Override
    public String getEncryptCertAlias() {
        return encryptCertAlias;
    }

    @Override
    public void setEncryptCertAlias(String encryptCertAlias) {
        this.encryptCertAlias = encryptCertAlias;
    }

    @Override
    public String getSignatureCertAlias() {
        return signatureCertAlias;
    }

    @Override
    public void setSignatureCertAlias(String signatureCertAlias) {
        this.signatureCertAlias = signatureCertAlias;
    }

    @Override
    public Integer getImportance() {
        return importance;
    }

    @Override
    public void setImportance(Integer importance) {
        this.importance = importance;
    }

    @Override
    public Integer getSensitivity() {
        return sensitivity;
    }

    @Override
    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    @Override
    public String getFollowUp() {
        return followUp;
    }
    @Override
    public void setFollowUp(String followUp) {
        this.followUp = followUp;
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
    public Integer getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
    @Override
    public void setSignatureAlgorithm(Integer signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    @Override
    public Integer getLastTruncationSize() {
        return this.lastTruncationSize;
    }

    /**
     * Writes only lastTruncationSize; despite its parameter name, the size field is not touched.
     */
    @Override
    public void setLastTruncationSize(Integer size) {
        this.lastTruncationSize = size;
    }

    @Override
    public String getReferenceItemId() {
        return this.referenceItemId;
    }

    /**
     * The parameter itemId is stored in referenceItemId; referenceId is a separate field and stays
     * unchanged.
     */
    @Override
    public void setReferenceItemId(String itemId) {
        this.referenceItemId = itemId;
    }

    @Override
    public String getReferenceCollectionId() {
        return this.referenceCollectionId;
    }

    /**
     * The parameter colId is stored in referenceCollectionId.
     */
    @Override
    public void setReferenceCollectionId(String colId) {
        this.referenceCollectionId = colId;
    }

    @Override
    public Long getLastVerbExecutionTime() {
        return this.lastVerbExecutionTime;
    }

    /**
     * The parameter time is stored in lastVerbExecutionTime; no other timestamp field changes.
     */
    @Override
    public void setLastVerbExecutionTime(Long time) {
        this.lastVerbExecutionTime = time;
    }

    @Override
    public String getGmailMessageId() {
        return gmailMessageId;
    }

    @Override
    public void setGmailMessageId(String gmailMessageId) {
        this.gmailMessageId = gmailMessageId;
    }

    /**
     * Hands this object to the message repository of whatever provider MetaManager returns at call time.
     * Nothing is cached here, so a provider swap takes effect on the next call.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getMessageRepository().save(this);
    }

    /**
     * Looks up the provider again on each call, like insert, and passes this object with no check
     * of id or any other field.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getMessageRepository().update(this);
    }

    /**
     * Passes the whole object, not just id, so an object built with the id-only constructor
     * reaches the repository with every other field null.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getMessageRepository().delete(this);
    }

    /**
     * The copy gets the same values for every field. The String and wrapper values are immutable,
     * so the two objects stay independent for those fields. signData is the one exception: both
     * objects end up holding the same byte array. The argument list must match the constructor's
     * parameter order exactly.
     */
    @Override
    public IEntityMeta copy() {
        return new MessageMeta(
            this.id, this.serverId, this.serverTimeStamp, this.displayName, this.displayEmail, this.timeStamp, this.subject,
            this.flagRead, this.flagLoaded, this.flagFavorite, this.flagAttachment, this.flagVIP, this.flags, this.clientId,
            this.messageId, this.fromList, this.toList, this.ccList, this.bccList, this.replyToList, this.meetingInfo, this.snippet,
            this.protocolSearchInfo, this.threadTopic, this.conversationId, this.referenceId, this.inReplyToId,
            this.signAlgorithm, this.processedFlag, this.titleKey, this.size, this.filterInformation, this.scheduleTime,
            this.mailboxKey, this.accountKey, this.sourceMessage, this.signData, this.signValid, this.certChainData,
            this.appReceiveTimeStamp, this.markReadTimeStamp, this.mailboxServerUid, this.extendedHeaderFields,
            this.encryptCertAlias, this.signatureCertAlias, this.importance, this.sensitivity, this.followUp,
            this.encryptionAlgorithm, this.signatureAlgorithm, this.lastTruncationSize, this.referenceItemId,
            this.referenceCollectionId, this.lastVerbExecutionTime, this.gmailMessageId
        );
    }
}
