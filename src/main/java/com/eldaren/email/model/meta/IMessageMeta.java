/*
 * Declares get/set pairs for a mail message record: address lists, subject and ids, display
 * sender, status flags, timestamps, size, owning mailbox and account keys, signing and encryption
 * details, and many protocol and threading fields. All values are boxed or arrays, so any getter
 * may return null. Only some setters carry @HeaderEncoder; those for the id, server, message and
 * reply ids, keys, flags, sign data and validity, processed flag, and most of the protocol and
 * threading fields do not.
 */
package com.eldaren.email.model.meta;

public abstract interface IMessageMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    /**
     * Each address list is a single String; this interface fixes no separator or format for
     * multiple addresses.
     */
    public String getToList();

    @HeaderEncoder
    public void setToList(String toList);

    public String getFromList();

    @HeaderEncoder
    public void setFromList(String fromList);

    public String getCcList();

    @HeaderEncoder
    public void setCcList(String ccList);

    public String getBccList();

    @HeaderEncoder
    public void setBccList(String bccList);

    public String getReplyToList();

    @HeaderEncoder
    public void setReplyToList(String replyToList);

    public String getSubject();

    @HeaderEncoder
    public void setSubject(String subject);

    public String getServerId();

    public void setServerId(String serverId);

    public String getMessageId();

    public void setMessageId(String messageId);

    public String getInReplyToId();

    public void setInReplyToId(String inReplyToId);

    public String getDisplayName();

    @HeaderEncoder
    public void setDisplayName(String displayName);

    public String getDisplayEmail();

    @HeaderEncoder
    public void setDisplayEmail(String displayEmail);

    public Boolean getFlagRead();

    @HeaderEncoder
    public void setFlagRead(Boolean flagRead);

    public Boolean getFlagFavorite();

    @HeaderEncoder
    public void setFlagFavorite(Boolean flagFavorite);

    public Boolean getFlagAttachment();

    @HeaderEncoder
    public void setFlagAttachment(Boolean flagAttachment);

    /**
     * flagLoaded is an Integer while the flags around it are Boolean, so it can hold more than two
     * states.
     */
    public Integer getFlagLoaded();

    @HeaderEncoder
    public void setFlagLoaded(Integer flagLoaded);

    public Boolean getFlagVIP();

    @HeaderEncoder
    public void setFlagVIP(Boolean flagVIP);

    public String getFollowUp();

    @HeaderEncoder
    public void setFollowUp(String followUp);

    /**
     * serverTimeStamp and timeStamp are independent fields, and nothing here ties one to the
     * other.
     */
    public Long getServerTimeStamp();

    @HeaderEncoder
    public void setServerTimeStamp(Long serverTimeStamp);

    public Long getTimeStamp();

    @HeaderEncoder
    public void setTimeStamp(Long timeStamp);

    public String getSnippet();

    @HeaderEncoder
    public void setSnippet(String snippet);

    public Integer getSize();

    @HeaderEncoder
    public void setSize(Integer size);

    public Long getMailboxKey();

    public void setMailboxKey(Long mailboxKey);

    public Long getAccountKey();

    public void setAccountKey(Long accountKey);

    public Integer getFlags();

    public void setFlags(Integer flags);

    /**
     * Signing is described twice, once by signAlgorithm as a String and once by signatureAlgorithm
     * as an Integer; they are separate fields.
     */
    public String getSignAlgorithm();

    @HeaderEncoder
    public void setSignAlgorithm(String signAlgorithm);

    public byte[] getSignData();

    public void setSignData(byte[] signData);

    /**
     * signValid is a boxed Boolean, so it has three states: true, false and null.
     */
    public Boolean getSignValid();

    public void setSignValid(Boolean signValid);

    public Integer getSignatureAlgorithm();

    @HeaderEncoder
    public void setSignatureAlgorithm(Integer signatureAlgorithm);

    public Integer getEncryptionAlgorithm();

    @HeaderEncoder
    public void setEncryptionAlgorithm(Integer encryptionAlgorithm);

    public Integer getProcessedFlag();

    public void setProcessedFlag(Integer processedFlag);

    public String getSignatureCertAlias();

    @HeaderEncoder
    public void setSignatureCertAlias(String signatureCertAlias);

    public String getEncryptCertAlias();

    @HeaderEncoder
    public void setEncryptCertAlias(String encryptCertAlias);

    public String getFilterInformation();

    @HeaderEncoder
    public void setFilterInformation(String filterInformation);

    public String getMailboxServerUid();

    public void setMailboxServerUid(String mailboxServerUid);

    /**
     * sourceMessage holds a Long rather than a message object, as sourceAttachment does in
     * IAttachmentMeta.
     */
    public Long getSourceMessage();

    public void setSourceMessage(Long sourceMessage);

    public Integer getLastTruncationSize();

    @HeaderEncoder
    public void setLastTruncationSize(Integer lastTruncationSize);

    public String getProtocolSearchInfo();

    public void setProtocolSearchInfo(String protocolSearchInfo);

    public String getCertChainData();

    public void setCertChainData(String certChainData);

    /**
     * appReceiveTimeStamp, lastVerbExecutionTime and markReadTimeStamp are further Long times
     * alongside serverTimeStamp and timeStamp; this interface fixes no unit for any of them.
     */
    public Long getAppReceiveTimeStamp();

    public void setAppReceiveTimeStamp(Long appReceiveTimeStamp);

    public String getGmailMessageId();

    public void setGmailMessageId(String gmailMessageId);

    public Long getLastVerbExecutionTime();

    public void setLastVerbExecutionTime(Long lastVerbExecutionTime);

    public String getReferenceId();

    public void setReferenceId(String referenceId);

    public String getReferenceCollectionId();

    public void setReferenceCollectionId(String referenceCollectionId);

    public Long getMarkReadTimeStamp();

    public void setMarkReadTimeStamp(Long markReadTimeStamp);

    public Integer getSensitivity();

    @HeaderEncoder
    public void setSensitivity(Integer sensitivity);

    public Integer getImportance();

    @HeaderEncoder
    public void setImportance(Integer importance);

    public Long getScheduleTime();

    @HeaderEncoder
    public void setScheduleTime(Long scheduleTime);

    public String getExtendedHeaderFields();

    public void setExtendedHeaderFields(String extendedHeaderFields);

    public String getThreadTopic();

    public void setThreadTopic(String threadTopic);

    public String getClientId();

    public void setClientId(String clientId);

    public String getConversationId();

    public void setConversationId(String conversationId);

    public String getReferenceItemId();

    public void setReferenceItemId(String referenceItemId);

    public String getMeetingInfo();

    @HeaderEncoder
    public void setMeetingInfo(String meetingInfo);

    /**
     * titleKey is a Long key like mailboxKey and accountKey, and this interface does not say what
     * it refers to.
     */
    public Long getTitleKey();

    public void setTitleKey(Long titleKey);
}
