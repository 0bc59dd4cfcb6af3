/*
 * A mutable mail message record whose fields are all boxed or reference types, so each is null
 * until set. SendMailRequest reads attachmentCount as a set of option bits and compares bodySize
 * with that of a referenced message. It also uses categories, threadTopic, messageId and inReplyTo
 * to decide whether to build a sender identity and what it holds. SendContext holds one instance
 * and forwards getMessageId and setMessageId to it.
 */
package com.eldaren.email.send.dto;

public class MailMessage {

	/**
	 * Held by reference; getBodyBytes and setBodyBytes pass this same array in and out without
	 * copying.
	 */
	private byte[] bodyBytes;

	private String fromAddress;
	private String toAddress;
	/**
	 * Times are held as boxed Long values, so an unset time is null rather than 0.
	 */
	private Long createdTime;
	private String importanceLabel;
	private Integer importance;
	private Boolean readReceipt;
	private Boolean deliveryReceipt;
	private String references;
	/**
	 * SendMailRequest tests single bits of this value through ValueUtils.containsFlag and through
	 * masks such as 0x40000000 in isProtected, where a null value counts as 0.
	 */
	private Integer attachmentCount;
	/**
	 * SendMailRequest compares this by long value with a referenced message's bodySize; if either
	 * is null, no sender identity is taken from the reference.
	 */
	private Long bodySize;
	/**
	 * For a signed message with no reference, this becomes the SenderIdentity name when categories
	 * is also set.
	 */
	private String threadTopic;
	private Long lastModified;
	/**
	 * When this message is the referenced one, its messageId becomes the SenderIdentity address.
	 */
	private String messageId;
	private Long receivedTime;
	private String subject;
	private String sender;
	private String replyTo;
	private String recipients;
	private String ccRecipients;
	private String bccRecipients;
	private String bodyPreview;
	private String snippet;
	private Long timestamp;
	private String conversationId;
	private Long expiryTime;
	private String mailboxName;
	private String folderPath;
	/**
	 * When this message is the referenced one, this value becomes the SenderIdentity reply
	 * address, and being non-empty is enough to build that identity.
	 */
	private String inReplyTo;
	private String transferEncoding;
	/**
	 * A Boolean with three states: true, false, or null when the option was never set.
	 */
	private Boolean htmlEnabled;
	private String plainBody;
	private String htmlBody;
	private Integer priority;
	private Integer sensitivity;
	private TaskFlag taskFlag;
	/**
	 * For a signed message with no reference, this value becomes the SenderIdentity address. Both
	 * it and threadTopic must be non-null for that identity to be considered.
	 */
	private String categories;
	private String messageClass;

	public String getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}

	public String getImportanceLabel() {
		return importanceLabel;
	}

	public void setImportanceLabel(String importanceLabel) {
		this.importanceLabel = importanceLabel;
	}

	public Integer getImportance() {
		return importance;
	}

	public void setImportance(Integer importance) {
		this.importance = importance;
	}

	public Boolean getReadReceipt() {
		return readReceipt;
	}

	public void setReadReceipt(Boolean readReceipt) {
		this.readReceipt = readReceipt;
	}

	/**
	 * Returns the boxed value, null when unset; unboxing it straight into a boolean throws a
	 * NullPointerException.
	 */
	public Boolean isDeliveryReceipt() {
		return deliveryReceipt;
	}

	public void setDeliveryReceipt(Boolean deliveryReceipt) {
		this.deliveryReceipt = deliveryReceipt;
	}

	public String getReferences() {
		return references;
	}

	public void setReferences(String references) {
		this.references = references;
	}

	public Integer getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(Integer attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public Long getBodySize() {
		return bodySize;
	}

	public void setBodySize(Long bodySize) {
		this.bodySize = bodySize;
	}

	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

	public Long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(Long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getBodyPreview() {
		return bodyPreview;
	}

	public void setBodyPreview(String bodyPreview) {
		this.bodyPreview = bodyPreview;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public String getMailboxName() {
		return mailboxName;
	}

	public void setMailboxName(String mailboxName) {
		this.mailboxName = mailboxName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this message.
	 */
	public byte[] getBodyBytes() {
		return bodyBytes;
	}

	public void setBodyBytes(byte[] bodyBytes) {
		this.bodyBytes = bodyBytes;
	}

	public String getTransferEncoding() {
		return transferEncoding;
	}

	public void setTransferEncoding(String transferEncoding) {
		this.transferEncoding = transferEncoding;
	}

	public Boolean getHtmlEnabled() {
		return htmlEnabled;
	}

	public void setHtmlEnabled(Boolean htmlEnabled) {
		this.htmlEnabled = htmlEnabled;
	}

	public String getPlainBody() {
		return plainBody;
	}

	public void setPlainBody(String plainBody) {
		this.plainBody = plainBody;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	public TaskFlag getTaskFlag() {
		return taskFlag;
	}

	/**
	 * Stores the given flag as it is; TaskFlag.copy gives a separate instance when one is needed.
	 */
	public void setTaskFlag(TaskFlag taskFlag) {
		this.taskFlag = taskFlag;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(Integer sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getThreadTopic() {
		return threadTopic;
	}

	public void setThreadTopic(String threadTopic) {
		this.threadTopic = threadTopic;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}
}
