/*
 * Wipe outcomes, each sent as the text value returned by getValue.
 */
package com.eldaren.email.exchange.eas.provision;

public enum ApplyWipeStatus {
	SUCCESS("1"), FAIL("2");

	private String value;

	ApplyWipeStatus(String value){
		this.value = value;
	}

	public String getValue(){
		return value;
	}
}
