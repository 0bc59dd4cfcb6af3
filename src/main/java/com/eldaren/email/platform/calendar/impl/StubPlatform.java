/*
 * Implements CalendarClient with no effect. Every void method is empty, updateCalendar always
 * reports success and isConnected always reports false. getSettings returns a fresh, empty
 * EventChanges on each call, so changes made to one returned object are not seen by the next call.
 */
package com.eldaren.email.platform.calendar.impl;

import com.eldaren.email.platform.calendar.CalendarClient;
import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.eas.calendar.EventDetails;

public class StubPlatform implements CalendarClient {

    @Override
    public void setSyncState(String state) {

    }

    @Override
    public void updateEvent(EventDetails eventMessage) {

    }

    @Override
    public void deleteEvent(EventDetails eventMessage) {

    }

    @Override
    public void removeCalendar(String accountName) {

    }

    @Override
    public void deleteCalendar(String syncKey) {

    }

    @Override
    public void sync() {

    }

    @Override
    public boolean updateCalendar(String timeZone, String name, String color) {
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public EventChanges getSettings() {
        return new EventChanges();
    }

    @Override
    public void applyChanges(CalendarChanges usageToUpload) {

    }

}
