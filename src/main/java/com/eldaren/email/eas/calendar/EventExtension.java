/*
 * An event variant, used by EventDetails and SyncResult2 as exceptions, that carries its own list
 * of extended name/value properties.
 */
package com.eldaren.email.eas.calendar;

import java.util.ArrayList;
import java.util.List;

public class EventExtension extends CalendarEvent {

	private final List<ExtendedProperty> properties = new ArrayList<ExtendedProperty>();
	
	public List<ExtendedProperty> getProperties() {
		return properties;
	}
	
	public void addProperty(String name, String value) {
		final ExtendedProperty prop = new ExtendedProperty(name, value);
		properties.add(prop);
	}
}
