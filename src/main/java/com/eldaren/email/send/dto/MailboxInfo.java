/*
 * A mutable record of one mailbox or recipient, holding address, routing, organization fields and
 * a resolved marker, each null until set. mergeFrom lets a partly filled instance take in another
 * instance's known values without losing its own.
 */
package com.eldaren.email.send.dto;

import com.eldaren.email.codec.TextUtils2;

public class MailboxInfo {
	/**
	 * Boxed like the other numeric fields, so mergeFrom can tell unset (null) from a real value.
	 */
	private Long messageRef;
	private String emailAddress;
	private String displayName;
	private Integer recipientType;
	private Integer trackingStatus;

	private String mailboxType;
	private String organization;
	private String department;
	private String jobTitle;

	private String rawAddress;
	private String exchangeDn;
	private String routingType;
	private String smtpAddress;
	private String legacyDn;

	/**
	 * Three states: true, false, or null meaning not yet known. Only null is skipped by mergeFrom.
	 */
	private Boolean resolved;

	public MailboxInfo() {

	}

	public Long getMessageRef() {
		return messageRef;
	}

	public void setMessageRef(Long messageRef) {
		this.messageRef = messageRef;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(Integer recipientType) {
		this.recipientType = recipientType;
	}

	public Integer getTrackingStatus() {
		return trackingStatus;
	}

	public void setTrackingStatus(Integer trackingStatus) {
		this.trackingStatus = trackingStatus;
	}

	public String getMailboxType() {
		return mailboxType;
	}

	public void setMailboxType(String mailboxType) {
		this.mailboxType = mailboxType;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getRawAddress() {
		return rawAddress;
	}

	public void setRawAddress(String rawAddress) {
		this.rawAddress = rawAddress;
	}

	public String getExchangeDn() {
		return exchangeDn;
	}

	public void setExchangeDn(String exchangeDn) {
		this.exchangeDn = exchangeDn;
	}

	public String getRoutingType() {
		return routingType;
	}

	public void setRoutingType(String routingType) {
		this.routingType = routingType;
	}

	public String getSmtpAddress() {
		return smtpAddress;
	}

	public void setSmtpAddress(String smtpAddress) {
		this.smtpAddress = smtpAddress;
	}

	public String getLegacyDn() {
		return legacyDn;
	}

	public void setLegacyDn(String legacyDn) {
		this.legacyDn = legacyDn;
	}

	/**
	 * Returns the boxed value; callers must handle null before using it as a boolean.
	 */
	public Boolean isResolved() {
		return resolved;
	}

	public void setResolved(Boolean resolved) {
		this.resolved = resolved;
	}

	/**
	 * Copies each string field from other only when TextUtils2.isEmpty rejects it, and each boxed
	 * field only when it is non-null, so values already here are overwritten only by values other
	 * holds. Where both sides have a value, other's value wins. Example: if this has
	 * trackingStatus 1 and resolved true, and other has trackingStatus null and resolved false,
	 * then trackingStatus stays 1 and resolved becomes false. other's getters are called without a
	 * null check, so other must not be null. The fields are independent, so the order of the
	 * checks does not change the result.
	 */
	public void mergeFrom(MailboxInfo other){
		if(!TextUtils2.isEmpty(other.getLegacyDn())){
			this.setLegacyDn(other.getLegacyDn());
		}

		if(!TextUtils2.isEmpty(other.getSmtpAddress())){
			this.setSmtpAddress(other.getSmtpAddress());
		}

		if(!TextUtils2.isEmpty(other.getRoutingType())){
			this.setRoutingType(other.getRoutingType());
		}

		if(!TextUtils2.isEmpty(other.getExchangeDn())){
			this.setExchangeDn(other.getExchangeDn());
		}

		if(!TextUtils2.isEmpty(other.getRawAddress())){
			this.setRawAddress(other.getRawAddress());
		}

		if(!TextUtils2.isEmpty(other.getJobTitle())){
			this.setJobTitle(other.getJobTitle());
		}

		if(!TextUtils2.isEmpty(other.getDepartment())){
			this.setDepartment(other.getDepartment());
		}

		if(!TextUtils2.isEmpty(other.getOrganization())) {
			this.setOrganization(other.getOrganization());
		}

		if(!TextUtils2.isEmpty(other.getMailboxType())){
			this.setMailboxType(other.getMailboxType());
		}

		// Boxed fields are tested against null rather than with TextUtils2.isEmpty, so a value of
		// 0 is still copied.
		if(other.getRecipientType() != null){
			this.setRecipientType(other.getRecipientType());
		}

		if(other.getTrackingStatus() != null){
			this.setTrackingStatus(other.getTrackingStatus());
		}

		if(!TextUtils2.isEmpty(other.getDisplayName())){
			this.setDisplayName(other.getDisplayName());
		}

		if(!TextUtils2.isEmpty(other.getEmailAddress())){
			this.setEmailAddress(other.getEmailAddress());
		}

		if(other.getMessageRef() != null)
		{
			this.setMessageRef(other.getMessageRef());
		}

		if(other.isResolved() != null){
			this.setResolved(other.isResolved());
		}
	}
}
