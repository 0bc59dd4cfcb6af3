/*
 * Collects the outcome of one calendar sync response in five lists: items added, changed and
 * fetched, and server ids deleted or to be fetched. The parser fills them in response order
 * through the package-private add methods. The getters return the lists themselves, so callers
 * read and can alter the same instances.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.exchange.eas.itemsync.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class CalendarSyncResult extends SyncResult {
    private final List<Calendar> added;
    private final List<Calendar> changed;
    private final List<Calendar> fetched;
    private List<String> deletedIds;
    private List<String> fetchIds;

    public CalendarSyncResult() {
        this.added = new ArrayList<>();
        this.changed = new ArrayList<>();
        this.fetched = new ArrayList<>();
        this.deletedIds = new ArrayList<>();
        this.fetchIds = new ArrayList<>();
    }

    void addDeletedId(final String serverId) {
        this.deletedIds.add(serverId);
    }

    void addFetchId(final String serverId) {
        this.fetchIds.add(serverId);
    }

    /**
     * Receives changes the parser flags as exceptions. Items from Add elements go to fetched
     * instead.
     */
    void addAdded(final Calendar data) {
        this.added.add(data);
    }

    void addChanged(final Calendar data) {
        this.changed.add(data);
    }

    void addFetched(final Calendar data) {
        this.fetched.add(data);
    }

    public List<String> getDeletedIds() {
        return this.deletedIds;
    }

    public List<String> getFetchIds() {
        return this.fetchIds;
    }

    public List<Calendar> getFetched() {
        return this.fetched;
    }

    public List<Calendar> getChanged() {
        return this.changed;
    }

    public List<Calendar> getAdded() {
        return this.added;
    }
}
