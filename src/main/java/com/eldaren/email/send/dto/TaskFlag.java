/*
 * A task-flag record that Gson serializes under JSON keys matching the field names. All fields are
 * immutable value types (String, Integer, Long), so copy gives an independent instance and clone
 * returns that copy. equals and hashCode look only at status, so two flags with the same status
 * but different subjects or dates count as equal.
 */
package com.eldaren.email.send.dto;

import com.google.gson.annotations.SerializedName;
import com.eldaren.email.helper.Equality;

public class TaskFlag implements Cloneable {

	@SerializedName("subject")
	private String subject;
	@SerializedName("status")
	private Integer status;
	@SerializedName("flagType")
	private String flagType;
	@SerializedName("dateCompleted")
	private Long dateCompleted;
	@SerializedName("completeTime")
	private Long completeTime;
	@SerializedName("startDate")
	private Long startDate;
	@SerializedName("dueDate")
	private Long dueDate;
	@SerializedName("reminderSet")
	private Integer reminderSet;
	@SerializedName("reminderTime")
	private Long reminderTime;
	@SerializedName("ordinalDate")
	private Long ordinalDate;
	@SerializedName("subOrdinalDate")
	private String subOrdinalDate;

	/**
	 * Returns copy() rather than calling super.clone, so no CloneNotSupportedException can arise
	 * and the result is always a plain TaskFlag.
	 */
	@Override
	public Object clone() {
		return copy();
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getFlagType() {
		return flagType;
	}

	public void setFlagType(String flagType) {
		this.flagType = flagType;
	}

	public Long getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(Long dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

	public Long getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(Long completeTime) {
		this.completeTime = completeTime;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getDueDate() {
		return dueDate;
	}

	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}

	public Integer getReminderSet() {
		return reminderSet;
	}

	public void setReminderSet(Integer reminderSet) {
		this.reminderSet = reminderSet;
	}

	public Long getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(Long reminderTime) {
		this.reminderTime = reminderTime;
	}

	public Long getOrdinalDate() {
		return ordinalDate;
	}

	public void setOrdinalDate(Long ordinalDate) {
		this.ordinalDate = ordinalDate;
	}

	public String getSubOrdinalDate() {
		return subOrdinalDate;
	}

	public void setSubOrdinalDate(String subOrdinalDate) {
		this.subOrdinalDate = subOrdinalDate;
	}

	/**
	 * A field-by-field copy. Because every field is immutable, sharing the references leaves
	 * nothing that one instance could change in the other.
	 */
	public TaskFlag copy() {
		TaskFlag flag = new TaskFlag();
		flag.setSubject(getSubject());
		flag.setStatus(getStatus());
		flag.setFlagType(getFlagType());
		flag.setDateCompleted(getDateCompleted());
		flag.setCompleteTime(getCompleteTime());
		flag.setStartDate(getStartDate());
		flag.setDueDate(getDueDate());
		flag.setReminderSet(getReminderSet());
		flag.setReminderTime(getReminderTime());
		flag.setOrdinalDate(getOrdinalDate());
		flag.setSubOrdinalDate(getSubOrdinalDate());
		return flag;
	}

	/**
	 * Compares only status, through Equality.equalsNullSafe. Example: flags with status 2 and
	 * subjects "a" and "b" are equal. Any non-TaskFlag, including null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = o instanceof TaskFlag;
		if (result) {
			TaskFlag flag = (TaskFlag) o;
			result = Equality.equalsNullSafe(getStatus(), flag.getStatus());
		}

		return result;
	}

	/**
	 * Matches equals by hashing status alone: null hashes to -1 and any other status to its int
	 * value, so status 2 gives 2. Status -1 and null share the hash -1, which hashing allows.
	 */
	@Override
	public int hashCode() {
		return getStatus() == null ? -1 : getStatus();
	}
}
