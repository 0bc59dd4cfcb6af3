/*
 * A mutable metadata record whose fields each start null. Only title and sender can be read back
 * through getters. The other eight fields are set through setters alone, and nothing here
 * validates or relates them.
 */
package com.eldaren.email.send.dto;

public class MessageMeta2 {

	/**
	 * Boxed Long, so an unset uid stays null rather than 0.
	 */
	private Long uid;
	private String title;
	private String sender;
	private String contentType;
	/**
	 * Integer values are boxed, so null means not set, which differs from 0.
	 */
	private Integer priority;
	private Integer sensitivity;
	private String conversationId;
	private String threadTopic;
	private String changeKey;
	private String parentId;

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public void setSensitivity(Integer sensitivity) {
		this.sensitivity = sensitivity;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setThreadTopic(String threadTopic) {
		this.threadTopic = threadTopic;
	}

	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

}
