/*
 * Copies field values between storage entities made by the MetaManager factory and plain send
 * DTOs, with one static method per type and direction, each building a fresh target and returning
 * it. Values move through a fixed getter-to-setter pairing, so the pairing, not the field names,
 * decides where data lands; the task flag fields are the only values converted, through Gson JSON.
 * Messages, attachments, bodies and mailboxes have a method each way, and the reverse method reads
 * each value from the slot the forward method wrote it to. Host auth, account and operation
 * entities are only read into DTOs, and policy is only built from account settings.
 */
package com.eldaren.email.convert;

import com.google.gson.Gson;
import com.eldaren.email.model.meta.IAccountMeta;
import com.eldaren.email.model.meta.IAttachmentMeta;
import com.eldaren.email.model.meta.IBodyMeta;
import com.eldaren.email.model.meta.IHostAuthMeta;
import com.eldaren.email.model.meta.IMailboxMeta;
import com.eldaren.email.model.meta.IMessageMeta;
import com.eldaren.email.model.meta.IOperationMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.dto.AccountSettings;
import com.eldaren.email.send.dto.ContactDetails;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.MessageMeta2;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MailboxInfo2;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.send.dto.TaskFlag;

public class MetaConverter {
	/**
	 * The entity comes from the MetaManager factory and each DTO getter feeds the entity setter on
	 * the same line, for example getSubject into setDisplayEmail and getSender into setFromList;
	 * toMessageModel reads these same slots back. A null messageDetail throws NullPointerException
	 * at the first getter.
	 */
	public static IMessageMeta toMessageMeta(MailMessage messageDetail) {
		IMessageMeta target = MetaManager.getFactory().createMessageMeta();
		target.setDisplayEmail(messageDetail.getSubject());
		target.setFromList(messageDetail.getSender());
		target.setToList(messageDetail.getReplyTo());
		target.setCcList(messageDetail.getRecipients());
		target.setBccList(messageDetail.getCcRecipients());
		target.setReplyToList(messageDetail.getBccRecipients());
		target.setInReplyToId(messageDetail.getBodyPreview());
		target.setReferenceId(messageDetail.getSnippet());
		target.setTimeStamp(messageDetail.getTimestamp());
		target.setSubject(messageDetail.getConversationId());
		target.setTitleKey(messageDetail.getExpiryTime());
		target.setMessageId(messageDetail.getMailboxName());
		target.setSnippet(messageDetail.getFolderPath());
		target.setServerId(messageDetail.getMessageId());
		target.setServerTimeStamp(messageDetail.getReceivedTime());
		target.setFlags(messageDetail.getAttachmentCount());
		target.setAccountKey(messageDetail.getBodySize());
		target.setProtocolSearchInfo(messageDetail.getInReplyTo());
		target.setClientId(messageDetail.getReferences());
		target.setFlagRead(messageDetail.getReadReceipt());
		target.setFlagFavorite(messageDetail.isDeliveryReceipt());
		target.setConversationId(messageDetail.getImportanceLabel());
		target.setSize(messageDetail.getImportance());
		target.setMailboxKey(messageDetail.getCreatedTime());
		target.setMeetingInfo(messageDetail.getToAddress());
		target.setThreadTopic(messageDetail.getFromAddress());
		target.setCertChainData(messageDetail.getPlainBody());
		target.setSignAlgorithm(messageDetail.getTransferEncoding());
		target.setSignData(messageDetail.getBodyBytes());
		target.setSignValid(messageDetail.getHtmlEnabled());
		target.setExtendedHeaderFields(messageDetail.getHtmlBody());
		target.setImportance(messageDetail.getPriority());
		target.setSensitivity(messageDetail.getSensitivity());
		// The TaskFlag object is stored as JSON text, using a new Gson instance for each call;
		// Gson writes a null flag as the text null, which the fromJson call in toMessageModel
		// turns back into null.
		target.setFollowUp(new Gson().toJson(messageDetail.getTaskFlag()));
		target.setReferenceItemId(messageDetail.getCategories());
		target.setReferenceCollectionId(messageDetail.getThreadTopic());
		target.setLastVerbExecutionTime(messageDetail.getLastModified());
		target.setGmailMessageId(messageDetail.getMessageClass());
		return target;
	}

	/**
	 * Copies MessageDetail into an attachment entity pair by pair, for example getItemId into
	 * setId and getItemKey into setFileName; toAttachmentModel reads the same entity slots back
	 * into the same DTO fields.
	 */
	public static IAttachmentMeta toAttachmentMeta(MessageDetail messageDetail) {
		IAttachmentMeta target = MetaManager.getFactory().createAttachmentMeta();
		target.setId(messageDetail.getItemId());
		target.setFileName(messageDetail.getItemKey());
		target.setMimeType(messageDetail.getParentKey());
		target.setInline(messageDetail.getImportance());
		target.setContentId(messageDetail.getBodyType());
		target.setEncoding(messageDetail.getBodyPreview());
		target.setSmimeType(messageDetail.getCharset());
		target.setLocation(messageDetail.getMimeType());
		target.setFlags(messageDetail.getOffset());
		target.setContentBytes(messageDetail.getContent());
		target.setContentUri(messageDetail.getFileName());
		target.setSize(messageDetail.getContentLength());
		target.setProgress(messageDetail.getLastModified());
		target.setViceLocation(messageDetail.getSize());
		return target;
	}

	/**
	 * Inverse of toMessageMeta: each entity getter here reads the slot that the matching setter
	 * there filled. A message written with toMessageMeta and read back here therefore returns its
	 * values to the same DTO fields, as long as the entity stores them unchanged. When a field is
	 * added or moved, change both methods together so the pairs stay mirrored.
	 */
	public static MailMessage toMessageModel(IMessageMeta messageMeta) {
		MailMessage target = new MailMessage();
		target.setSubject(messageMeta.getDisplayEmail());
		target.setSender(messageMeta.getFromList());
		target.setReplyTo(messageMeta.getToList());
		target.setRecipients(messageMeta.getCcList());
		target.setCcRecipients(messageMeta.getBccList());
		target.setBccRecipients(messageMeta.getReplyToList());
		target.setBodyPreview(messageMeta.getInReplyToId());
		target.setSnippet(messageMeta.getReferenceId());
		target.setTimestamp(messageMeta.getTimeStamp());
		target.setConversationId(messageMeta.getSubject());
		target.setExpiryTime(messageMeta.getTitleKey());
		target.setMailboxName(messageMeta.getMessageId());
		target.setFolderPath(messageMeta.getSnippet());
		target.setMessageId(messageMeta.getServerId());
		target.setReceivedTime(messageMeta.getServerTimeStamp());
		target.setAttachmentCount(messageMeta.getFlags());
		target.setBodySize(messageMeta.getAccountKey());
		target.setInReplyTo(messageMeta.getProtocolSearchInfo());
		target.setReferences(messageMeta.getClientId());
		target.setReadReceipt(messageMeta.getFlagRead());
		target.setDeliveryReceipt(messageMeta.getFlagFavorite());
		target.setImportanceLabel(messageMeta.getConversationId());
		target.setImportance(messageMeta.getSize());
		target.setCreatedTime(messageMeta.getMailboxKey());
		target.setToAddress(messageMeta.getMeetingInfo());
		target.setFromAddress(messageMeta.getThreadTopic());
		target.setPlainBody(messageMeta.getCertChainData());
		target.setTransferEncoding(messageMeta.getSignAlgorithm());
		target.setBodyBytes(messageMeta.getSignData());
		target.setHtmlEnabled(messageMeta.getSignValid());
		target.setHtmlBody(messageMeta.getExtendedHeaderFields());
		target.setPriority(messageMeta.getImportance());
		target.setSensitivity(messageMeta.getSensitivity());
		// Gson parses the stored follow-up JSON back into a TaskFlag; a null string or the text
		// null gives a null flag. Text that is not valid JSON for TaskFlag makes Gson throw
		// JsonSyntaxException, which aborts the whole conversion.
		target.setTaskFlag(new Gson().fromJson(messageMeta.getFollowUp(), TaskFlag.class));
		target.setCategories(messageMeta.getReferenceItemId());
		target.setThreadTopic(messageMeta.getReferenceCollectionId());
		target.setLastModified(messageMeta.getLastVerbExecutionTime());
		target.setMessageClass(messageMeta.getGmailMessageId());
		return target;
	}

	/**
	 * Inverse of toAttachmentMeta, reading each entity slot back into the DTO field it came from;
	 * for example getSize goes into setContentLength and getViceLocation into setSize.
	 */
	public static MessageDetail toAttachmentModel(IAttachmentMeta attachmentMeta) {
		MessageDetail target = new MessageDetail();
		target.setItemId(attachmentMeta.getId());
		target.setItemKey(attachmentMeta.getFileName());
		target.setParentKey(attachmentMeta.getMimeType());
		target.setImportance(attachmentMeta.getInline());
		target.setBodyType(attachmentMeta.getContentId());
		target.setBodyPreview(attachmentMeta.getEncoding());
		target.setCharset(attachmentMeta.getSmimeType());
		target.setMimeType(attachmentMeta.getLocation());
		target.setOffset(attachmentMeta.getFlags());
		target.setContent(attachmentMeta.getContentBytes());
		target.setFileName(attachmentMeta.getContentUri());
		target.setContentLength(attachmentMeta.getSize());
		target.setLastModified(attachmentMeta.getProgress());
		target.setSize(attachmentMeta.getViceLocation());
		return target;
	}

	/**
	 * Reads a body entity into a MailboxInfo, for example getHtmlContent into setSmtpAddress and
	 * getMessageKey into setMessageRef; toBodyMeta uses the same pairs in reverse.
	 */
	public static MailboxInfo toBodyModel(IBodyMeta bodyMeta) {
		MailboxInfo target = new MailboxInfo();
		target.setSmtpAddress(bodyMeta.getHtmlContent());
		target.setLegacyDn(bodyMeta.getTextContent());
		target.setRawAddress(bodyMeta.getHtmlReply());
		target.setExchangeDn(bodyMeta.getTextReply());
		target.setRoutingType(bodyMeta.getIntroText());
		target.setEmailAddress(bodyMeta.getTextLocation());
		target.setDisplayName(bodyMeta.getHtmlLocation());
		target.setRecipientType(bodyMeta.getTextSize());
		target.setTrackingStatus(bodyMeta.getHtmlSize());
		target.setMailboxType(bodyMeta.getHtmlTransferEncoding());
		target.setOrganization(bodyMeta.getTextTransferEncoding());
		target.setDepartment(bodyMeta.getHtmlCharset());
		target.setJobTitle(bodyMeta.getTextCharset());
		target.setMessageRef(bodyMeta.getMessageKey());
		return target;
	}

	/**
	 * The body entity comes from the factory and is filled through exactly the pairs toBodyModel
	 * reads, so the two methods stay symmetric.
	 */
	public static IBodyMeta toBodyMeta(MailboxInfo bodyModel) {
		IBodyMeta target = MetaManager.getFactory().createBodyMeta();
		target.setHtmlContent(bodyModel.getSmtpAddress());
		target.setTextContent(bodyModel.getLegacyDn());
		target.setHtmlReply(bodyModel.getRawAddress());
		target.setTextReply(bodyModel.getExchangeDn());
		target.setIntroText(bodyModel.getRoutingType());
		target.setTextLocation(bodyModel.getEmailAddress());
		target.setHtmlLocation(bodyModel.getDisplayName());
		target.setTextSize(bodyModel.getRecipientType());
		target.setHtmlSize(bodyModel.getTrackingStatus());
		target.setHtmlTransferEncoding(bodyModel.getMailboxType());
		target.setTextTransferEncoding(bodyModel.getOrganization());
		target.setHtmlCharset(bodyModel.getDepartment());
		target.setTextCharset(bodyModel.getJobTitle());
		target.setMessageKey(bodyModel.getMessageRef());
		return target;
	}

	/**
	 * One-way copy of host auth values into ContactDetails, for example getUsername into
	 * setGivenName and getRecvPort into setCategory; no method here converts the other way.
	 */
	public static ContactDetails toHostAuthModel(IHostAuthMeta hostAuth) {
		ContactDetails target = new ContactDetails();
		target.setFolderId(hostAuth.getId());
		target.setGivenName(hostAuth.getUsername());
		target.setSurname(hostAuth.getPassword());
		target.setMiddleName(hostAuth.getRecvAddress());
		target.setNickname(hostAuth.getSendAddress());
		target.setCategory(hostAuth.getRecvPort());
		target.setPriority(hostAuth.getSendPort());
		target.setNote(hostAuth.getCertAlias());
		target.setStreet(hostAuth.getProtocol());
		target.setPostalCode(hostAuth.getFlags());
		target.setCity(hostAuth.getAccessToken());
		target.setRegion(hostAuth.getRefreshToken());
		target.setCountry(hostAuth.getTokenType());
		target.setPhone(hostAuth.getSendUsername());
		target.setEmail(hostAuth.getSendPassword());
		return target;
	}

	/**
	 * Reads a mailbox entity into MessageOptions slot by slot; toMailboxMeta writes the same slots
	 * back, for example getId into setSentTime and then getSentTime back into setId.
	 */
	public static MessageOptions toMailboxModel(IMailboxMeta mailboxMeta) {
		MessageOptions target = new MessageOptions();
		target.setSentTime(mailboxMeta.getId());
		target.setBodyCharset(mailboxMeta.getDisplayName());
		target.setSubjectPrefix(mailboxMeta.getServerId());
		target.setThreadKey(mailboxMeta.getParentServerId());
		target.setImportance(mailboxMeta.getType());
		target.setDeliveryPriority(mailboxMeta.getDelimiter());
		target.setSignatureId(mailboxMeta.getSyncKey());
		target.setRetryCount(mailboxMeta.getSyncWindow());
		// The auto-sync value travels through the DTO's readReceipt property, and toMailboxMeta
		// reads it back with isReadReceipt.
		target.setReadReceipt(mailboxMeta.getAutoSync());
		target.setExpiryDays(mailboxMeta.getUnreadCount());
		target.setMaxSize(mailboxMeta.getFlags());
		target.setScheduledTime(mailboxMeta.getParentKey());
		return target;
	}

	/**
	 * Mirror of toMailboxModel, with the entity taken from the MetaManager factory. A new mailbox
	 * field needs a matching line in both methods, or its value is lost on the round trip.
	 */
	public static IMailboxMeta toMailboxMeta(MessageOptions mailboxModel) {
		IMailboxMeta target = MetaManager.getFactory().createMailboxMeta();
		target.setId(mailboxModel.getSentTime());
		target.setDisplayName(mailboxModel.getBodyCharset());
		target.setServerId(mailboxModel.getSubjectPrefix());
		target.setParentServerId(mailboxModel.getThreadKey());
		target.setType(mailboxModel.getImportance());
		target.setDelimiter(mailboxModel.getDeliveryPriority());
		target.setSyncKey(mailboxModel.getSignatureId());
		target.setSyncWindow(mailboxModel.getRetryCount());
		target.setAutoSync(mailboxModel.isReadReceipt());
		target.setUnreadCount(mailboxModel.getExpiryDays());
		target.setFlags(mailboxModel.getMaxSize());
		target.setParentKey(mailboxModel.getScheduledTime());
		return target;
	}

	/**
	 * One-way read of account entity values into MessageMeta2, for example getId into setUid and
	 * getSignature into setParentId; nothing here converts MessageMeta2 back.
	 */
	public static MessageMeta2 toAccountModel(IAccountMeta accountMeta) {
		MessageMeta2 target = new MessageMeta2();
		target.setUid(accountMeta.getId());
		target.setTitle(accountMeta.getDisplayName());
		target.setSender(accountMeta.getEmailAddress());
		target.setContentType(accountMeta.getSyncKey());
		target.setPriority(accountMeta.getSyncWindow());
		target.setSensitivity(accountMeta.getFlags());
		target.setConversationId(accountMeta.getSenderName());
		target.setThreadTopic(accountMeta.getProtocolVersion());
		target.setChangeKey(accountMeta.getProtocolCommand());
		target.setParentId(accountMeta.getSignature());
		return target;
	}

	/**
	 * One-way read of an operation entity into MailboxInfo2. Most values are plain copies, but two
	 * string columns are parsed as JSON.
	 */
	public static MailboxInfo2 toOperationModel(IOperationMeta operationMeta) {
		MailboxInfo2 target = new MailboxInfo2();
		target.setAccountId(operationMeta.getId());
		target.setDisplayName(operationMeta.getMessageServerId());
		target.setPath(operationMeta.getMailboxServerId());
		target.setCount(operationMeta.getOperator());
		target.setSyncable(operationMeta.getMarkValue());
		target.setParentKey(operationMeta.getTargetServerId());
		target.setLastSync(operationMeta.getTimestamp());
		// Both follow-up strings are parsed as TaskFlag JSON, each with its own Gson instance, and
		// a null string yields a null folder field. Malformed JSON throws before the remaining
		// setters run, so no partly filled result is returned.
		target.setParentFolder(new Gson().fromJson(operationMeta.getFollowUp(), TaskFlag.class));
		target.setDefaultFolder(new Gson().fromJson(operationMeta.getFollowUpOrigin(), TaskFlag.class));
		target.setSummary(operationMeta.getGmailMessageId());
		return target;
	}

	/**
	 * Builds a policy entity from AccountSettings; no reverse method exists here. Each paired
	 * setter has to accept its getter's return type, directly or through widening or boxing.
	 * Changing a type on either side therefore fails at compile time on this pairing rather than
	 * at run time.
	 */
	public static IPolicyMeta toPolicyMeta(AccountSettings accountSettings) {
		IPolicyMeta target = MetaManager.getFactory().createPolicyMeta();
		target.setSecuritySyncKey(accountSettings.getServerName());
		target.setDevicePasswordEnabled(accountSettings.isDefault());
		target.setPasswordMinLength(accountSettings.getPort());
		target.setPasswordExpirationDays(accountSettings.getTimeout());
		target.setPasswordHistory(accountSettings.getMaxSize());
		target.setPasswordComplexChars(accountSettings.getPollInterval());
		target.setPasswordMaxFails(accountSettings.getSyncWindow());
		target.setMaxScreenLockTime(accountSettings.getSyncLimit());
		target.setRequireEncryption(accountSettings.isAutoSync());
		target.setRequireManualSyncRoaming(accountSettings.isNotifyEnabled());
		target.setDontAllowCamera(accountSettings.isSecure());
		target.setDontAllowAttachments(accountSettings.isCertValidated());
		target.setDontAllowHtml(accountSettings.isCompressed());
		target.setAllowBluetooth(accountSettings.getMaxRetries());
		target.setAllowBrowser(accountSettings.isRoaming());
		target.setAllowConsumerEmail(accountSettings.isEncrypted());
		target.setAllowDesktopSync(accountSettings.isSigned());
		target.setAllowInternetSharing(accountSettings.isDeleteOnServer());
		target.setAllowIrDA(accountSettings.isMarkRead());
		target.setAllowPopImapEmail(accountSettings.isLeaveCopy());
		target.setAllowRemoteDesktop(accountSettings.isSendReadReceipt());
		target.setAllowSimpleDevicePassword(accountSettings.isHtmlEnabled());
		target.setAllowSmimeAlgorithmNegotiation(accountSettings.getPriority());
		target.setAllowSmimeSoftCerts(accountSettings.isCalendarSync());
		target.setAllowStorageCard(accountSettings.isContactSync());
		target.setAllowTextMessage(accountSettings.isTaskSync());
		target.setAllowUnsignedApplications(accountSettings.isAllowSelfSigned());
		target.setAllowUnsignedInstallationPackages(accountSettings.isIgnoreCertErrors());
		target.setAllowWifi(accountSettings.isNotifyOnSend());
		target.setAlphanumericPassword(accountSettings.isBackgroundSync());
		target.setApprovedApplicationList(accountSettings.getAccountName());
		target.setMaxAttachmentSize(accountSettings.getMaxMessages());
		target.setMaxTextTruncationSize(accountSettings.getFetchLimit());
		target.setMaxHtmlTruncationSize(accountSettings.getBatchSize());
		target.setMaxEmailLookback(accountSettings.getRetryDelay());
		target.setMaxCalendarLookback(accountSettings.getIdleTimeout());
		target.setPasswordRecoveryEnabled(accountSettings.isPushEnabled());
		target.setRequireEncryptedSmimeMessages(accountSettings.isDraftsEnabled());
		target.setRequireEncryptionSmimeAlgorithm(accountSettings.getSyncDays());
		target.setRequireSignedSmimeAlgorithm(accountSettings.getMaxAttachments());
		target.setRequireSignedSmimeMessages(accountSettings.isAutoReply());
		target.setRequireStorageCardEncryption(accountSettings.isOutOfOffice());
		target.setUnapprovedInRomApplicationList(accountSettings.getSenderName());
		target.setCodewordFrequency(accountSettings.getSortOrder());
		target.setProtocolPoliciesEnforced(accountSettings.getLocale());
		target.setProtocolPoliciesUnsupported(accountSettings.getTimeZone());
		return target;
	}
}
