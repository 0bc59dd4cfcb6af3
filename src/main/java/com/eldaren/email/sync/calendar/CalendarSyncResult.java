/*
 * Collects what the calendar parser extracts: added events, changed events, attendee-only changes,
 * and deleted and soft-deleted server ids, each kept in arrival order.
 */
package com.eldaren.email.sync.calendar;

import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.sync.EasResult;

import java.util.ArrayList;
import java.util.List;

public class CalendarSyncResult extends EasResult {
    private final List<EventDetails> changedAttendeeEvents = new ArrayList<EventDetails>();
    private final List<EventDetails> changedEvents = new ArrayList<EventDetails>();
    private final List<EventDetails> addedEvents = new ArrayList<EventDetails>();

    private List<String> deletedIds = new ArrayList<String>();
    private List<String> softDeletedIds = new ArrayList<String>();

    /**
     * The adders are package-private, so only code in this package fills the lists.
     */
    void addDeletedId(String id) {
        deletedIds.add(id);
    }

    void addSoftDeletedId(String id) {
        softDeletedIds.add(id);
    }

    void addChangedAttendeeEvent(EventDetails event) {
        changedAttendeeEvents.add(event);
    }

    void addChangedEvent(EventDetails event) {
        changedEvents.add(event);
    }

    void addAddedEvent(EventDetails event) {
        addedEvents.add(event);
    }

    /**
     * The getters return the live lists rather than copies, so changes a caller makes affect this
     * result.
     */
    public List<String> getDeletedIds() {
        return deletedIds;
    }

    public List<String> getSoftDeletedIds() {
        return softDeletedIds;
    }

    public List<EventDetails> getAddedEvents() {
        return addedEvents;
    }

    public List<EventDetails> getChangedEvents() {
        return changedEvents;
    }

    public List<EventDetails> getChangedAttendeeEvents() {
        return changedAttendeeEvents;
    }
}
