/*
 * Holds the state gathered for one send: a replaceable message, one mailbox created with the
 * context, a growable attachment list and an optional calendar flag. The no-argument constructor
 * and createDefault produce the same state.
 */
package com.eldaren.email.send.dto;

import com.eldaren.email.eas.calendar.CalendarEvent;

import java.util.ArrayList;
import java.util.List;

public class SendContext {

	private MailMessage message;
	/**
	 * Final and created once, so callers change it in place through getMailbox rather than
	 * replacing it.
	 */
	private final MailboxInfo mailbox = new MailboxInfo();
	/**
	 * getAttachments returns this same list, so outside changes to it show up here as well.
	 */
	private List<MessageDetail> attachments = new ArrayList<MessageDetail>();
	private CalendarEvent flag;

	public SendContext(MailMessage message) {
		this.message = message;
	}

	public SendContext() {
		this(new MailMessage());
	}

	public static SendContext createDefault() {
		return new SendContext(new MailMessage());
	}

	public MailMessage getMessage() {
		return message;
	}

	public MailboxInfo getMailbox() {
		return mailbox;
	}

	/**
	 * Delegates to the current message, so it fails with a NullPointerException after
	 * setMessage(null).
	 */
	public String getMessageId() {
		return message.getMessageId();
	}

	public void setMessageId(String messageId) {
		message.setMessageId(messageId);
	}

	public List<MessageDetail> getAttachments() {
		return attachments;
	}

	public void addAttachment(MessageDetail item) {
		attachments.add(item);
	}

	public void clearAttachments() {
		attachments.clear();
	}

	public void setFlag(CalendarEvent flag) {
		this.flag = flag;
	}

	public CalendarEvent getFlag() {
		return flag;
	}

	public void setMessage(MailMessage message) {
		this.message = message;
	}
}
