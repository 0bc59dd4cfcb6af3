/*
 * Builds the description of one outgoing send, mostly through the nested Builder. The constructor
 * first derives the encrypted, signed and htmlAllowed options from bits of the message's
 * attachmentCount. It may then build a SenderIdentity from the message or from a referenced
 * message, and then narrows the caller's saveToSent choice. Last, it filters the attachment list
 * using those results, so each step relies on the one before it. buildSimple gives a reduced
 * request that never saves to Sent and whose isProtected and isArchived return false.
 */
package com.eldaren.email.send;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EncryptionAlgorithm;
import com.eldaren.email.sync.model.HashAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SendMailRequest {
	private final String subject;
	private final List<String> recipients;
	private final List<String> ccRecipients;
	private final MailMessage message;
	private final boolean encrypted;
	private final boolean signed;
	private final boolean htmlAllowed;
	private SenderIdentity senderIdentity = null;
	/**
	 * Built from the System.nanoTime reading at construction, so it stays fixed for the life of
	 * the request.
	 */
	private final String uniqueId = "SendMail-" + System.nanoTime();
	private final MailboxInfo envelope;
	private final List<MessageDetail> attachments;
	private boolean saveToSent;
	private final EncryptionAlgorithm callback;
	private final HashAlgorithm config;
	/**
	 * Set only by the reduced constructor used by buildSimple; when true, isProtected and
	 * isArchived return false without looking at the message.
	 */
	private boolean copied = false;

	/**
	 * Holds the address, name and optional reply address chosen by the constructor; replyAddress
	 * is null when the identity comes from the message itself.
	 */
	public static class SenderIdentity {
		final String address;
		final String name;
		final String replyAddress;

		SenderIdentity(String address, String name, String replyAddress) {
			this.address = address;
			this.name = name;
			this.replyAddress = replyAddress;
		}

		public String getReplyAddress() {
			return replyAddress;
		}

		public String getAddress() {
			return address;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * referMessage comes from Builder.withMessage. The recipient lists are stored as given, so the
	 * built request shares them with the Builder that made it.
	 */
	private SendMailRequest(MailMessage message, MailboxInfo envelope, boolean saveToSent, MailMessage referMessage, String senderAddress, boolean canNotUnsaveToSave, boolean requiredSecure, String subject
			, List<String> recipients, List<String> ccRecipients, List<MessageDetail> attachments, EncryptionAlgorithm callback, HashAlgorithm config) {
		this.subject = subject;
		this.recipients = recipients;
		this.ccRecipients = ccRecipients;

		this.callback = callback;
		this.config = config;
		this.message = message;
		this.envelope = envelope;
		// Security and format options are bit flags on the message
		this.encrypted = ValueUtils.containsFlag(message.getAttachmentCount(), 1) || ValueUtils.containsFlag(message.getAttachmentCount(), 4);
		this.signed = ValueUtils.containsFlag(message.getAttachmentCount(), 2);
		this.htmlAllowed = !ValueUtils.containsFlag(message.getAttachmentCount(), 131072);

		// Must run after the three options above, because shouldBuildSender reads them; a non-null
		// referMessage is what enables its first branch.
		boolean buildSender = shouldBuildSender(referMessage != null);

		if (buildSender) {
			// Without a reference, the identity takes the message's categories as its address and
			// its threadTopic as its name. It is built only when TextUtils2.isEmpty rejects
			// neither value.
			if (referMessage == null) {
				String threadTopic = message.getThreadTopic();
				String conversationId = message.getCategories();
				if (!TextUtils2.isEmpty(conversationId) && !TextUtils2.isEmpty(threadTopic)) {
					this.senderIdentity = new SenderIdentity(conversationId, threadTopic, null);
				}
			} else {
				Long refSize = referMessage.getBodySize();
				Long mySize = message.getBodySize();
				// Both body sizes must be non-null and equal by long value; otherwise no identity
				// is built from the reference.
				if (mySize != null && refSize != null) {
					if (mySize.longValue() == refSize.longValue()) {
						String inReplyTo = referMessage.getInReplyTo();
						String threadTopic = referMessage.getMessageId();
						// && binds tighter than ||. This holds when inReplyTo is non-empty, or
						// when both the reference's messageId and senderAddress are non-empty.
						if (!TextUtils2.isEmpty(inReplyTo)
								|| !TextUtils2.isEmpty(threadTopic) && !TextUtils2.isEmpty(senderAddress)) {
							this.senderIdentity = new SenderIdentity(threadTopic, senderAddress, inReplyTo);
						}
					}
				}
			}
		}

		// Saving to Sent needs a sender identity, so this must follow the block above; the two
		// checks below can only turn it off. Example: with saveToSent true, an identity present,
		// signed true and canNotUnsaveToSave false, the result is false.
		this.saveToSent = saveToSent && this.senderIdentity != null;
		boolean exchange2003 = ValueUtils.containsFlag(message.getAttachmentCount(), 262144);
		if (signed && (!canNotUnsaveToSave || exchange2003)) {
			this.saveToSent = false;
		}
		if (encrypted && !requiredSecure) {
			this.saveToSent = false;
		}

		// Runs last because filterAttachments reads isSaveToSent, isSigned and isEncrypted; a null
		// list becomes an empty list.
		if (attachments == null) {
			this.attachments = Collections.emptyList();
		} else {
			this.attachments = filterAttachments(attachments);
		}
	}

	/**
	 * Fixes saveToSent, canNotUnsaveToSave and requiredSecure to false and leaves subject,
	 * recipients, callback and config null. copied is set after this() returns; filterAttachments
	 * does not read it.
	 */
	private SendMailRequest(MailMessage message, MailboxInfo envelope, List<MessageDetail> attachments, MailMessage referMessage, String senderAddress) {
		this(message, envelope, false, referMessage, senderAddress, false, false, null, null, null, attachments, null, null);
		this.copied = true;
	}

	/**
	 * && binds tighter than ||. The result is true when htmlAllowed, encrypted-or-signed and
	 * alwaysBuild all hold, or when the request is signed and both categories and threadTopic are
	 * non-null.
	 */
	private boolean shouldBuildSender(boolean alwaysBuild) {
		return htmlAllowed && (encrypted || signed) && alwaysBuild || signed && message.getCategories() != null && message.getThreadTopic() != null;
	}

	public String getSubject() {
		return subject;
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public List<String> getCcRecipients() {
		return ccRecipients;
	}

	/**
	 * Tests one mask against attachmentCount, using 0 as the fallback when it is null. For
	 * example, 0x60000000 makes both this method and isArchived return true.
	 */
	public boolean isProtected() {
		if(copied){
			return false;
		}
		Integer flag = Defaults.firstNonNull(getMessage().getAttachmentCount(), 0);
		return (flag & 0x40000000) == 0x40000000;
	}

	public boolean isArchived() {
		if(copied){
			return false;
		}
		Integer flag = Defaults.firstNonNull(getMessage().getAttachmentCount(), 0);
		return (flag & 0x20000000) == 0x20000000;
	}

	public boolean isSaveToSent() {
		return saveToSent;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isSigned() {
		return signed;
	}

	public SenderIdentity getSenderIdentity() {
		return senderIdentity;
	}

	public boolean isHtmlAllowed() {
		return htmlAllowed;
	}

	public List<MessageDetail> getAttachments() {
		return attachments;
	}

	/**
	 * Works on an ArrayList copy, so the caller's list is left unchanged. An entry with bit 512 in
	 * its offset is always kept. Otherwise it is removed when signing and saveToSent are both on
	 * and it has bit 256. It is also removed when its importance is 3 and either HTML is off or
	 * encrypted saving to Sent is on.
	 */
	private List<MessageDetail> filterAttachments(List<MessageDetail> attachments) {
		List<MessageDetail> result = new ArrayList<MessageDetail>(attachments);

		Iterator<MessageDetail> iterator = result.iterator();
		boolean ignoreSignature = isSigned() && isSaveToSent();
		boolean ignoreForEncrypted = isEncrypted() && isSaveToSent();
		boolean htmlAllowed = isHtmlAllowed();

		MessageDetail attachment;
		while (iterator.hasNext()) {
			attachment = iterator.next();
			// For example, with signing and saveToSent on, an offset of 256 is removed, but 768,
			// which also holds 512, is kept.
			if (!ValueUtils.containsFlag(attachment.getOffset(), 512)) {
				if (ignoreSignature && ValueUtils.containsFlag(attachment.getOffset(), 256)) {
					iterator.remove();
				} else if (attachment.getImportance() != null
						&& attachment.getImportance().shortValue() == 3
						&& (!htmlAllowed || ignoreForEncrypted)) {
					iterator.remove();
				}
			}
		}
		return result;
	}

	public MailMessage getMessage() {
		return message;
	}

	public MailboxInfo getEnvelope() {
		return envelope;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public EncryptionAlgorithm getCallback() {
		return callback;
	}

	public HashAlgorithm getConfig() {
		return config;
	}

	/**
	 * Collects the arguments for either constructor. attachments defaults to an empty list, and
	 * the recipient lists are created per Builder and passed on as they are by build.
	 */
	public static class Builder {
		private final MailMessage baseMessage;
		private MailboxInfo envelope;
		private boolean saveToSent;
		private MailMessage message;
		private String senderAddress;
		private List<MessageDetail> attachments = Collections.emptyList();
		private boolean canNotUnsaveToSave;
		private boolean requiredSecure;
		private String subject;
		private List<String> recipients = new ArrayList<String>();
		private List<String> ccRecipients = new ArrayList<String>();
		private EncryptionAlgorithm callback;
		private HashAlgorithm config;

		public Builder(MailMessage baseMessage) {
			this.baseMessage = baseMessage;
		}

		public Builder withEnvelope(MailboxInfo envelope) {
			this.envelope = envelope;
			return this;
		}

		public Builder withSaveToSent(boolean saveToSent) {
			this.saveToSent = saveToSent;
			return this;
		}

		/**
		 * message here becomes the constructor's referMessage; the message being sent is the
		 * Builder's baseMessage.
		 */
		public Builder withMessage(MailMessage message, String senderAddress) {
			this.message = message;
			this.senderAddress = senderAddress;
			return this;
		}

		public Builder withUnsafeAllowed(boolean canNotUnsaveToSave) {
			this.canNotUnsaveToSave = canNotUnsaveToSave;
			return this;
		}

		public Builder withRequireSecure(boolean requiredSecure) {
			this.requiredSecure = requiredSecure;
			return this;
		}

		public Builder withAttachments(List<MessageDetail> attachments) {
			this.attachments = attachments;
			return this;
		}

		public Builder addRecipient(String recipient) {
			this.recipients.add(recipient);
			return this;
		}

		public Builder addCcRecipient(String ccRecipient) {
			this.ccRecipients.add(ccRecipient);
			return this;
		}

		public Builder withSubject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder withCallback(EncryptionAlgorithm callback) {
			this.callback = callback;
			return this;
		}

		public Builder withConfig(HashAlgorithm config) {
			this.config = config;
			return this;
		}

		public SendMailRequest build() {
			return new SendMailRequest(this.baseMessage, this.envelope, this.saveToSent, this.message, this.senderAddress, this.canNotUnsaveToSave, this.requiredSecure, this.subject
					, this.recipients, this.ccRecipients, this.attachments, this.callback, this.config);
		}

		/**
		 * Ignores saveToSent, canNotUnsaveToSave, requiredSecure, subject, recipients, callback
		 * and config.
		 */
		public SendMailRequest buildSimple(){
			return new SendMailRequest(this.baseMessage, this.envelope, this.attachments, this.message, this.senderAddress);
		}
	}
}
