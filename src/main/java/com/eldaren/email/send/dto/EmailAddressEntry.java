/*
 * Gson maps the two fields to the JSON keys "Email" and "Name" through their SerializedName
 * annotations.
 */
package com.eldaren.email.send.dto;

import com.google.gson.annotations.SerializedName;

public class EmailAddressEntry {
	@SerializedName("Email")
	private String email;
	@SerializedName("Name")
	private String name;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}
}
