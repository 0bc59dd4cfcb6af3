/*
 * Converts between the protocol-layer data objects and the model-layer meta objects by copying
 * each field through its getter and setter, with one static method per type and direction.
 * Messages, attachments, bodies and mailboxes convert both ways, and both directions of each pair
 * cover the same set of fields. Host auth, account and operation objects only go from meta to
 * data, and policies only go from data to meta. The methods keep no state and none calls another,
 * so they can be used in any order.
 */
package com.eldaren.email.utils;

import com.eldaren.email.model.meta.AccountMeta;
import com.eldaren.email.model.meta.AttachmentMeta;
import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.model.meta.HostAuthMeta;
import com.eldaren.email.model.meta.MailboxMeta;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.model.meta.OperationMeta;
import com.eldaren.email.model.meta.PolicyMeta;
import com.eldaren.email.protocol.data.AccountData;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.data.HostAuthData;
import com.eldaren.email.protocol.data.MailboxData;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.data.OperationData;
import com.eldaren.email.protocol.data.PolicyData;

/**
 * Every method builds a new target object with its no-argument constructor and returns it. None
 * checks its argument, so passing null throws NullPointerException at the first getter call.
 */
public class DataToMetaUtils {
	/**
	 * Copies all 33 message fields: addressing, threading ids, flags, sizes, times and raw data.
	 * No defaults or checks are applied here. Whatever a getter returns, null included, goes
	 * straight into the matching setter, so a partly filled MessageData yields an equally partial
	 * MessageMeta.
	 */
	public static MessageMeta toMessageMeta(MessageData data) {
		MessageMeta meta = new MessageMeta();
		meta.setTo(data.getTo());
		meta.setFrom(data.getFrom());
		meta.setMessageId(data.getMessageId());
		meta.setInReplyTo(data.getInReplyTo());
		meta.setReferences(data.getReferences());
		meta.setThreadId(data.getThreadId());
		meta.setPreview(data.getPreview());
		meta.setCategory(data.getCategory());
		meta.setDate(data.getDate());
		meta.setLocation(data.getLocation());
		meta.setModifiedTime(data.getModifiedTime());
		meta.setServerId(data.getServerId());
		meta.setRemoteKey(data.getRemoteKey());
		meta.setSubject(data.getSubject());
		meta.setSentTime(data.getSentTime());
		meta.setSize(data.getSize());
		meta.setUid(data.getUid());
		meta.setMeetingId(data.getMeetingId());
		meta.setSourceFolder(data.getSourceFolder());
		meta.setFlagged(data.getFlagged());
		meta.setPriority(data.getPriority());
		meta.setAnswered(data.getAnswered());
		meta.setReplyText(data.getReplyText());
		// Flags are copied as one whole value next to the separate flagged, answered and read
		// fields. Nothing here derives one from the other, so keeping them consistent is up to
		// whoever fills the source object.
		meta.setFlags(data.getFlags());
		meta.setMailboxId(data.getMailboxId());
		meta.setSnippet(data.getSnippet());
		meta.setSummary(data.getSummary());
		meta.setCc(data.getCc());
		meta.setReplyTo(data.getReplyTo());
		// Raw data is handed over as the getter returns it; nothing here decodes or re-encodes it.
		meta.setRawData(data.getRawData());
		meta.setRead(data.getRead());
		meta.setBcc(data.getBcc());
		meta.setImportance(data.getImportance());
		return meta;
	}

	/**
	 * Copies the 14 attachment fields, including the content itself, its length, size limit and
	 * sequence, so the meta carries the payload as well as its descriptors.
	 */
	public static AttachmentMeta toAttachmentMeta(AttachmentData data) {
		AttachmentMeta meta = new AttachmentMeta();
		meta.setAttachmentId(data.getAttachmentId());
		meta.setName(data.getName());
		meta.setMimeType(data.getMimeType());
		meta.setEncoding(data.getEncoding());
		meta.setContentId(data.getContentId());
		meta.setLocation(data.getLocation());
		meta.setChecksum(data.getChecksum());
		meta.setPath(data.getPath());
		meta.setStatus(data.getStatus());
		meta.setContent(data.getContent());
		meta.setPreviewUrl(data.getPreviewUrl());
		meta.setContentLength(data.getContentLength());
		meta.setSizeLimit(data.getSizeLimit());
		meta.setSequence(data.getSequence());
		return meta;
	}

	/**
	 * Inverse of toMessageMeta over the same 33 fields, though the setters run in a different
	 * order. When a field is added to either class, add it to both methods, or a round trip
	 * through them will drop it.
	 */
	public static MessageData toMessageData(MessageMeta meta) {
		MessageData data = new MessageData();
		data.setTo(meta.getTo());
		data.setFrom(meta.getFrom());
		data.setMessageId(meta.getMessageId());
		data.setInReplyTo(meta.getInReplyTo());
		data.setReferences(meta.getReferences());
		data.setThreadId(meta.getThreadId());
		data.setPreview(meta.getPreview());
		data.setCategory(meta.getCategory());
		data.setModifiedTime(meta.getModifiedTime());
		data.setLocation(meta.getLocation());
		data.setSourceFolder(meta.getSourceFolder());
		data.setServerId(meta.getServerId());
		data.setRemoteKey(meta.getRemoteKey());
		data.setSubject(meta.getSubject());
		data.setSize(meta.getSize());
		data.setSentTime(meta.getSentTime());
		data.setUid(meta.getUid());
		data.setMeetingId(meta.getMeetingId());
		data.setImportance(meta.getImportance());
		data.setFlagged(meta.getFlagged());
		data.setAnswered(meta.getAnswered());
		data.setSnippet(meta.getSnippet());
		data.setRead(meta.getRead());
		data.setMailboxId(meta.getMailboxId());
		data.setSummary(meta.getSummary());
		data.setPriority(meta.getPriority());
		data.setFlags(meta.getFlags());
		data.setCc(meta.getCc());
		data.setBcc(meta.getBcc());
		data.setReplyTo(meta.getReplyTo());
		data.setRawData(meta.getRawData());
		data.setReplyText(meta.getReplyText());
		data.setDate(meta.getDate());
		return data;
	}

	/**
	 * Inverse of toAttachmentMeta over the same 14 fields. A field added on one side must be
	 * copied in both directions.
	 */
	public static AttachmentData toAttachmentData(AttachmentMeta meta) {
		AttachmentData data = new AttachmentData();
		data.setAttachmentId(meta.getAttachmentId());
		data.setName(meta.getName());
		data.setMimeType(meta.getMimeType());
		data.setPreviewUrl(meta.getPreviewUrl());
		data.setContentId(meta.getContentId());
		data.setLocation(meta.getLocation());
		data.setChecksum(meta.getChecksum());
		data.setPath(meta.getPath());
		data.setContent(meta.getContent());
		data.setContentLength(meta.getContentLength());
		data.setEncoding(meta.getEncoding());
		data.setStatus(meta.getStatus());
		data.setSizeLimit(meta.getSizeLimit());
		data.setSequence(meta.getSequence());
		return data;
	}

	/**
	 * Copies the 14 body fields: text and HTML previews, MIME and content type, charset, boundary,
	 * truncation flag, size, body URL, source reference and ids.
	 */
	public static BodyData toBodyData(BodyMeta meta) {
		BodyData data = new BodyData();
		data.setTextPreview(meta.getTextPreview());
		data.setHtmlPreview(meta.getHtmlPreview());
		data.setMimeType(meta.getMimeType());
		data.setEncoding(meta.getEncoding());
		data.setChecksum(meta.getChecksum());
		data.setTruncated(meta.getTruncated());
		data.setSize(meta.getSize());
		data.setContentType(meta.getContentType());
		data.setCharset(meta.getCharset());
		data.setBodyUrl(meta.getBodyUrl());
		data.setSourceRef(meta.getSourceRef());
		data.setBoundary(meta.getBoundary());
		data.setContentId(meta.getContentId());
		data.setBodyId(meta.getBodyId());
		return data;
	}

	/**
	 * Inverse of toBodyData over the same 14 fields, so converting a body meta to data and back
	 * keeps every field the two methods know about.
	 */
	public static BodyMeta toBodyMeta(BodyData data) {
		BodyMeta meta = new BodyMeta();
		meta.setTextPreview(data.getTextPreview());
		meta.setHtmlPreview(data.getHtmlPreview());
		meta.setMimeType(data.getMimeType());
		meta.setEncoding(data.getEncoding());
		meta.setChecksum(data.getChecksum());
		meta.setContentType(data.getContentType());
		meta.setCharset(data.getCharset());
		meta.setTruncated(data.getTruncated());
		meta.setSize(data.getSize());
		meta.setBodyUrl(data.getBodyUrl());
		meta.setSourceRef(data.getSourceRef());
		meta.setBoundary(data.getBoundary());
		meta.setContentId(data.getContentId());
		meta.setBodyId(data.getBodyId());
		return meta;
	}

	/**
	 * Meta-to-data only; there is no matching reverse method here. The login, password, client id,
	 * client secret and refresh token are copied along with the server address, domain, port,
	 * security type, certificate alias, proxy host and timeout. The returned object therefore
	 * holds the same credentials as the source.
	 */
	public static HostAuthData toHostAuthData(HostAuthMeta meta) {
		HostAuthData data = new HostAuthData();
		data.setHostAuthId(meta.getHostAuthId());
		data.setLogin(meta.getLogin());
		data.setPassword(meta.getPassword());
		data.setServerAddress(meta.getServerAddress());
		data.setDomain(meta.getDomain());
		data.setPort(meta.getPort());
		data.setSecurityType(meta.getSecurityType());
		data.setClientCertAlias(meta.getClientCertAlias());
		data.setProxyHost(meta.getProxyHost());
		data.setTimeout(meta.getTimeout());
		data.setClientId(meta.getClientId());
		data.setClientSecret(meta.getClientSecret());
		data.setRefreshToken(meta.getRefreshToken());
		return data;
	}

	/**
	 * Copies the 13 mailbox fields: identity and hierarchy (id, server id, parent id, path), type,
	 * counts, flags, visibility, sync switch, position and last sync time.
	 */
	public static MailboxData toMailboxData(MailboxMeta meta) {
		MailboxData data = new MailboxData();
		data.setMailboxId(meta.getMailboxId());
		data.setName(meta.getName());
		data.setServerId(meta.getServerId());
		data.setParentId(meta.getParentId());
		data.setType(meta.getType());
		data.setTotalCount(meta.getTotalCount());
		data.setPath(meta.getPath());
		data.setFlags(meta.getFlags());
		data.setVisible(meta.getVisible());
		data.setUnreadCount(meta.getUnreadCount());
		data.setSyncEnabled(meta.getSyncEnabled());
		data.setPosition(meta.getPosition());
		data.setLastSyncTime(meta.getLastSyncTime());
		return data;
	}

	/**
	 * Inverse of toMailboxData over the same 13 fields. The setters are called in the same order,
	 * which keeps the two methods easy to compare when a field is added.
	 */
	public static MailboxMeta toMailboxMeta(MailboxData data) {
		MailboxMeta meta = new MailboxMeta();
		meta.setMailboxId(data.getMailboxId());
		meta.setName(data.getName());
		meta.setServerId(data.getServerId());
		meta.setParentId(data.getParentId());
		meta.setType(data.getType());
		meta.setTotalCount(data.getTotalCount());
		meta.setPath(data.getPath());
		meta.setFlags(data.getFlags());
		meta.setVisible(data.getVisible());
		meta.setUnreadCount(data.getUnreadCount());
		meta.setSyncEnabled(data.getSyncEnabled());
		meta.setPosition(data.getPosition());
		meta.setLastSyncTime(data.getLastSyncTime());
		return meta;
	}

	/**
	 * Meta-to-data only. Copies ten account fields, from id and display name through signature,
	 * sync interval, flags and server type and address to remote id and remark. No host auth or
	 * policy object is attached here; those convert through their own methods.
	 */
	public static AccountData toAccountData(AccountMeta meta) {
		AccountData data = new AccountData();
		data.setAccountId(meta.getAccountId());
		data.setDisplayName(meta.getDisplayName());
		data.setEmailAddress(meta.getEmailAddress());
		data.setSignature(meta.getSignature());
		data.setSyncInterval(meta.getSyncInterval());
		data.setFlags(meta.getFlags());
		data.setServerType(meta.getServerType());
		data.setServerAddress(meta.getServerAddress());
		data.setRemoteId(meta.getRemoteId());
		data.setRemark(meta.getRemark());
		return data;
	}

	/**
	 * Meta-to-data only. Copies the seven operation fields: id, status, target, name, cancelable
	 * flag, error and timestamp.
	 */
	public static OperationData toOperationData(OperationMeta meta) {
		OperationData data = new OperationData();
		data.setOperationId(meta.getOperationId());
		data.setStatus(meta.getStatus());
		data.setTarget(meta.getTarget());
		data.setName(meta.getName());
		data.setCancelable(meta.getCancelable());
		data.setError(meta.getError());
		data.setTimestamp(meta.getTimestamp());
		return data;
	}
	
	/**
	 * Data-to-meta only. Copies all 46 policy fields: password rules, device and feature
	 * allowances, size, count and age limits, timeout, server URL and description. No range is
	 * checked, so a zero or negative limit in the data arrives unchanged in the meta.
	 */
	public static PolicyMeta toPolicyMeta(PolicyData data) {
        PolicyMeta meta = new PolicyMeta();
        meta.setPolicyKey(data.getPolicyKey());
        meta.setEnabled(data.getEnabled());
        meta.setMinPasswordLength(data.getMinPasswordLength());
        meta.setMaxInactivityTime(data.getMaxInactivityTime());
        meta.setMaxFailedAttempts(data.getMaxFailedAttempts());
        meta.setPasswordHistory(data.getPasswordHistory());
        meta.setPasswordExpirationDays(data.getPasswordExpirationDays());
        meta.setMinComplexChars(data.getMinComplexChars());
        meta.setRequireDeviceEncryption(data.getRequireDeviceEncryption());
        meta.setAllowCamera(data.getAllowCamera());
        meta.setAllowBrowser(data.getAllowBrowser());
        meta.setAllowBluetooth(data.getAllowBluetooth());
        meta.setAllowWifi(data.getAllowWifi());
        meta.setMaxAttachmentSize(data.getMaxAttachmentSize());
        meta.setAllowHtmlEmail(data.getAllowHtmlEmail());
        meta.setRequireSignedMessages(data.getRequireSignedMessages());
        meta.setAllowStorageCard(data.getAllowStorageCard());
        meta.setAllowSimplePassword(data.getAllowSimplePassword());
        meta.setRequireAlphanumeric(data.getRequireAlphanumeric());
        meta.setAllowRemoteWipe(data.getAllowRemoteWipe());
        meta.setAllowUnsignedApps(data.getAllowUnsignedApps());
        meta.setAllowUnsignedInstall(data.getAllowUnsignedInstall());
        meta.setMaxCalendarAge(data.getMaxCalendarAge());
        meta.setAllowConsumerEmail(data.getAllowConsumerEmail());
        meta.setAllowDesktopSync(data.getAllowDesktopSync());
        meta.setAllowInternetSharing(data.getAllowInternetSharing());
        meta.setRequireEncryptedSmime(data.getRequireEncryptedSmime());
        meta.setAllowIrDA(data.getAllowIrDA());
        meta.setRequireManualSync(data.getRequireManualSync());
        meta.setAllowPopImap(data.getAllowPopImap());
        meta.setUnlockMessage(data.getUnlockMessage());
        meta.setMaxEmailAgeDays(data.getMaxEmailAgeDays());
        meta.setMinPasswordAge(data.getMinPasswordAge());
        meta.setMaxTextSize(data.getMaxTextSize());
        meta.setMaxHtmlSize(data.getMaxHtmlSize());
        meta.setTruncationSize(data.getTruncationSize());
        meta.setAllowPersonalAccounts(data.getAllowPersonalAccounts());
        meta.setAllowExternalRecipients(data.getAllowExternalRecipients());
        meta.setMaxRecipients(data.getMaxRecipients());
        meta.setMaxEmailCount(data.getMaxEmailCount());
        meta.setRequireEncryptedStorage(data.getRequireEncryptedStorage());
        meta.setAllowRemovableMedia(data.getAllowRemovableMedia());
        meta.setRequireStorageCardEncryption(data.getRequireStorageCardEncryption());
        meta.setTimeoutSeconds(data.getTimeoutSeconds());
        meta.setServerUrl(data.getServerUrl());
        meta.setDescription(data.getDescription());
        return meta;
    }
}
