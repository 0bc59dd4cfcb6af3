/*
 * Extends a calendar event with exception events and extended name/value properties.
 * applyAttendees is the entry point for attendee data. It either redacts an oversized attendee
 * list with flag properties or writes the attendees into the inherited list along with a joined
 * email property, and it records the user's own status. Repeated calls append properties and
 * attendees again, because nothing clears the lists.
 */
package com.eldaren.email.eas.calendar;

import java.util.ArrayList;
import java.util.List;

public class EventDetails extends CalendarEvent {


	private final List<EventExtension> exceptions = new ArrayList<EventExtension>();
	private final List<ExtendedProperty> properties = new ArrayList<ExtendedProperty>();
	
	public EventDetails() {
	}

	public EventDetails(String syncId) {
		setSyncId(syncId);
	}
	
	public List<EventExtension> getExceptions() {
		return exceptions;
	}
	
	public List<ExtendedProperty> getProperties() {
		return properties;
	}
	
	public void addException(EventExtension event) {
		exceptions.add(event);
	}
	/**
	 * Properties accumulate in order, and the same name can appear more than once.
	 */
	public void addProperty(String name, String value) {
		final ExtendedProperty prop = new ExtendedProperty(name, value);
		properties.add(prop);
	}
	public void addProperty(ExtendedProperty prop) {
		properties.add(prop);
	}

	/**
	 * accountEmail must be non-null. Organizer status uses an exact, case-sensitive comparison.
	 * More than 50 attendees, for example 51, are redacted and none are added; 1 to 50 are
	 * written; an empty list changes nothing.
	 */
	public void applyAttendees(List<Attendee> attendees, String accountEmail, int selfAttendeeStatus, String organizerEmail) {
		final boolean isOrganizer = accountEmail.equals(organizerEmail);

		final int attendeeCount = attendees.size();
		if (attendeeCount > 50) {
			redactAttendees(isOrganizer);
		} else if (attendeeCount > 0) {
			updateUserStatus(accountEmail, selfAttendeeStatus, attendees, isOrganizer);
			writeAttendees(attendees);
		}
	}

	/**
	 * Marks attendees as redacted and clears hasAttendeeData. When the account is the organizer,
	 * it also forbids upsync and replaces the organizer with a fixed placeholder address.
	 */
	private void redactAttendees(boolean isOrganizer) {
		addProperty("attendeesRedacted", "1");
		if (isOrganizer) {
			addProperty("upsyncProhibited", "1");
			setOrganizer("upload_disallowed@uploadisdisallowed.aaa");
		}
		setHasAttendeeData(0);
	}

	/**
	 * Only the first case-insensitive email match gets selfAttendeeStatus; the userAttendeeStatus
	 * property is added only when the account is not the organizer.
	 */
	private void updateUserStatus(String accountEmail, int selfAttendeeStatus, List<Attendee> attendees, boolean isOrganizer) {
		final Attendee userAttendee = findAttendee(attendees, accountEmail);
		if (userAttendee != null) {
			userAttendee.setStatus(selfAttendeeStatus);
			if (!isOrganizer)
				addProperty("userAttendeeStatus", Integer.toString(selfAttendeeStatus));
		}
	}

	private Attendee findAttendee(List<Attendee> attendees, String accountEmail) {
		for (final Attendee attendee : attendees)
			if (accountEmail.equalsIgnoreCase(attendee.getEmail()))
				return attendee;
		return null;
	}

	/**
	 * Emails are each followed by one backslash character, so two attendees give "a@x\b@y\" with a
	 * trailing separator.
	 */
	private void writeAttendees(List<Attendee> attendees) {
		StringBuilder attendeeBuilder = new StringBuilder();
		for (final Attendee attendee : attendees) {
			addAttendee(attendee);
			attendeeBuilder.append(attendee.getEmail());
			attendeeBuilder.append('\\');
		}

		addProperty("attendees", attendeeBuilder.toString());
		// Records explicit "0" flags, the opposite of what redactAttendees sets.
		addProperty("attendeesRedacted", "0");
		addProperty("upsyncProhibited", "0");
	}
}
