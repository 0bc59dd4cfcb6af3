/*
 * Name/value pair attached to an event; name and value are fixed at construction, while rowId
 * stays null until setRowId is called.
 */
package com.eldaren.email.eas.calendar;

import java.io.Serializable;

public class ExtendedProperty implements Serializable {
	private Long rowId;
	private String name;
	private String value;
	
	public ExtendedProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public Long getRowId() {
		return this.rowId;
	}
	
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
}
