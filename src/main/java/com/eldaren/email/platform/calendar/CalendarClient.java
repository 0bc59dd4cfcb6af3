/*
 * Declares what a per-account calendar client offers: applying calendar additions and removals,
 * editing or deleting calendars and events, sync state and connection handling. CalendarChanges
 * gathers CalendarEntry values to pass to applyChanges.
 */
package com.eldaren.email.platform.calendar;

import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.eas.calendar.EventDetails;

import java.util.ArrayList;
import java.util.List;

public interface CalendarClient {
    void applyChanges(CalendarChanges changes);
    void removeCalendar(String calendarId);
    boolean updateCalendar(String calendarId, String name, String color);
    boolean isConnected();
    void sync();
    void setSyncState(String uuid);
    void deleteCalendar(String uuid);
    void close();
    void updateEvent(EventDetails event);
    void deleteEvent(EventDetails event);
    EventChanges getSettings();

    /**
     * Both lists start empty and the getters return them directly, so changes made through a
     * getter alter this object.
     */
    public static class CalendarChanges {
        private List<CalendarEntry> added;
        private List<CalendarEntry> removed;

        public CalendarChanges() {
            super();
            this.added = new ArrayList<CalendarEntry>();
            this.removed = new ArrayList<CalendarEntry>();
        }
        public List<CalendarEntry> getAdded() {
            return added;
        }
        public List<CalendarEntry> getRemoved() {
            return removed;
        }
        public void addAdded(CalendarEntry calendar) {
            added.add(calendar);
        }
        public void addRemoved(CalendarEntry calendar) {
            removed.add(calendar);
        }
    }

    /**
     * Implicitly public and static as an interface member. Every field is final, so an entry
     * cannot change after construction.
     */
    class CalendarEntry {
        private final String id;
        private final String name;
        private final boolean readOnly;

        public CalendarEntry(String id, String name, boolean readOnly) {
            this.id = id;
            this.name = name;
            this.readOnly = readOnly;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isReadOnly() {
            return readOnly;
        }
    }
}
