/*
 * Keeps one account's calendar in the Android calendar provider in step with a remote sync
 * process: it writes server events into the provider and gathers local changes to send back.
 * updateCalendar must run first, because it finds or creates the calendar and caches the id and
 * its string forms, which most inserts and queries rely on. An upsync round runs in three steps.
 * getSettings collects dirty base events and their exceptions into an EventChanges and fills
 * dirtyEventIds and deletedEventIds. applyChanges writes server sync ids back and drops from
 * dirtyEventIds whatever should stay dirty. sync then clears the flags of the remaining ids and
 * deletes the collected rows. Custom per-event state lives in sync columns: SYNC_DATA1 holds a
 * saved time zone, SYNC_DATA2 the client id, SYNC_DATA4 a sync version counter and SYNC_DATA8 an
 * upsync mark.
 */
package com.eldaren.email.platform.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.EventsEntity;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.provider.CalendarContract.SyncState;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.calendar.EventExtension;
import com.eldaren.email.eas.calendar.ExtendedProperty;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Instances hold mutable per-round state in the cached calendar fields and the two id lists, so
 * the effect of each call depends on the calls made before it on the same instance.
 */
public class CalendarSyncAdapter implements CalendarClient{
    /**
     * Single-column projection; callers read the row id with getLong(0).
     */
    public static final String[] ID_PROJECTION = new String[] {
        Events._ID
    };

    /**
     * Column order matters: discardUnsyncedEvents reads the original event's id at index 0 and the
     * exception's own id at index 1.
     */
    public static final String[] ORIGINAL_ID_PROJECTION = {
        Events.ORIGINAL_ID, Events._ID
    };

    /**
     * Reads the row id of extended property rows; Events._ID is the _id column name that every
     * provider table shares.
     */
    public static final String[] EXTENDED_PROPERTY_PROJECTION = {
        Events._ID
    };

    /**
     * Set only by updateCalendar. Until then it is 0 and the two string forms below are null, so
     * inserts, queries by calendar and close depend on updateCalendar having run.
     */
    private long calendarId;
    private String calendarIdString;
    /**
     * Selection arguments holding just the calendar id, for queries with a single calendar_id=?
     * placeholder.
     */
    private String[] calendarIdArgs;

    /**
     * Event ids whose DIRTY flag sync clears and whose SYNC_DATA8 it resets to "0". getSettings
     * fills this list and applyChanges takes entries out of it.
     */
    public List<Long> dirtyEventIds = new LinkedList<>();
    /**
     * Ids of rows flagged deleted, collected by loadDirtyEvents and removed from the provider by
     * sync.
     */
    public List<Long> deletedEventIds = new LinkedList<>();

    private final ContentResolver contentResolver;
    private String accountName;

    /**
     * Provider URIs passed through CalendarUris.asSyncAdapter for this account; most reads and
     * writes here go through them.
     */
    public final Uri attendeesUri;
    public final Uri eventsUri;
    public final Uri remindersUri;
    public final Uri extendedPropertiesUri;

    public CalendarSyncAdapter(String accountName) {
        attendeesUri = CalendarUris.asSyncAdapter(CalendarContract.Attendees.CONTENT_URI, accountName);
        eventsUri = CalendarUris.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName);
        remindersUri = CalendarUris.asSyncAdapter(Reminders.CONTENT_URI, accountName);
        extendedPropertiesUri = CalendarUris.asSyncAdapter(ExtendedProperties.CONTENT_URI, accountName);

        // The resolver comes from the application context held by AppRuntime.
        contentResolver = AppRuntime.getContext().getContentResolver();
        this.accountName = accountName;
    }

    /**
     * Replaces the stored copy of an event. The first row with the same sync id, in any calendar,
     * is deleted together with every row whose original_sync_id equals that sync id, and then the
     * event is inserted anew. When nothing matches, this is a plain insert.
     */
    @Override
    public void updateEvent(EventDetails event) {
        String syncId = event.getSyncId();

        long oldId = lookupEventIdBySyncId(syncId);
        if (oldId != -1) {
            Uri deleteUri = ContentUris.withAppendedId(eventsUri, oldId);
            contentResolver.delete(deleteUri, null, null);

            // Exceptions carry their parent's sync id in original_sync_id, so this removes the old
            // exceptions before insertEvent writes the new ones.
            contentResolver.delete(eventsUri, "original_sync_id=?",
                new String[] {syncId});
        }

        insertEvent(event);
    }

    /**
     * Rewrites the detail rows of a base event that is already stored, found by this event's
     * original sync id in the current calendar. Non-organizer attendees are removed and
     * re-inserted from the event. Each extended property is updated in place when a row with its
     * name exists, and inserted otherwise. Nothing happens when the original sync id is null or no
     * row matches.
     */
    @Override
    public void deleteEvent(EventDetails eventDetails) {
        String originalSyncId = eventDetails.getOriginalSyncId();

        // The lookup is limited to base events of the current calendar, unlike the lookup by sync
        // id in updateEvent.
        long id = readEventIdBySyncId(originalSyncId);

        if (id != -1) {
            // The organizer's attendee row stays; only rows with other relationships are replaced
            // below.
            contentResolver.delete(attendeesUri, "event_id=? AND attendeeRelationship!="
                + Attendees.RELATIONSHIP_ORGANIZER, new String[] {
                Long.toString(id)
            });

            List<ExtendedProperty> properties = eventDetails.getProperties();
            for (ExtendedProperty property : properties) {
                ContentValues rowValues = new ContentValues();
                rowValues.put(ExtendedProperties.EVENT_ID, Long.valueOf(id));
                rowValues.put(ExtendedProperties.NAME, property.getName());
                rowValues.put(ExtendedProperties.VALUE, property.getValue());

                // Looks up by event id and property name and returns -1 when there is no row.
                // Example: an existing "attendees" row of event 42 is updated, while a name not
                // yet stored gets a new row.
                long rowId = findExtendedPropertyId(property, id);

                if (rowId >= 0) {
                    Uri rowUri =
                        ContentUris.withAppendedId(extendedPropertiesUri, rowId);
                    rowUri = CalendarUris.asSyncAdapter(rowUri, accountName);
                    contentResolver.update(rowUri, rowValues, null, null);
                } else {
                    contentResolver.insert(extendedPropertiesUri, rowValues);
                }
            }

            List<Attendee> attendees = eventDetails.getAttendees();
            for (Attendee attendee : attendees) {
                // Attendee rows link to their event through the attendee id field, which
                // attendeeToValues writes into EVENT_ID.
                attendee.setAttendeeId(Long.valueOf(id));
                ContentValues attendeeValues = attendeeToValues(attendee);
                contentResolver.insert(attendeesUri, attendeeValues);
            }
        }
    }

    /**
     * Deletes the first event row with this sync id and every exception linked to it by
     * original_sync_id. Unlike deleteCalendar, it also acts on row id 0.
     */
    @Override
    public void removeCalendar(String syncId) {
        long id = lookupEventIdBySyncId(syncId);
        if (id >= 0) {
            Uri uri = ContentUris.withAppendedId(eventsUri, id);
            contentResolver.delete(uri, null, null);
            contentResolver.delete(eventsUri, "original_sync_id=?", new String[] {syncId});
        }
    }

    @Override
    public void deleteCalendar(String syncId) {
        // Only ids above 0 are passed on; the row is removed through CalendarUtils.deleteEvent.
        long id = lookupEventIdBySyncId(syncId);
        if (id > 0) {
            CalendarUtils.deleteEvent(contentResolver, accountName, id);
        }
    }


    /**
     * Last step of an upsync round. Every id left in dirtyEventIds gets DIRTY 0 and SYNC_DATA8
     * "0", and every id in deletedEventIds is deleted, each through a sync-adapter URI built for
     * that row.
     */
    @Override
    public void sync() {
        if (!dirtyEventIds.isEmpty()) {
            ContentValues values = new ContentValues();
            // loadDirtyEvents selects rows with DIRTY 1 or SYNC_DATA8 1, so both columns must be
            // reset for a row to drop out of the next round.
            values.put(Events.DIRTY, 0);
            values.put(Events.SYNC_DATA8, "0");

            for (long id : dirtyEventIds) {
                Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
                eventUri = CalendarUris.asSyncAdapter(eventUri, accountName);
                contentResolver.update(eventUri, values, null, null);
            }
        }

        if (!deletedEventIds.isEmpty()) {
            for (long id : deletedEventIds) {
                Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, id);
                eventUri = CalendarUris.asSyncAdapter(eventUri, accountName);
                contentResolver.delete(eventUri, null, null);
            }
        }
    }

    /**
     * Finds the calendar by this adapter's account name and the given display name, creating it
     * through CalendarUtils when none exists, and caches its id. The time zone is used only for
     * creation. Returns false without calendar permission, without an available provider, or when
     * the resulting id is negative.
     */
    @Override
    public boolean updateCalendar(String name, String timeZone, String account) {
        boolean result = true;
        // If either check fails, the method logs a warning and returns false without touching the
        // cached id.
        if (Permissions.hasCalendarPermissions(AppRuntime.getContext()) && CalendarUtils.isProviderAvailable(contentResolver)) {
            Cursor c = contentResolver.query(Calendars.CONTENT_URI, new String[] {Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.CALENDAR_DISPLAY_NAME + "=?",
                new String[] {
                    accountName, name
                }, null);
            try {
                // If several calendars of the account share the display name, the first row
                // returned is used.
                if (c != null && c.moveToFirst()) {
                    calendarId = c.getLong(0);
                } else {
                    Context context = AppRuntime.getContext();
                    calendarId = CalendarUtils.createCalendar(context, accountName, name, timeZone);
                }
                // The string forms are rebuilt from the new id, so later queries and inserts
                // target this calendar.
                calendarIdString = Long.toString(calendarId);
                calendarIdArgs = new String[] {
                    calendarIdString,
                };
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // A negative id, for instance one returned by createCalendar, makes the method return
            // false; the fields still keep that id.
            if (calendarId < 0) {
                result = false;
                Logger2.warn("EasCalendarSyncAdapter", "mCalendarId is less than 0 in prepareCalendar");
            }
        } else {
            result = false;
            Logger2.warn("EasCalendarSyncAdapter", "permission to CALENDARS is not granted in prepareCalendar");
        }

        return result;
    }

    /**
     * Inserts the sync state string, encoded with the platform default charset, into the
     * provider's sync state table for this account. The account type is a fixed string.
     */
    @Override
    public void setSyncState(String syncState) {
        ContentValues values = new ContentValues();
        values.put(SyncState.DATA, syncState.getBytes());
        values.put(SyncState.ACCOUNT_NAME, accountName);
        values.put(SyncState.ACCOUNT_TYPE, "cn.eldaren.himail");
        contentResolver.insert(CalendarUris.asSyncAdapter(CalendarContract.SyncState.CONTENT_URI,
            accountName), values);
    }

    /**
     * Passes the account and the cached calendar id to CalendarUtils.deleteCalendarEvents; before
     * updateCalendar has run, that id is 0.
     */
    @Override
    public void close() {
        CalendarUtils.deleteCalendarEvents(contentResolver, accountName, calendarId);
    }


    /**
     * Finds all dirty exception events (events with an original id) of the current calendar and
     * marks their original event for upsync. Exceptions whose original event could not be
     * marked are deleted.
     */
    private void discardUnsyncedEvents() {
        List<Long> deleteFailures = new LinkedList<Long>();
        // Selects the dirty exceptions of this calendar; per ORIGINAL_ID_PROJECTION, column 0 is
        // the original event's id.
        Cursor c = contentResolver.query(Events.CONTENT_URI, ORIGINAL_ID_PROJECTION,
            "dirty=1 AND original_id NOTNULL AND calendar_id=?", calendarIdArgs, null);
        if (c != null) {
            try {
                // SYNC_DATA8 "1" puts the original event into the set that loadDirtyEvents reads,
                // even when the original itself is not dirty.
                ContentValues discardDirty = new ContentValues();
                discardDirty.put(Events.SYNC_DATA8, "1");
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    // Mark the original event, if it is a base event of this calendar
                    int cnt = contentResolver.update(eventsUri, discardDirty, Events._ID + "=?" +
                        " AND original_sync_id ISNULL" + " AND calendar_id=?", new String[] {
                        Long.toString(id), calendarIdString
                    });
                    // A count of 0 means the original row is missing, is itself an exception, or
                    // belongs to another calendar.
                    if (cnt == 0) {
                        // No original event was marked, so the exception is deleted
                        deleteFailures.add(c.getLong(1));
                    }
                }
            } finally {
                c.close();
            }
            // Deletion starts only after the cursor has been closed, so no rows are removed while
            // it is still being read.
            for (long eventIndex : deleteFailures) {
                Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventIndex);
                deleteUri = CalendarUris.asSyncAdapter(deleteUri, accountName);
                contentResolver.delete(deleteUri, null, null);
            }
            deleteFailures.clear();
        }
    }

    /**
     * The answer comes from CalendarUtils.isCalendarWritable for this account and the cached
     * calendar id.
     */
    @Override
    public boolean isConnected() {
        return CalendarUtils.isCalendarWritable(contentResolver, accountName, calendarId);
    }

    /**
     * Collects local changes for upsync. It first marks the originals of dirty exceptions so they
     * get selected, then loads the dirty base events. A RemoteException during loading makes it
     * return null rather than a partial result, though the id lists may already hold entries added
     * before the failure.
     */
    @Override
    public EventChanges getSettings() {
        EventChanges result = new EventChanges();
        try {
            discardUnsyncedEvents();
            loadDirtyEvents(result);
        } catch (RemoteException e) {
            Logger2.warn("EasCalendarSyncAdapter", "Could not read dirty events." );
            result = null;
        }
        return result;
    }

    /**
     * Applies the server's answer to an upsync round. Added entries whose isReadOnly is true get
     * their server id written into _SYNC_ID, matched by client id, in one batch. Added or removed
     * entries where it is false have their event taken out of dirtyEventIds, so sync leaves their
     * DIRTY flag set. If the batch throws, dirtyEventIds is emptied and sync clears no flags.
     */
    @Override
    public void applyChanges(CalendarChanges changes) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        List<CalendarEntry> addedEntries = changes.getAdded();
        for (CalendarEntry entry : addedEntries) {
            // The entry's name carries the client id and its id carries the server sync id.
            String clientId = entry.getName();
            String syncId = entry.getId();

            if (!entry.isReadOnly()) {
                // An unknown client id yields -1, which is never in the list, so the removal then
                // does nothing.
                dirtyEventIds.remove(Long.valueOf(findEventIdByClientId(clientId)));
                continue;
            } else {
                ContentProviderOperation operation = buildUpdateOperation(clientId, syncId);
                // buildUpdateOperation always returns an operation, so every such entry is
                // batched.
                if (null != operation) {
                    opList.add(operation);
                }
            }
        }

        List<CalendarEntry> deletedEntries = changes.getRemoved();
        for (CalendarEntry deletedResult : deletedEntries) {
            String syncId = deletedResult.getId();

            if (!deletedResult.isReadOnly()) {
                dirtyEventIds.remove(Long.valueOf(lookupEventIdBySyncId(syncId)));
            }
        }

        try {
            // The batch is applied even when opList is empty.
            contentResolver.applyBatch(CalendarContract.AUTHORITY, opList);
        } catch (Exception e) {
            dirtyEventIds.clear();
        }
    }

    /**
     * Client ids are stored in SYNC_DATA2.
     */
    private long findEventIdByClientId(String clientId) {
        return queryEventId(Events.SYNC_DATA2 + "=?", clientId);
    }

    private long lookupEventIdBySyncId(String syncId) {
        return queryEventId(Events._SYNC_ID + "= ?", syncId);
    }

    /**
     * Returns the first matching row id from eventsUri, with no calendar filter, or -1 when
     * nothing matches or no cursor comes back. The argument is whatever value the caller's where
     * clause compares.
     */
    private long queryEventId(String whereClause, String clientId) {
        Cursor cursor = contentResolver.query(eventsUri, ID_PROJECTION, whereClause,
            new String[] { clientId }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Builds an update that sets _SYNC_ID on every event whose SYNC_DATA2 equals the client id. It
     * matches by client id because an event created locally has no sync id until the server
     * assigns one.
     */
    private ContentProviderOperation buildUpdateOperation(String clientId, String syncId) {
        ContentProviderOperation.Builder updOp = ContentProviderOperation.newUpdate(eventsUri);
        updOp.withValue(Events._SYNC_ID, syncId)
            .withSelection(Events.SYNC_DATA2 + "=?",
                new String[] {
                    clientId
                });
        return updOp.build();
    }

    /**
     * Inserts an event with its extended properties, attendees, reminder and exceptions
     */
    private void insertEvent(EventDetails event) {
        // The event is bound to the cached calendar before conversion, so the CALENDAR_ID column
        // is always written.
        event.setCalendarId(Long.valueOf(calendarId));

        ContentValues eventAsContentValues = toContentValues(event);
        Uri eventUri = contentResolver.insert(eventsUri, eventAsContentValues);
        // The new row id, read from the returned URI, links every detail row inserted below.
        long id = parseEventId(eventUri);

        List<ExtendedProperty> properties = event.getProperties();
        for (ExtendedProperty property : properties) {
            ContentValues rowValues = new ContentValues();
            rowValues.put(ExtendedProperties.EVENT_ID, Long.valueOf(id));
            rowValues.put(ExtendedProperties.NAME, property.getName());
            rowValues.put(ExtendedProperties.VALUE, property.getValue());
            contentResolver.insert(extendedPropertiesUri, rowValues);
        }

        List<Attendee> attendees = event.getAttendees();
        for (Attendee attendee : attendees) {
            attendee.setAttendeeId(Long.valueOf(id));
            ContentValues attendeeValues = attendeeToValues(attendee);
            contentResolver.insert(attendeesUri, attendeeValues);
        }

        // A value of -1 means no reminder. Any other value becomes the reminder's minutes, with
        // reminder method 4. Example: a value of 15 inserts one reminder row with MINUTES 15.
        if (event.getResponseStatus() != -1) {
            ContentValues rowValues = new ContentValues();
            rowValues.put(Reminders.MINUTES, event.getResponseStatus());
            rowValues.put(Reminders.METHOD, 4);
            rowValues.put(Reminders.EVENT_ID, Long.valueOf(id));
            contentResolver.insert(remindersUri, rowValues);
        }

        List<? extends EventExtension> exceptions = event.getExceptions();
        // Exceptions are inserted as separate event rows; their link to this event comes from
        // fields they carry themselves, such as the original sync id.
        for (EventExtension exception : exceptions) {
            insertException(exception);
        }
    }

    /**
     * Copies each non-null field of the event into the provider column it maps to, leaving null
     * fields out so nothing is written for them. Custom values go to sync columns: saved time zone
     * to SYNC_DATA1, client id to SYNC_DATA2 and sync version to SYNC_DATA4. A null event yields
     * null.
     */
    private ContentValues toContentValues(CalendarEvent event) {
        if (event == null)
            return null;

        ContentValues values = new ContentValues();
        // A set event id is written as _ID, so an insert then asks for that exact row id.
        if (event.getEventId() != null) {
            values.put(Events._ID, event.getEventId());
        }

        if (event.getSyncVersion() != null) {
            values.put(Events.SYNC_DATA4, event.getSyncVersion());
        }

        if (event.getOrganizer() != null) {
            values.put(Events.ORGANIZER, event.getOrganizer());
        }

        if (event.getTitle() != null) {
            values.put(Events.TITLE, event.getTitle());
        }

        if (event.getLocation() != null) {
            values.put(Events.EVENT_LOCATION, event.getLocation());
        }

        if (event.getAccessLevel() != null) {
            values.put(Events.ACCESS_LEVEL, event.getAccessLevel());
        }

        if (event.getAllDay() != null) {
            values.put(Events.ALL_DAY, event.getAllDay());
        }

        if (event.getAvailability() != null) {
            values.put(Events.AVAILABILITY, event.getAvailability());
        }

        if (event.getCalendarId() != null) {
            values.put(Events.CALENDAR_ID, event.getCalendarId());
        }

        if (event.getDeleted() != null) {
            values.put(Events.DELETED, event.getDeleted());
        }

        if (event.getDirty() != null) {
            values.put(Events.DIRTY, event.getDirty());
        }

        if (event.getDescription() != null) {
            values.put(Events.DESCRIPTION, event.getDescription());
        }

        if (event.getDtEnd() != null) {
            values.put(Events.DTEND, event.getDtEnd());
        }

        if (event.getDtStart() != null) {
            values.put(Events.DTSTART, event.getDtStart());
        }

        if (event.getDuration() != null) {
            values.put(Events.DURATION, event.getDuration());
        }

        if (event.getHasAlarm() != null) {
            values.put(Events.HAS_ALARM, event.getHasAlarm());
        }

        if (event.getHasAttendeeData() != null) {
            values.put(Events.HAS_ATTENDEE_DATA, event.getHasAttendeeData());
        }

        if (event.getLastDate() != null) {
            values.put(Events.LAST_DATE, event.getLastDate());
        }

        if (event.getOriginalAllDay() != null) {
            values.put(Events.ORIGINAL_ALL_DAY, event.getOriginalAllDay());
        }

        if (event.getOriginalInstanceTime() != null) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.getOriginalInstanceTime());
        }

        if (event.getOriginalSyncId() != null) {
            values.put(Events.ORIGINAL_SYNC_ID, event.getOriginalSyncId());
        }

        if (event.getRrule() != null) {
            values.put(Events.RRULE, event.getRrule());
        }

        if (event.getSavedTimeZone() != null) {
            values.put(Events.SYNC_DATA1, event.getSavedTimeZone());
        }

        if (event.getSelfAttendeeStatus() != null) {
            values.put(Events.SELF_ATTENDEE_STATUS, event.getSelfAttendeeStatus());
        }

        if (event.getStatus() != null) {
            values.put(Events.STATUS, event.getStatus());
        }

        if (event.getSyncClientId() != null) {
            values.put(Events.SYNC_DATA2, event.getSyncClientId());
        }

        if (event.getSyncId() != null) {
            values.put(Events._SYNC_ID, event.getSyncId());
        }

        if (event.getTimeZone() != null) {
            values.put(Events.EVENT_TIMEZONE, event.getTimeZone());
        }

        return values;
    }

    /**
     * Receive an Events URI and return the Long content id of that event
     *
     * @param uri
     *            a URI representing an existing event
     * @return a long representing the content id of the uri
     */
    private long parseEventId(Uri uri) {
        // ContentUris.parseId reads the number after the last slash; for example, a URI ending in
        // /events/57 gives 57.
        return ContentUris.parseId(uri);
    }

    /**
     * Insert an exception to a recurring event.
     */
    private void insertException(EventExtension exception) {
        // As in insertEvent, the exception is bound to the cached calendar before conversion.
        exception.setCalendarId(Long.valueOf(calendarId));

        ContentValues values = toContentValues(exception);
        Uri eventUri = contentResolver.insert(eventsUri, values);
        long eventId = parseEventId(eventUri);
        List<ExtendedProperty> properties = exception.getProperties();
        for (ExtendedProperty property : properties) {
            ContentValues rowValues = new ContentValues();
            rowValues.put(ExtendedProperties.EVENT_ID, Long.valueOf(eventId));
            rowValues.put(ExtendedProperties.NAME, property.getName());
            rowValues.put(ExtendedProperties.VALUE, property.getValue());
            contentResolver.insert(extendedPropertiesUri, rowValues);
        }

        List<Attendee> attendees = exception.getAttendees();
        for (Attendee attendee : attendees) {
            attendee.setAttendeeId(Long.valueOf(eventId));
            ContentValues attendeeValues = attendeeToValues(attendee);
            contentResolver.insert(attendeesUri, attendeeValues);
        }

        // Same reminder rule as insertEvent: -1 skips the reminder, and any other value becomes
        // its minutes.
        if (exception.getResponseStatus() != -1) {
            ContentValues rowValues = new ContentValues();
            rowValues.put(Reminders.MINUTES, exception.getResponseStatus());
            rowValues.put(Reminders.METHOD, 4);
            rowValues.put(Reminders.EVENT_ID, Long.valueOf(eventId));
            contentResolver.insert(remindersUri, rowValues);
        }
    }

    /**
     * The attendee id field carries the owning event's id, which callers set before this call.
     * Every column is put, even when its value is null.
     */
    private ContentValues attendeeToValues(Attendee attendee) {
        ContentValues attendeeValues = new ContentValues();
        attendeeValues.put(Attendees.EVENT_ID, attendee.getAttendeeId());
        attendeeValues.put(Attendees.ATTENDEE_NAME, attendee.getName());
        attendeeValues.put(Attendees.ATTENDEE_EMAIL, attendee.getEmail());
        attendeeValues.put(Attendees.ATTENDEE_STATUS, attendee.getStatus());
        attendeeValues.put(Attendees.ATTENDEE_TYPE, attendee.getType());
        attendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.getRelationship());
        return attendeeValues;
    }

    /**
     * Returns the id of the first extended property row of the event with the property's name, or
     * -1 if there is none. It queries the plain ExtendedProperties URI.
     */
    private long findExtendedPropertyId(ExtendedProperty property, long eventId) {
        long id = -1;
        String name = property.getName();
        Cursor cursor = contentResolver.query(ExtendedProperties.CONTENT_URI,
            EXTENDED_PROPERTY_PROJECTION, ExtendedProperties.EVENT_ID + "=? AND " +
                ExtendedProperties.NAME + "=?", new String[] {
                Long.toString(eventId), name
            }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Writes STATUS_CANCELED to the provider row of an exception whose deleted flag is 1 and whose
     * status is not already canceled; a null status counts as not canceled. Only the row changes,
     * and the exception object keeps its old status. Example: deleted 1 with STATUS_CONFIRMED
     * triggers the update, while a deleted flag of 0 or null never does.
     */
    private void cancelException(EventExtension exception) {
        boolean delete = false;
        boolean cancelled = false;

        Integer deleted = exception.getDeleted();
        if (deleted != null && deleted == 1) {
            delete = true;
        }

        Integer status = exception.getStatus();
        if (status == null) {
            cancelled = false;
        } else {
            if (status.equals(Events.STATUS_CANCELED)) {
                cancelled = true;
            }
        }

        // A deleted exception that is not cancelled yet gets the cancelled status
        if (delete && !cancelled) {
            // The id is unboxed here; exceptions built by entityToException carry their row's _ID.
            long id = exception.getEventId();
            ContentValues cancelValues = new ContentValues();
            cancelValues.put(Events.STATUS, Events.STATUS_CANCELED);

            contentResolver.update(CalendarUris.asSyncAdapter(ContentUris.withAppendedId(Events.CONTENT_URI, id), accountName), cancelValues,
                null, null);
        }
    }

    /**
     * Convert an Entity to a CalendarEvent subclass
     *
     * @param entity
     * @return a CalendarEvent populated from the data in the entity
     */
    private EventDetails entityToEvent(android.content.Entity entity) {
        EventDetails newEvent = new EventDetails();

        ContentValues entityValues = entity.getEntityValues();
        // Columns absent from the row come back as null and leave the field null. The column
        // mapping mirrors toContentValues, including the three sync columns.
        newEvent.setEventId(entityValues.getAsLong(Events._ID));
        newEvent.setSyncVersion(entityValues.getAsString(Events.SYNC_DATA4));
        newEvent.setOrganizer(entityValues.getAsString(Events.ORGANIZER));
        newEvent.setTitle(entityValues.getAsString(Events.TITLE));
        newEvent.setLocation(entityValues.getAsString(Events.EVENT_LOCATION));
        newEvent.setAccessLevel(entityValues.getAsInteger(Events.ACCESS_LEVEL));
        newEvent.setAllDay(entityValues.getAsInteger(Events.ALL_DAY));
        newEvent.setAvailability(entityValues.getAsInteger(Events.AVAILABILITY));
        newEvent.setCalendarId(entityValues.getAsLong(Events.CALENDAR_ID));
        newEvent.setDeleted(entityValues.getAsInteger(Events.DELETED));
        newEvent.setDirty(entityValues.getAsInteger(Events.DIRTY));
        newEvent.setDescription(entityValues.getAsString(Events.DESCRIPTION));
        newEvent.setDtEnd(entityValues.getAsLong(Events.DTEND));
        newEvent.setDtStart(entityValues.getAsLong(Events.DTSTART));
        newEvent.setDuration(entityValues.getAsString(Events.DURATION));
        newEvent.setHasAlarm(entityValues.getAsInteger(Events.HAS_ALARM));
        newEvent.setHasAttendeeData(entityValues.getAsInteger(Events.HAS_ATTENDEE_DATA));
        newEvent.setLastDate(entityValues.getAsLong(Events.LAST_DATE));
        newEvent.setOriginalAllDay(entityValues.getAsInteger(Events.ORIGINAL_ALL_DAY));
        newEvent.setOriginalInstanceTime(entityValues.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        newEvent.setOriginalSyncId(entityValues.getAsString(Events.ORIGINAL_SYNC_ID));
        newEvent.setRrule(entityValues.getAsString(Events.RRULE));
        newEvent.setSavedTimeZone(entityValues.getAsString(Events.SYNC_DATA1));
        newEvent.setSelfAttendeeStatus(entityValues.getAsInteger(Events.SELF_ATTENDEE_STATUS));
        newEvent.setStatus(entityValues.getAsInteger(Events.STATUS));
        newEvent.setSyncClientId(entityValues.getAsString(Events.SYNC_DATA2));
        newEvent.setSyncId(entityValues.getAsString(Events._SYNC_ID));
        newEvent.setTimeZone(entityValues.getAsString(Events.EVENT_TIMEZONE));

        // Load attendees, extended properties and reminders from the subvalues
        for (NamedContentValues ncv : entity.getSubValues()) {
            // Subvalue URIs are compared with the plain content URIs, and each one fills only its
            // matching part of the event.
            if (ncv.uri.equals(Attendees.CONTENT_URI)) {
                ContentValues subValue = ncv.values;
                Attendee attendee = new Attendee();
                attendee.setEmail(subValue.getAsString(Attendees.ATTENDEE_EMAIL));
                attendee.setRelationship(subValue.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP));
                attendee.setStatus(subValue.getAsInteger(Attendees.ATTENDEE_STATUS));
                attendee.setAttendeeId(subValue.getAsLong(Attendees.EVENT_ID));
                attendee.setName(subValue.getAsString(Attendees.ATTENDEE_NAME));
                attendee.setType(subValue.getAsInteger(Attendees.ATTENDEE_TYPE));
                newEvent.addAttendee(attendee);
            }

            if (ncv.uri.equals(ExtendedProperties.CONTENT_URI)) {
                ContentValues cv = ncv.values;
                String name = cv.getAsString(ExtendedProperties.NAME);
                String value = cv.getAsString(ExtendedProperties.VALUE);
                ExtendedProperty property = new ExtendedProperty(name, value);
                // The property row's _id is kept as its row id, which mergeAttendeeList and
                // mergeUserStatus use to update that same row.
                property.setRowId(cv.getAsLong(Events._ID));
                newEvent.addProperty(property);
            }

            if (ncv.uri.equals(Reminders.CONTENT_URI)) {
                ContentValues cv = ncv.values;
                // Reminder minutes are stored in the response status field; with several
                // reminders, the last one read wins.
                newEvent.setResponseStatus(cv.getAsInteger(Reminders.MINUTES));
            }
        }

        return newEvent;
    }

    /**
     * Reads the same event columns as entityToEvent into an EventExtension, but ignores the
     * subvalues, so exceptions carry no attendees, properties or reminder.
     */
    private EventExtension entityToException(android.content.Entity entity) {
        EventExtension newException = new EventExtension();
        ContentValues entityValues = entity.getEntityValues();

        newException.setEventId(entityValues.getAsLong(Events._ID));
        newException.setSyncVersion(entityValues.getAsString(Events.SYNC_DATA4));
        newException.setOrganizer(entityValues.getAsString(Events.ORGANIZER));
        newException.setTitle(entityValues.getAsString(Events.TITLE));
        newException.setLocation(entityValues.getAsString(Events.EVENT_LOCATION));
        newException.setAccessLevel(entityValues.getAsInteger(Events.ACCESS_LEVEL));
        newException.setAllDay(entityValues.getAsInteger(Events.ALL_DAY));
        newException.setAvailability(entityValues.getAsInteger(Events.AVAILABILITY));
        newException.setCalendarId(entityValues.getAsLong(Events.CALENDAR_ID));
        newException.setDeleted(entityValues.getAsInteger(Events.DELETED));
        newException.setDirty(entityValues.getAsInteger(Events.DIRTY));
        newException.setDescription(entityValues.getAsString(Events.DESCRIPTION));
        newException.setDtEnd(entityValues.getAsLong(Events.DTEND));
        newException.setDtStart(entityValues.getAsLong(Events.DTSTART));
        newException.setDuration(entityValues.getAsString(Events.DURATION));
        newException.setHasAlarm(entityValues.getAsInteger(Events.HAS_ALARM));
        newException.setHasAttendeeData(entityValues.getAsInteger(Events.HAS_ATTENDEE_DATA));
        newException.setLastDate(entityValues.getAsLong(Events.LAST_DATE));
        newException.setOriginalAllDay(entityValues.getAsInteger(Events.ORIGINAL_ALL_DAY));
        newException.setOriginalInstanceTime(entityValues.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        newException.setOriginalSyncId(entityValues.getAsString(Events.ORIGINAL_SYNC_ID));
        newException.setRrule(entityValues.getAsString(Events.RRULE));
        newException.setSavedTimeZone(entityValues.getAsString(Events.SYNC_DATA1));
        newException.setSelfAttendeeStatus(entityValues.getAsInteger(Events.SELF_ATTENDEE_STATUS));
        newException.setStatus(entityValues.getAsInteger(Events.STATUS));
        newException.setSyncClientId(entityValues.getAsString(Events.SYNC_DATA2));
        newException.setSyncId(entityValues.getAsString(Events._SYNC_ID));
        newException.setTimeZone(entityValues.getAsString(Events.EVENT_TIMEZONE));

        return newException;
    }

    /**
     * Adds the event's id to dirtyEventIds when it has an "upsyncProhibited" property with value
     * "1". loadDirtyEvents calls this before its own checks, so the same id can be added again
     * later, and sync then updates that row once per occurrence.
     */
    private void collectUpsyncProhibited(android.content.Entity entity) {
        ContentValues entityValues = entity.getEntityValues();

        for (NamedContentValues ncv : entity.getSubValues()) {
            if (ncv.uri.equals(ExtendedProperties.CONTENT_URI)) {
                ContentValues cv = ncv.values;
                if ("upsyncProhibited".equals(cv.getAsString(ExtendedProperties.NAME))
                    && "1".equals(cv.getAsString(ExtendedProperties.VALUE))) {
                    dirtyEventIds.add(entityValues.getAsLong(Events._ID));
                }
            }
        }
    }

    /**
     * Keeps an existing client id; otherwise a random UUID string becomes the client id.
     */
    private String resolveClientId(EventDetails event) {
        String clientId = event.getSyncClientId();
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
        }
        return clientId;
    }

    private boolean isDirty(CalendarEvent event) {
        return isFlagSet(event.getDirty());
    }

    private boolean isDeleted(CalendarEvent event) {
        return isFlagSet(event.getDeleted());
    }

    /**
     * Null and any value other than 1 both count as unset.
     */
    private boolean isFlagSet(Integer flag) {
        return ((flag != null) && (1 == flag));
    }

    /**
     * Writes the client id to SYNC_DATA2 and resets SYNC_DATA4 to "0" on the provider row. The
     * entity's own values get the client id too, so its copy matches the row.
     */
    private void assignClientId(android.content.Entity entity, long eventId, String clientId) {
        ContentValues values = new ContentValues();
        // sync_data2 holds the clientId
        Logger2.debug("EasCalendarSyncAdapter", "Creating new event with clientId: %s", clientId);
        entity.getEntityValues().put(Events.SYNC_DATA2, clientId);
        values.put(Events.SYNC_DATA2, clientId);

        // New events start with sync version 0
        values.put(Events.SYNC_DATA4, "0");
        Uri newEventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        newEventUri = CalendarUris.asSyncAdapter(newEventUri, accountName);
        contentResolver.update(newEventUri, values, null, null);
    }

    /**
     * Raises the sync version read from the entity values by one and writes it to the provider
     * row, the values map and the event. A missing version becomes "0", as does one that fails to
     * parse. Example: "3" becomes "4", "abc" becomes "0", and "2147483647" wraps to "-2147483648".
     */
    private void incrementSyncVersion(EventDetails event, ContentValues values, long eventId) {
        ContentValues syncVersionValues = new ContentValues();
        String version = values.getAsString(Events.SYNC_DATA4);
        if (version == null) {
            version = "0";
        } else {
            try {
                Integer v = Integer.parseInt(version) + 1;
                version = v.toString();
            } catch (Exception e) {
                version = "0";
            }
        }
        syncVersionValues.put(Events.SYNC_DATA4, version);
        values.put(Events.SYNC_DATA4, version);
        Uri syncVersionUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
        syncVersionUri = CalendarUris.asSyncAdapter(syncVersionUri, accountName);
        contentResolver.update(syncVersionUri, syncVersionValues, null, null);
        event.setSyncVersion(version);
    }

    /**
     * Loads every exception of the event in this calendar, attaches each one to the event, and
     * cancels deleted ones in the provider. Dirty exceptions are also reported under the parent's
     * sync id, and their ids join dirtyEventIds. They then take the parent's sync version, already
     * raised by incrementSyncVersion, and the parent's location when the parent has one.
     */
    private void processExceptions(EventDetails event, String intelliSyncId, EventChanges result) {
        Cursor c = contentResolver.query(eventsUri, null, Events.ORIGINAL_SYNC_ID + "=?" +
            " AND " + Events.CALENDAR_ID + "=?", new String[] { intelliSyncId, calendarIdString }, null);

        EntityIterator ei = EventsEntity.newEntityIterator(c, contentResolver);
        try {
            while (ei.hasNext()) {
                Entity entity = ei.next();
                EventExtension exception = entityToException(entity);
                event.addException(exception);
                cancelException(exception);
                if (isDirty(exception)) {
                    // Report the dirty exception along with its original event
                    long id = exception.getEventId();
                    // The exception object is shared with the result, so the version and location
                    // set below reach the report too.
                    result.getResult(intelliSyncId).addDirtyException(exception);
                    result.getResult(intelliSyncId).setExceptionsDirty(true);

                    dirtyEventIds.add(id);

                    exception.setSyncVersion(event.getSyncVersion());
                    if (null != event.getLocation()) {
                        exception.setLocation(event.getLocation());
                    }
                }
            }
        } finally {
            ei.close();
        }
    }

    /**
     * Reads the base events of this calendar that are dirty or carry the SYNC_DATA8 mark, together
     * with their detail rows, and sorts each one into the result as created, updated or deleted.
     * Events lacking a start, lacking both end and duration, or lacking an organizer are not
     * reported, but they still join dirtyEventIds, so sync clears their flags.
     */
    private void loadDirtyEvents(EventChanges result) throws RemoteException {
        Cursor c = contentResolver.query(eventsUri, null,
            "(" + Events.DIRTY + "=1 OR " + Events.SYNC_DATA8 + "= 1) AND "
                + Events.ORIGINAL_ID + " ISNULL AND " + Events.CALENDAR_ID + "=?", calendarIdArgs,
            null);

        EntityIterator eventIterator = EventsEntity.newEntityIterator(c, contentResolver);

        try {
            while (eventIterator.hasNext()) {
                Entity entity = eventIterator.next();
                this.collectUpsyncProhibited(entity);

                EventDetails event = entityToEvent(entity);
                String organizerEmail = event.getOrganizer();
                // The account name is compared with the organizer email, ignoring case, to decide
                // whether the account owns the event.
                boolean isOrganizer = organizerEmail != null
                    && organizerEmail.equalsIgnoreCase(accountName);

                // Events without a start, without both end and duration, or without an
                // organizer are not upsynced
                if (event.getDtStart() == null
                    || (event.getDuration() == null && event.getDtEnd() == null)
                    || organizerEmail == null) {
                    dirtyEventIds.add(event.getEventId());
                } else {
                    long id = event.getEventId();

                    String clientId = resolveClientId(event);
                    String syncId = event.getSyncId();

                    // Deleted events are reported and queued for removal by sync, and they skip
                    // the dirtyEventIds step.
                    if (isDeleted(event)) {
                        result.addDeletedEvent(event);
                        deletedEventIds.add(id);
                        continue;
                    }

                    // The client id resolved above is stored only here; updated events keep
                    // whatever client id they already have.
                    if (syncId == null) {
                        // Without a sync id the event has never been synced
                        assignClientId(entity, id, clientId);
                        event.setSyncClientId(clientId);
                        result.addCreatedEvent(event);
                    } else {
                        // The version is raised before processExceptions runs, so dirty exceptions
                        // copy the new value.
                        incrementSyncVersion(event, entity.getEntityValues(), id);
                        result.addUpdatedEvent(event);
                        result.getResult(event.getSyncId()).setEventDirty(isDirty(event));

                        processExceptions(event, syncId, result);
                        // Attendee handling runs only for events that already have a sync id.
                        syncAttendeeData(event, id, isOrganizer, result);
                    }
                    // Created and updated events both reach this point, so sync clears their flags
                    // unless applyChanges removes them first.
                    dirtyEventIds.add(Long.valueOf(id));
                }
            }
        } finally {
            eventIterator.close();
        }
    }

    /**
     * Chooses by ownership. For the organizer, attendee lists are compared only when the event is
     * dirty; otherwise the user's own status is checked. An owned event that is not dirty changes
     * nothing.
     */
    private void syncAttendeeData(EventDetails event, long eventId, boolean mainEvent,
        EventChanges result) {
        // Only the "attendees" and "userAttendeeStatus" properties are read; all others are
        // ignored.
        ExtendedFields existingFields = readExtendedFields(event);

        if (mainEvent && isDirty(event)) {
            // The account owner organizes the event; compare the device attendees with the
            // stored attendee list
            mergeAttendeeList(event, existingFields, eventId, result);
        } else if (!mainEvent) {
            // The account owner is an attendee; see if the user's status was changed
            mergeUserStatus(event, existingFields, result);
        }
    }

    /**
     * Works out which attendee emails were dropped since the stored list, saves the current list,
     * and reports the dropped ones. Lists are stored as emails each followed by a backslash, and
     * StringTokenizer skips the empty piece after the last one. Example: stored "a@x\b@x\c@x\"
     * with current attendees a@x and c@x reports [b@x] and stores "a@x\c@x\".
     */
    private void mergeAttendeeList(EventDetails event, ExtendedFields existingFields, long eventId,
        EventChanges result) {
        // First, let's read the old attendees list
        List<String> oldAttendeeList = new LinkedList<String>();
        List<String> changedEmailAddresses = new LinkedList<String>();
        List<String> newAttendeeList = new LinkedList<String>();

        if (existingFields.attendeeList != null) {
            StringTokenizer st = new StringTokenizer(existingFields.attendeeList, "\\");
            while (st.hasMoreTokens()) {
                oldAttendeeList.add(st.nextToken());
            }
        }

        // Then, build a string with all the attendees in our local database
        StringBuilder attendeeList = new StringBuilder();
        for (Attendee attendee : event.getAttendees()) {
            String name = attendee.getEmail();
            // Attendees without an email are left out of both the new list and the stored string.
            if (name != null) {
                newAttendeeList.add(name);
                attendeeList.append(name);
                attendeeList.append("\\");
            }
        }

        // Now, let's see if any of the old attendees have been deleted
        for (String oldAttendee : oldAttendeeList) {
            // The comparison is exact, so an email whose letter case changed counts as removed.
            if (!newAttendeeList.contains(oldAttendee)) {
                changedEmailAddresses.add(oldAttendee);
            }
        }

        ContentValues values = new ContentValues();
        values.put(ExtendedProperties.VALUE, attendeeList.toString());

        // If this user already had an attendees field, update it; otherwise create a new one for
        // this event
        if (existingFields.attendeeList != null) {
            // The row id comes from the property's _id read by entityToEvent.
            Uri existingAttendeesUri = ContentUris.withAppendedId(
                ExtendedProperties.CONTENT_URI, existingFields.attendeeId);
            existingAttendeesUri = CalendarUris.asSyncAdapter(existingAttendeesUri, accountName);
            contentResolver.update(existingAttendeesUri, values, null, null);
        } else {
            values.put(ExtendedProperties.NAME, "attendees");
            values.put(ExtendedProperties.EVENT_ID, Long.valueOf(eventId));
            contentResolver.insert(extendedPropertiesUri, values);
        }
        // The stored list is rewritten every time, and an empty list is reported when nobody was
        // removed.
        result.getResult(event.getSyncId()).setRemovedAttendees(changedEmailAddresses);
    }

    /**
     * Updates the stored "userAttendeeStatus" property when the user's own status differs from it,
     * and flags the response change. The self status is unboxed to int, so it must be set. A
     * stored value that is missing or not a number counts as 0, and a current status of 0 is never
     * reported.
     */
    private void mergeUserStatus(EventDetails event, ExtendedFields existingFields,
        EventChanges result) {
        int responseStatus = event.getSelfAttendeeStatus();
        int oldStatus = 0;
        if (existingFields.statusValue != null) {
            try {
                oldStatus = Integer.parseInt(existingFields.statusValue);
            } catch (NumberFormatException e) {
                // Keep 0 when the stored status is not a number
            }
        }
        if (responseStatus != oldStatus && responseStatus != 0) {
            // The switch only lets accepted, declined and tentative through. The mapped number is
            // not stored; the provider status is. Example: stored "0" with current
            // ATTENDEE_STATUS_TENTATIVE writes the tentative status code and sets responseChanged.
            int internalResponse = 0;
            switch (responseStatus) {
                case Attendees.ATTENDEE_STATUS_ACCEPTED:
                    internalResponse = 128;
                    break;
                case Attendees.ATTENDEE_STATUS_DECLINED:
                    internalResponse = 256;
                    break;
                case Attendees.ATTENDEE_STATUS_TENTATIVE:
                    internalResponse = 512;
                    break;
            }

            if (internalResponse != 0) {
                // Without an existing status row (statusId -1), nothing is written or reported,
                // because this path never inserts one.
                if (existingFields.statusId >= 0) {
                    ContentValues values = new ContentValues();
                    values.put(ExtendedProperties.VALUE,
                        Integer.toString(responseStatus));
                    Uri existingStatusUri = ContentUris.withAppendedId(
                        ExtendedProperties.CONTENT_URI, existingFields.statusId);
                    existingStatusUri = CalendarUris.asSyncAdapter(existingStatusUri, accountName);
                    contentResolver.update(existingStatusUri, values, null, null);
                    result.getResult(event.getSyncId()).setResponseChanged(true);
                }
            }
        }
    }

    /**
     * Scans the event's properties for the two known names and keeps each one's value and row id.
     * With duplicates the last one wins; names not found leave the null and -1 defaults.
     */
    private ExtendedFields readExtendedFields(EventDetails event) {
        ExtendedFields result = new ExtendedFields();
        List<ExtendedProperty> properties = event.getProperties();
        for (ExtendedProperty property : properties) {
            String name = property.getName();
            if (name.equals("attendees")) {
                result.attendeeList = property.getValue();
                result.attendeeId = property.getRowId();
            } else if (name.equals("userAttendeeStatus")) {
                result.statusValue = property.getValue();
                result.statusId = property.getRowId();
            }
        }

        return result;
    }

    /**
     * Returns the id of the base event with this sync id in the current calendar, or -1 when the
     * sync id is null or nothing matches.
     */
    private long readEventIdBySyncId(String syncId) {
        long result = -1;
        Cursor c = querySyncIdCursor(syncId);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null sync id instead of querying, which readEventIdBySyncId treats as no
     * match. Exceptions are excluded by requiring original_sync_id to be null.
     */
    private Cursor querySyncIdCursor(String syncId) {
        return syncId != null
            ? contentResolver.query(eventsUri, ID_PROJECTION,
            Events._SYNC_ID + "=?" + " AND " + Events.ORIGINAL_SYNC_ID + " ISNULL AND " +
                Events.CALENDAR_ID + "=?", new String[]{syncId, calendarIdString}, null)
            : null;
    }

    /**
     * Values read from an event's extended properties by readExtendedFields; a -1 id or a null
     * value means that property was not found.
     */
    private static class ExtendedFields {
        private String attendeeList = null;
        private long attendeeId = -1;
        private String statusValue = null;
        private long statusId = -1;
    }
}
