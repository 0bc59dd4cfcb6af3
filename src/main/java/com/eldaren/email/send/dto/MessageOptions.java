/*
 * A mutable holder of per-message send options. Every field is a boxed or reference type, so each
 * starts null and null means not set, which keeps it apart from a real 0 or false. Getters return
 * exactly what the setters stored, with no defaults, range checks or conversions, so callers must
 * supply their own fallback values.
 */
package com.eldaren.email.send.dto;

public class MessageOptions {

	private Long scheduledTime;

	private Long sentTime;

	private String bodyCharset;

	private String subjectPrefix;

	private String threadKey;

	private Integer importance;

	private Integer deliveryPriority;

	private String signatureId;

	/**
	 * Null means no retry count was given, which differs from an explicit 0.
	 */
	private Integer retryCount;

	private Boolean readReceipt;

	private Integer expiryDays;

	/**
	 * An Integer limit with no range check; negative or zero values are stored as given.
	 */
	private Integer maxSize;

	public Long getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(Long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public Long getSentTime() {
		return sentTime;
	}

	public void setSentTime(Long sentTime) {
		this.sentTime = sentTime;
	}

	public String getBodyCharset() {
		return bodyCharset;
	}

	public void setBodyCharset(String bodyCharset) {
		this.bodyCharset = bodyCharset;
	}

	public String getSubjectPrefix() {
		return subjectPrefix;
	}

	public void setSubjectPrefix(String subjectPrefix) {
		this.subjectPrefix = subjectPrefix;
	}

	public String getThreadKey() {
		return threadKey;
	}

	public void setThreadKey(String threadKey) {
		this.threadKey = threadKey;
	}

	public Integer getImportance() {
		return importance;
	}

	public void setImportance(Integer importance) {
		this.importance = importance;
	}

	public Integer getDeliveryPriority() {
		return deliveryPriority;
	}

	public void setDeliveryPriority(Integer deliveryPriority) {
		this.deliveryPriority = deliveryPriority;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public void setSignatureId(String signatureId) {
		this.signatureId = signatureId;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Returns the boxed value; unboxing null here into a boolean throws a NullPointerException.
	 */
	public Boolean isReadReceipt() {
		return readReceipt;
	}

	public void setReadReceipt(Boolean readReceipt) {
		this.readReceipt = readReceipt;
	}

	public Integer getExpiryDays() {
		return expiryDays;
	}

	public void setExpiryDays(Integer expiryDays) {
		this.expiryDays = expiryDays;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}
}
