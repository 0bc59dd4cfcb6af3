package com.eldaren.email.exchange.eas.itemsync.calendar;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * An Event plus its exceptions and name/value extra rows. Both lists are returned live, not
 * copied.
 */
public class Calendar extends Event {
    private final List<CalendarException> exceptions = new ArrayList<>();
    private final List<ContentValues> extraValues = new ArrayList<>();
    public Calendar(String syncId) {
        super();
        putString("_sync_id", syncId);
    }

    public Calendar() {
        super();
    }

    public List<CalendarException> getExceptions() {
        return exceptions;
    }

    public List<ContentValues> getExtraValues() {
        return extraValues;
    }

    void addException(CalendarException calendarException) {
        exceptions.add(calendarException);
    }

    void addValue(String key, String val) {
        ContentValues values = new ContentValues();
        values.put("name", key);
        values.put("value", val);
        extraValues.add(values);
    }

    /**
     * More than 50 attendees: the list is dropped and the event marked redacted. 1 to 50: statuses
     * and the list are written. None: nothing changes. A null attendeeEmail throws
     * NullPointerException.
     */
    void updateAttendees(ArrayList<ContentValues> attendeesValues, String attendeeEmail, int attendeeStatus, String myEmailAddress) {
        boolean isMyEvent = attendeeEmail.equals(myEmailAddress);
        int attendeeCount = attendeesValues.size();
        if(attendeeCount > 50) {
            markAttendeesRedacted(isMyEvent);
        } else if(attendeeCount > 0) {
            updateAttendeeStatus(attendeeEmail, attendeeStatus, attendeesValues, isMyEvent);
            writeAttendeeList(attendeesValues);
        }
    }

    private void markAttendeesRedacted(boolean isMyEvent) {
        addValue("attendeesRedacted", "1");
        if (isMyEvent) {
            // Prohibit upload of edits to this event
            addValue("upsyncProhibited", "1");
            // Also set the organizer to a placeholder address
            putString("organizer", "upload_disallowed@uploadisdisallowed.aaa");
        }
        // Mark that we've handled the attendees
        putString("hasAttendeeData", "0");
    }

    /**
     * Matching ignores case, and an attendee not in the list changes nothing. userAttendeeStatus
     * is added only when attendeeEmail differs from myEmailAddress.
     */
    private void updateAttendeeStatus(String attendeeEmail, int attendeeStatus, List<ContentValues> attendeesValues, boolean isMyEvent) {
        ContentValues attValues = findAttendee(attendeesValues, attendeeEmail);
        if (attValues != null) {
            attValues.put("attendeeStatus", attendeeStatus);
            if (!isMyEvent) {
                addValue("userAttendeeStatus", Integer.toString(attendeeStatus));
            }
        }
    }

    /**
     * Return a content value for an existing attendee
     *
     * @param attendeesValues the list of attendees from the event
     * @param attendeeEmail the attendee's email address
     * @return a ContentValues object for the attendee or null if not exists
     */
    private ContentValues findAttendee(List<ContentValues> attendeesValues, String attendeeEmail) {
        for (ContentValues attValues : attendeesValues) {
            if (attendeeEmail.equalsIgnoreCase(attValues.getAsString("attendeeEmail"))) {
                return attValues;
            }
        }
        return null;
    }

    /**
     * Add attendees and extra attendee data.
     *
     * @param attendeesValues the list of attendees from the event
     */
    private void writeAttendeeList(ArrayList<ContentValues> attendeesValues) {
        // Every address is followed by one backslash, including the last: a@x and b@y give
        // "a@x\b@y\".
        StringBuilder allAttendees = new StringBuilder();
        for (ContentValues attendeesValue : attendeesValues) {
            addValues(attendeesValue);
            allAttendees.append(attendeesValue.getAsString("attendeeEmail"));
            allAttendees.append("\\");
        }
        // Save all attendee addresses into the event
        addValue("attendees", allAttendees.toString());
        // Say that we've got all the attendees
        addValue("attendeesRedacted", "0");
        // And that we're not prohibiting upsync
        addValue("upsyncProhibited", "0");
    }
}
