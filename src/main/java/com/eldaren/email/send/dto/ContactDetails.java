/*
 * A mutable contact record whose fields each start null and are set one at a time, with no
 * validation or cross-field checks. It has getters only for the name parts, nickname, category,
 * priority, note and postal code. The folder, street, city, region, country, phone and email
 * values are taken in through setters alone.
 */
package com.eldaren.email.send.dto;

public class ContactDetails {
	/**
	 * Boxed Long, so an unset folder stays null rather than 0.
	 */
	private Long folderId;
	private String givenName;
	private String surname;
	private String middleName;
	private String nickname;
	/**
	 * Boxed like priority, so null means no category was given, which differs from 0.
	 */
	private Integer category;
	private Integer priority;
	private String note;
	private String street;
	/**
	 * Held as an Integer, so callers must turn a postal code into a number before calling
	 * setPostalCode.
	 */
	private Integer postalCode;
	private String city;
	private String region;
	private String country;
	private String phone;
	/**
	 * Stored exactly as passed; nothing here checks its format.
	 */
	private String email;

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public Integer getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(Integer postalCode) {
		this.postalCode = postalCode;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
