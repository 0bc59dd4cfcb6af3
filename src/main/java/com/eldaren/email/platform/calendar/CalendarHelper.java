/*
 * Mirrors server calendar data into the Android calendar provider for one account and gathers
 * local edits for upload. The down-sync calls replaceEvent, updateEvent and deleteEvent write
 * events, exceptions, attendees, reminders and extended properties through account-scoped URIs.
 * getLocalChanges scans dirty rows into a CalendarLocalChange and collects event ids in updateIds
 * and deleteIds along the way. applyUpSyncResult prunes or empties updateIds from the server's
 * answers, and finishUpSync then clears the dirty flag on the remaining ids and deletes the queued
 * ones. initCalendar must run first, because it sets the calendar id and the query arguments that
 * many later queries filter on.
 */
package com.eldaren.email.platform.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;

import com.eldaren.email.api.model.calendar.Attendee;
import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.api.model.calendar.CalendarException;
import com.eldaren.email.api.model.calendar.CalendarLocalChange;
import com.eldaren.email.api.model.calendar.Event;
import com.eldaren.email.api.model.calendar.ExtendedProperty;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

public class CalendarHelper implements ICalendarHelper {
   /**
    * Decimal form of calendarId, set by initCalendar and passed as a selection argument wherever
    * events are filtered to this calendar.
    */
   private String calendarIdString;

    /**
     * Local event ids that finishUpSync resets to dirty=0 and sync_data8="0". The list is filled
     * while local changes are collected and pruned by applyUpSyncResult. Ids can repeat, because
     * collectUpsyncProhibited and collectDirtyEvents may both add the same one. Removals pass a
     * Long object, so List.remove(Object) is chosen rather than remove(int index).
     */
    public List<Long> updateIds = new LinkedList();

    /**
     * Local ids of events marked deleted, which finishUpSync removes from the provider.
     */
    public List<Long> deleteIds = new LinkedList();

    private final ContentResolver contentResolver;

    /**
     * One-element argument array holding calendarIdString, reused by queries whose selection has a
     * single calendar_id placeholder.
     */
    private String[] calendarIdArgs;

    /**
     * Events URI built through SyncAdapterUriBuilder with the account email. Most event reads and
     * writes here use it rather than the plain Events.CONTENT_URI.
     */
    public final Uri eventsUri;

    public final Uri remindersUri;

    public final Uri attendeesUri;

    public final Uri extendedPropertiesUri;

    /**
     * Provider row id of this account's calendar; it stays 0 until initCalendar assigns it.
     */
    private long calendarId;

    /**
     * Account email, also compared case-insensitively with an event's organizer to decide whether
     * the user organized that event.
     */
    private String accountName;

    public static final String[] idProjection = { "_id" };

    /**
     * Column order matters: deleteStaleEvents reads original_id at index 0 and _id at index 1.
     */
    public static final String[] originalIdProjection = {"original_id", "_id"};

    public static final String[] propertyIdProjection = { "_id" };

    /**
     * Builds the four account-scoped URIs once, so every later call reuses them; the resolver
     * comes from the context that UIEnvironmentUtils exposes.
     */
    public CalendarHelper(String accountEmail) {
        attendeesUri = SyncAdapterUriBuilder.build(Attendees.CONTENT_URI, accountEmail);
        eventsUri = SyncAdapterUriBuilder.build(Events.CONTENT_URI, accountEmail);
        remindersUri = SyncAdapterUriBuilder.build(Reminders.CONTENT_URI, accountEmail);
        extendedPropertiesUri = SyncAdapterUriBuilder.build(CalendarContract.ExtendedProperties.CONTENT_URI, accountEmail);
        contentResolver = UIEnvironmentUtils.getContext().getContentResolver();
        accountName = accountEmail;
    }

    /**
     * Deletes and then re-inserts. An existing event found by sync id is removed, together with
     * every row whose original_sync_id equals that sync id, and the calendar is then inserted
     * fresh. When no row matches, the lookup yields -1 and only the insert runs. The lookup is not
     * limited to this calendar.
     */
    @Override
    public void replaceEvent(Calendar cal) {
        String syncId = cal.getSyncId();
        long localId = findIdBySyncId(syncId);
        if (localId != -1L) {
            contentResolver.delete(ContentUris.withAppendedId(eventsUri, localId), null,
                    null);
            contentResolver.delete(eventsUri, "original_sync_id=?", new String[] { syncId });
        }
        insertEvent(cal);
    }

    @Override
    public void updateEvent(Calendar cal) {
        // The parent row is found by the calendar's original sync id, restricted to non-exception
        // rows in this calendar. With no match, the method writes nothing.
        long localId = findEventId(cal.getOriginalSyncId());
        if (localId != -1L) {
            // Attendee rows whose relationship is 2 are kept; all others are dropped before the
            // incoming attendees are inserted.
            contentResolver.delete(attendeesUri, "event_id=? AND attendeeRelationship!=2",
                    new String[] { Long.toString(localId) });
            for (ExtendedProperty extendedProperty : cal.getExtendedProperties()) {
                ContentValues values = new ContentValues();
                values.put("event_id", localId);
                values.put("name", extendedProperty.getName());
                values.put("value", extendedProperty.getValue());
                // Upsert by name: a property with the same event id and name is updated in place,
                // otherwise a new row is inserted.
                long id = findExtendedPropertyId(extendedProperty, localId);
                if (id >= 0L) {
                    Uri extendedPropertyUri = ContentUris.withAppendedId(extendedPropertiesUri, id);
                    Uri uri = SyncAdapterUriBuilder.build(extendedPropertyUri, accountName);
                    contentResolver.update(uri, values, null, null);
                } else {
                    contentResolver.insert(extendedPropertiesUri, values);
                }
            }
            for (Attendee a : cal.getAttendees()) {
                // The attendee id is overwritten with the event's local id, because
                // buildAttendeeValues writes that field as event_id.
                a.setId(localId);
                contentResolver.insert(attendeesUri, buildAttendeeValues(a));
            }
        }
    }

    /**
     * Removes the event and its exception rows by sync id. A missing event gives -1, and nothing
     * is deleted.
     */
    @Override
    public void deleteEvent(String syncId) {
        long localId = findIdBySyncId(syncId);
        if (localId >= 0L) {
            contentResolver.delete(ContentUris.withAppendedId(eventsUri, localId), null, null);
            contentResolver.delete(eventsUri, "original_sync_id=?", new String[] { syncId });
        }
    }

    @Override
    public void deleteCalendar(String syncId) {
        // The id is looked up among event rows by sync id, and only positive ids are passed on.
        long calId = findIdBySyncId(syncId);
        if (calId > 0L) {
            CalendarUtils.deleteEvent(contentResolver, accountName, calId);
        }
    }

    @Override
    public void finishUpSync() {
        // Each queued id is written back with dirty=0 and sync_data8="0". The row then drops out
        // of the next collectDirtyEvents scan unless it is edited again.
        if (!updateIds.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("dirty", Integer.valueOf(0));
            values.put("sync_data8", "0");
            for (Iterator<Long> idIterator = updateIds.iterator(); idIterator.hasNext();) {
                long updateId = ((Long) idIterator.next()).longValue();
                contentResolver.update(SyncAdapterUriBuilder.build(
                        ContentUris.withAppendedId(Events.CONTENT_URI, updateId), accountName),
                        values, null, null);
            }
        }
        // Each queued deleted event is removed through an account-scoped URI built for its id.
        if (!deleteIds.isEmpty()) {
            for (Iterator idIterator = deleteIds.iterator(); idIterator.hasNext();) {
                long deleteId = ((Long) idIterator.next()).longValue();
                contentResolver.delete(SyncAdapterUriBuilder.build(
                        ContentUris.withAppendedId(Events.CONTENT_URI, deleteId), accountName),
                        null, null);
            }
        }
    }

    @Override
    public boolean initCalendar(String calendarName, String syncData) {
        // Finds the calendar by account name and display name, and the first matching row wins.
        // When the cursor is null or empty, a new calendar is created instead.
        Cursor c = contentResolver.query(Calendars.CONTENT_URI, new String[] { "_id" },
                "account_name=? AND calendar_displayName=?", new String[] { accountName,
                        calendarName }, null);
        try {
            if ((c == null) || (!c.moveToFirst())) {
                calendarId = CalendarUtils.createCalendar(UIEnvironmentUtils.getContext(),
                        accountName, calendarName);
            } else {
                calendarId = c.getLong(0);
            }
            // These cached string forms feed the calendar_id placeholders in later queries, so
            // this must run before getLocalChanges, updateEvent or clearEvents.
            calendarIdString = Long.toString(calendarId);
            calendarIdArgs = new String[] { calendarIdString };
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The sync data string is stored, as bytes in the platform default charset, in a new
        // sync-state row for the account.
        ContentValues values = new ContentValues();
        values.put("data", syncData.getBytes());
        Uri stateUri = SyncAdapterUriBuilder.build(CalendarContract.SyncState.CONTENT_URI,
                accountName);
        contentResolver.insert(stateUri, values);
        // A found or created calendar with a positive id counts as success.
        return calendarId > 0L;
    }

    @Override
    public void clearEvents() {
        // Uses the calendarId set by initCalendar; before that call it is 0.
        CalendarUtils.clearCalendarEvents(contentResolver, accountName, calendarId);
    }

    /**
     * Handles dirty exception rows, that is, rows with an original_id. For each one it marks the
     * parent with sync_data8="1"; the parent is the row whose _id equals original_id, is not
     * itself an exception and is in this calendar. That flag pulls the parent into
     * collectDirtyEvents even when the parent is not dirty. When no parent row matches, the update
     * count is 0 and the exception's own id is queued for deletion. Example: exception 42 with
     * original_id 7, where row 7 no longer exists, gets deleted.
     */
    private void deleteStaleEvents() {
        LinkedList<Long> staleEvents = new LinkedList();
        Cursor cursor = contentResolver.query(Events.CONTENT_URI, originalIdProjection,
                "dirty=1 AND original_id NOTNULL AND calendar_id=?", calendarIdArgs, null);
        if (cursor != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("sync_data8", "1");
                while (cursor.moveToNext()) {
                    long originalId = cursor.getLong(0);
                    int updated = contentResolver
                            .update(eventsUri, values,
                                    "_id=? AND original_sync_id ISNULL AND calendar_id=?",
                                    new String[]{Long.toString(originalId), calendarIdString});
                    if (updated == 0) {
                        staleEvents.add(cursor.getLong(1));
                    }
                }
            } finally {
                cursor.close();
            }
            // Queued exceptions are deleted only after the query cursor has been fully read and
            // closed.
            for (Iterator idIterator = staleEvents.iterator(); idIterator.hasNext();) {
                long eventId = ((Long) idIterator.next()).longValue();
                contentResolver.delete(SyncAdapterUriBuilder.build(
                        ContentUris.withAppendedId(Events.CONTENT_URI, eventId), accountName),
                        null, null);
            }
            staleEvents.clear();
        }
    }

    @Override
    public boolean isCalendarPresent() {
        // Delegates to CalendarUtils with the cached calendarId.
        return CalendarUtils.isCalendarWritable(contentResolver, accountName, calendarId);
    }

    @Override
    public CalendarLocalChange getLocalChanges() {
        // Stale exceptions are cleaned up and their parents flagged first, so the dirty scan that
        // follows sees those parents. A RemoteException returns null instead of a change set, so
        // callers must handle null.
        CalendarLocalChange changes = new CalendarLocalChange();
        try {
            // Never taken; lets the RemoteException handler compile.
            if (false) {
                throw (RemoteException) null;
            }
            deleteStaleEvents();
            collectDirtyEvents(changes);
        } catch (RemoteException e) {
            LogUtils.e("EasCalendarSyncAdapter", "Could not read dirty events.");
            changes = null;
        }
        return changes;
    }

    @Override
    public void applyUpSyncResult(ICalendarHelper$CalendarUpSyncResult result) {
        // Successful updates are gathered into one batch. Each operation sets _sync_id on the row
        // whose sync_data2 holds the client id. A failed update removes that row's id from
        // updateIds, so finishUpSync leaves the row dirty and the next scan picks it up again.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (ICalendarHelper$SyncResult resp : result.getUpdateResults()) {
            String clientId = resp.getClientId();
            String sId = resp.getSyncId();
            if (resp.isSuccess()) {
                ContentProviderOperation operation = buildUpdateOperation(clientId, sId);
                if (operation != null) {
                    ops.add(operation);
                }
            } else {
                updateIds.remove(Long.valueOf(findIdByClientId(clientId)));
            }
        }
        // For delete results only failures act: the id found by sync id is taken out of updateIds.
        // An unknown sync id gives -1, which removes nothing.
        for (Iterator resultIterator = result.getDeleteResults().iterator(); resultIterator.hasNext();) {
            ICalendarHelper$SyncResult resp = (ICalendarHelper$SyncResult) resultIterator.next();
            String syncId = resp.getSyncId();
            if (!resp.isSuccess()) {
                updateIds.remove(Long.valueOf(findIdBySyncId(syncId)));
            }
        }
        // If the batch throws, updateIds is emptied. finishUpSync then clears no dirty flags, and
        // all local edits stay pending.
        try {
            contentResolver.applyBatch("com.android.calendar", ops);
        } catch (Exception e) {
            updateIds.clear();
        }
    }

    private long findIdByClientId(String clientId) {
        return queryEventId("sync_data2=?", clientId);
    }

    private long findIdBySyncId(String syncId) {
        return queryEventId("_sync_id= ?", syncId);
    }

    /**
     * Returns the _id of the first row matching the single-argument selection, or -1 when the
     * cursor is null or empty.
     */
    private long queryEventId(String selection, String selectionArg) {
        long localId = -1L;
        Cursor c = contentResolver.query(eventsUri, idProjection, selection,
                new String[] { selectionArg }, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    localId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return localId;
    }

    /**
     * Builds an update keyed on sync_data2 that stores the server sync id; it applies to every row
     * carrying that client id.
     */
    private ContentProviderOperation buildUpdateOperation(String clientId, String syncId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(eventsUri);
        builder.withValue("_sync_id", syncId).withSelection("sync_data2=?",
                new String[] { clientId });
        return builder.build();
    }

    /**
     * The calendar id is stamped first, so the row lands in this calendar. The new row's id,
     * parsed from the returned URI, becomes event_id for extended properties, attendees and the
     * reminder. Exceptions are inserted last as separate event rows.
     */
    private void insertEvent(Calendar cal) {
        cal.setCalendarId(Long.valueOf(calendarId));
        Uri eventUri = contentResolver.insert(eventsUri, buildEventValues(cal));
        long localId = getIdFromUri(eventUri);

        for (ExtendedProperty extendedProperty : cal.getExtendedProperties()) {
            ContentValues values = new ContentValues();
            values.put("event_id", localId);
            values.put("name", extendedProperty.getName());
            values.put("value", extendedProperty.getValue());
            contentResolver.insert(extendedPropertiesUri, values);
        }

        for (Attendee a : cal.getAttendees()) {
            a.setId(localId);
            contentResolver.insert(attendeesUri, buildAttendeeValues(a));
        }
        // An eventType of -1 means no reminder. Any other value is written as the reminder's
        // minutes with method 4; for example, 15 gives a reminder row with minutes 15.
        if (cal.getEventType() != -1) {
            ContentValues reminder = new ContentValues();
            reminder.put("minutes", Integer.valueOf(cal.getEventType()));
            reminder.put("method", Integer.valueOf(4));
            reminder.put("event_id", localId);
            contentResolver.insert(remindersUri, reminder);
        }

        for (CalendarException ex : cal.getExceptions()) {
            insertException(ex);
        }
    }

    /**
     * Only non-null fields are copied, so unset columns keep whatever the provider assigns, and a
     * null event returns null. The sync version goes to sync_data4, the saved time zone to
     * sync_data1 and the client id to sync_data2, the same columns entityToCalendar reads back.
     */
    private ContentValues buildEventValues(Event event) {
        ContentValues values = null;
        if (event != null) {
            values = new ContentValues();
            if (event.getId() != null)
                values.put("_id", event.getId());
            if (event.getSyncVersion() != null) {
                values.put("sync_data4", event.getSyncVersion());
            }
            if (event.getOrganizer() != null) {
                values.put("organizer", event.getOrganizer());
            }
            if (event.getTitle() != null) {
                values.put("title", event.getTitle());
            }
            if (event.getLocation() != null) {
                values.put("eventLocation", event.getLocation());
            }
            if (event.getAccessLevel() != null) {
                values.put("accessLevel", event.getAccessLevel());
            }
            if (event.getAllDay() != null) {
                values.put("allDay", event.getAllDay());
            }
            if (event.getAvailability() != null) {
                values.put("availability", event.getAvailability());
            }
            if (event.getCalendarId() != null) {
                values.put("calendar_id", event.getCalendarId());
            }
            if (event.getDeleted() != null) {
                values.put("deleted", event.getDeleted());
            }
            if (event.getDirty() != null) {
                values.put("dirty", event.getDirty());
            }
            if (event.getDescription() != null) {
                values.put("description", event.getDescription());
            }
            if (event.getDtEnd() != null) {
                values.put("dtend", event.getDtEnd());
            }
            if (event.getDtStart() != null) {
                values.put("dtstart", event.getDtStart());
            }
            if (event.getDuration() != null) {
                values.put("duration", event.getDuration());
            }
            if (event.getHasAlarm() != null) {
                values.put("hasAlarm", event.getHasAlarm());
            }
            if (event.getHasAttendeeData() != null) {
                values.put("hasAttendeeData", event.getHasAttendeeData());
            }
            if (event.getLastDate() != null) {
                values.put("lastDate", event.getLastDate());
            }
            if (event.getOriginalAllDay() != null) {
                values.put("originalAllDay", event.getOriginalAllDay());
            }
            if (event.getOriginalInstanceTime() != null) {
                values.put("originalInstanceTime", event.getOriginalInstanceTime());
            }
            if (event.getOriginalSyncId() != null) {
                values.put("original_sync_id", event.getOriginalSyncId());
            }
            if (event.getRrule() != null) {
                values.put("rrule", event.getRrule());
            }
            if (event.getSavedTimeZone() != null) {
                values.put("sync_data1", event.getSavedTimeZone());
            }
            if (event.getSelfAttendeeStatus() != null) {
                values.put("selfAttendeeStatus", event.getSelfAttendeeStatus());
            }
            if (event.getStatus() != null) {
                values.put("eventStatus", event.getStatus());
            }
            if (event.getSyncClientId() != null) {
                values.put("sync_data2", event.getSyncClientId());
            }
            if (event.getSyncId() != null) {
                values.put("_sync_id", event.getSyncId());
            }
            if (event.getTimeZone() != null) {
                values.put("eventTimezone", event.getTimeZone());
            }
        }
        return values;
    }

    /**
     * ContentUris.parseId reads the trailing numeric path segment; for example, .../events/57
     * gives 57.
     */
    private long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /**
     * Works like insertEvent but writes no extended properties. The exception is stored as its own
     * event row in this calendar, with its attendees and an optional reminder.
     */
    private void insertException(CalendarException ex) {
        ex.setCalendarId(Long.valueOf(this.calendarId));
        Uri eventUri = contentResolver.insert(eventsUri, buildEventValues(ex));
        long exceptionId = getIdFromUri(eventUri);
        for (Attendee a : ex.getAttendees()) {
            a.setId(exceptionId);
            contentResolver.insert(attendeesUri, buildAttendeeValues(a));
        }
        if (ex.getEventType() != -1) {
            ContentValues reminder = new ContentValues();
            reminder.put("minutes", Integer.valueOf(ex.getEventType()));
            reminder.put("method", Integer.valueOf(4));
            reminder.put("event_id", exceptionId);
            contentResolver.insert(remindersUri, reminder);
        }
    }

    /**
     * event_id comes from the attendee's id field, which callers set to the owning event's local
     * id beforehand.
     */
    private ContentValues buildAttendeeValues(Attendee a) {
        ContentValues values = new ContentValues();
        values.put("event_id", a.getId());
        values.put("attendeeName", a.getName());
        values.put("attendeeEmail", a.getEmail());
        values.put("attendeeStatus", a.getStatus());
        values.put("attendeeType", a.getType());
        values.put("attendeeRelationship", a.getRelationship());
        return values;
    }

    /**
     * Returns the first matching id, or -1. A null sync id yields a null cursor and therefore -1.
     */
    private long findEventId(String syncId) {
        Cursor c = querySyncIdCursor(syncId);
        long localId = -1L;
        try {
            if ((c != null) && (c.moveToFirst())) {
                localId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return localId;
    }

    /**
     * Matches only non-exception rows (original_sync_id null) in this calendar. When syncId is
     * null it returns null without querying.
     */
    private Cursor querySyncIdCursor(String syncId) {
        Cursor c = null;
        if (syncId != null) {
            c = contentResolver.query(eventsUri, idProjection,
                    "_sync_id=? AND original_sync_id ISNULL AND calendar_id=?", new String[] {
                            syncId, calendarIdString }, null);
        }
        return c;
    }

    /**
     * Looks up by event id and name on the plain ExtendedProperties URI. The first match wins;
     * otherwise it returns -1.
     */
    private long findExtendedPropertyId(ExtendedProperty ep, long eventId) {
        String name = ep.getName();

        Cursor c = contentResolver.query(ExtendedProperties.CONTENT_URI, propertyIdProjection,
                "event_id=? AND name=?",
                new String[] { Long.toString(eventId), name }, null);
        long id = -1L;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }

    /**
     * Scans non-exception rows in this calendar that are dirty or flagged through sync_data8 by
     * deleteStaleEvents. Rows missing dtstart, missing both duration and dtend, or lacking an
     * organizer are only queued in updateIds, so their dirty flag is cleared without upload.
     * Deleted rows go to the deleted set and to deleteIds. Rows without a sync id get a client id
     * and are added. Rows with one get a bumped version plus their exceptions and attendee
     * changes. Every remaining row that is not deleted is queued in updateIds.
     */
    private void collectDirtyEvents(CalendarLocalChange changes) {
        Cursor cEvents = contentResolver.query(eventsUri, null,
                "(dirty=1 OR sync_data8= 1) AND original_id ISNULL AND calendar_id=?",
                calendarIdArgs, null);

        EntityIterator iterator = CalendarContract.EventsEntity.newEntityIterator(cEvents,
                contentResolver);

        try {
            while (iterator.hasNext()) {
                Entity entity = (Entity) iterator.next();

                collectUpsyncProhibited(entity);

                Calendar cal = entityToCalendar(entity);
                String organizer = cal.getOrganizer();
                boolean didOrganize = (organizer != null)
                        && (organizer.equalsIgnoreCase(accountName));
                if ((cal.getDtStart() == null)
                        || ((cal.getDuration() == null) && (cal.getDtEnd() == null))
                        || (organizer == null)) {
                    updateIds.add(cal.getId());
                } else {
                    long eventId = cal.getId();
                    String clientId = getClientId(cal);
                    String syncId = cal.getSyncId();

                    if (isDeleted(cal)) {
                        changes.addDeletedCalendar(cal);

                        deleteIds.add(Long.valueOf(eventId));
                    } else {
                        // markClientId runs before the add so the client id is stored on the row,
                        // where applyUpSyncResult matches the server reply by sync_data2.
                        if (syncId == null) {
                            markClientId(entity, eventId, clientId);
                            cal.setSyncClientId(clientId);

                            changes.addAddedCalendar(cal);
                        } else {
                            // The version bump happens before collectExceptions, which copies the
                            // calendar's new sync version onto dirty exceptions.
                            incrementSyncVersion(cal, entity.getEntityValues(), eventId);

                            changes.addUpdatedCalendar(cal);

                            collectExceptions(cal, syncId, changes);

                            collectAttendeeChanges(cal, eventId, didOrganize, changes);
                        }

                        updateIds.add(Long.valueOf(eventId));
                    }
                }
            }
        } finally {
            iterator.close();
        }
    }

    /**
     * Any extended property named upsyncProhibited with value "1" adds the event id to updateIds.
     * Processing of the event continues afterwards in collectDirtyEvents.
     */
    private void collectUpsyncProhibited(Entity entity) {
        ContentValues eventValues = entity.getEntityValues();

        ArrayList<Entity.NamedContentValues> subValues = entity.getSubValues();

        for (Entity.NamedContentValues nv : subValues)
            if (nv.uri.equals(ExtendedProperties.CONTENT_URI)) {
                ContentValues values = nv.values;
                String propName = values.getAsString("name");
                String propValue = values.getAsString("value");

                if (("upsyncProhibited".equals(propName)) && ("1".equals(propValue)))
                    updateIds.add(eventValues.getAsLong("_id"));
            }
    }

    /**
     * Reuses an existing client id, so repeated scans keep the same one; otherwise it returns a
     * random UUID string.
     */
    private String getClientId(Calendar cal) {
        String clientId = cal.getSyncClientId();
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
        }
        return clientId;
    }

    private boolean isDirty(Event evt) {
        return isTrue(evt.getDirty());
    }

    private boolean isDeleted(Event evt) {
        return isTrue(evt.getDeleted());
    }

    /**
     * Only exactly 1 counts as true; null or any other value is false.
     */
    private boolean isTrue(Integer b) {
        return (b != null) && (1 == b.intValue());
    }

    /**
     * The client id is written both into the in-memory entity values and to the provider row, and
     * sync_data4 is reset to "0" there.
     */
    private void markClientId(Entity entity, long eventId, String clientId) {
        ContentValues cpv = new ContentValues();
        LogUtils.info("EasCalendarSyncAdapter", "Creating new event with clientId: %s", new Object[] {
                clientId });

        entity.getEntityValues().put("sync_data2", clientId);
        cpv.put("sync_data2", clientId);
        cpv.put("sync_data4", "0");
        contentResolver.update(
                SyncAdapterUriBuilder.build(
                        ContentUris.withAppendedId(Events.CONTENT_URI, eventId), accountName), cpv,
                null, null);
    }

    /**
     * Computes the next version: null gives "0", "3" gives "4", and unparsable text gives "0".
     * Integer.MAX_VALUE wraps to "-2147483648". The value is written to the row, the entity values
     * and the calendar object, so all three agree.
     */
    private void incrementSyncVersion(Calendar cal, ContentValues cv, long eventId) {
        ContentValues cpv = new ContentValues();
        String syncVersion = cv.getAsString("sync_data4");
        if (syncVersion == null) {
            syncVersion = "0";
        } else {
            try {
                int version = Integer.parseInt(syncVersion);
                syncVersion = Integer.toString(version + 1);
            } catch (Exception e) {
                syncVersion = "0";
            }
        }
        cpv.put("sync_data4", syncVersion);

        cv.put("sync_data4", syncVersion);

        contentResolver.update(
                SyncAdapterUriBuilder.build(
                        ContentUris.withAppendedId(Events.CONTENT_URI, eventId), accountName), cpv,
                null, null);
        cal.setSyncVersion(syncVersion);
    }

    /**
     * Each exception row under the parent's sync id in this calendar is attached to cal and passed
     * to cancelException. Dirty ones also join the diff for that sync id and are queued in
     * updateIds. They take the parent's sync version and, when the parent has a location, that
     * location too.
     */
    private void collectExceptions(Calendar cal, String syncId, CalendarLocalChange changes) {
        EntityIterator entityIterator = CalendarContract.EventsEntity.newEntityIterator(
                contentResolver.query(eventsUri, null, "original_sync_id=? AND calendar_id=?",
                        new String[] { syncId, calendarIdString }, null),
                contentResolver);
        try {
            while (entityIterator.hasNext()) {
                Entity exceptionEntity = (Entity) entityIterator.next();
                CalendarException ex = entityToException(exceptionEntity);
                cal.addException(ex);

                cancelException(ex);
                if (isDirty(ex)) {
                    long exceptionId = ex.getId();

                    changes.getDiff(syncId).addException(ex);

                    updateIds.add(Long.valueOf(exceptionId));

                    ex.setSyncVersion(cal.getSyncVersion());
                    if (cal.getLocation() != null)
                        ex.setLocation(cal.getLocation());
                }
            }
        } finally {
            entityIterator.close();
        }
    }

    // A deleted exception that is not yet cancelled gets its status set to cancelled.
    private void cancelException(CalendarException ex) {
        Integer deleted = ex.getDeleted();
        boolean isDeleted = (deleted != null) && (1 == deleted.intValue());

        Integer eventStatus = ex.getStatus();
        boolean isCanceled = (eventStatus != null) && (eventStatus.equals(Integer.valueOf(2)));
        // Together these three checks leave one path to the update: deleted is 1 and status is not
        // 2. For example, deleted=1 with status null reaches the update, while deleted=0 returns
        // here.
        if ((!isDeleted) && (!isCanceled))
            return;
        if ((isDeleted) && (isCanceled))
            return;
        if (!isDeleted) {
            return;
        }
        long exceptionId = ex.getId();

        // Only the provider row changes; the status on ex in memory stays as it was.
        ContentValues values = new ContentValues();
        values.put("eventStatus", Integer.valueOf(2));
        contentResolver.update(SyncAdapterUriBuilder.build(
                ContentUris.withAppendedId(Events.CONTENT_URI, exceptionId), accountName), values,
                null, null);
    }

    /**
     * An organizer with a dirty row rewrites the attendee list, and a non-organizer checks their
     * own response. An organizer whose row is clean, picked up only through sync_data8, does
     * nothing.
     */
    private void collectAttendeeChanges(Calendar cal, long eventId, boolean didOrganize,
            CalendarLocalChange changes) {
        CalendarHelper$AttendeeInfo info = readAttendeeInfo(cal);
        if ((didOrganize) && (isDirty(cal))) {
            updateAttendeeList(cal, info, eventId, changes);
        } else if (!didOrganize) {
            updateAttendeeStatus(cal, info, changes);
        }
    }

    /**
     * The old list is the stored attendees value split on backslash. StringTokenizer drops empty
     * tokens, so the trailing separator adds nothing. The new value is each attendee email
     * followed by a backslash, so two attendees a and b give "a\b\". The property is updated in
     * place when it exists, otherwise inserted under the name "attendees", and the diff receives
     * the old list.
     */
    private void updateAttendeeList(Calendar cal, CalendarHelper$AttendeeInfo info, long eventId,
            CalendarLocalChange changes) {
        LinkedList oldList = new LinkedList();
        if (info.attendeeList != null) {
            StringTokenizer tokenizer = new StringTokenizer(info.attendeeList, "\\");
            while (tokenizer.hasMoreTokens()) {
                oldList.add(tokenizer.nextToken());
            }
        }
        StringBuilder buf = new StringBuilder();
        for (Attendee a : cal.getAttendees()) {
            buf.append(a.getEmail());
            buf.append("\\");
        }
        ContentValues cpv = new ContentValues();
        cpv.put("value", buf.toString());

        if (info.attendeeList != null) {
            Uri updateUri = ContentUris.withAppendedId(
                    ExtendedProperties.CONTENT_URI, info.attendeeListId);

            updateUri = SyncAdapterUriBuilder.build(updateUri, accountName);
            contentResolver.update(updateUri, cpv, null, null);
        } else {
            cpv.put("name", "attendees");
            cpv.put("event_id", Long.valueOf(eventId));
            contentResolver.insert(extendedPropertiesUri, cpv);
        }

        changes.getDiff(cal.getSyncId()).setAttendees(oldList);
    }

    /**
     * The previous status comes from the userAttendeeStatus property and defaults to 0 when that
     * is missing or not a number. Only a nonzero change is acted on, and only statuses 2, 1 and 4
     * map to a nonzero code (256, 128, 512). Example: stored "1" with new status 2 maps to 256, so
     * the property becomes "2" and the diff is flagged. Nothing is written when the property row
     * is absent, since its id is then -1.
     */
    private void updateAttendeeStatus(Calendar cal, CalendarHelper$AttendeeInfo info,
            CalendarLocalChange changes) {
        int newAttendeeStatus = cal.getSelfAttendeeStatus();
        int oldAttendeeStatus = 0;
        if (info.userAttendeeStatus != null) {
            try {
                oldAttendeeStatus = Integer.parseInt(info.userAttendeeStatus);
            } catch (NumberFormatException e) {
            }
        }
        if ((newAttendeeStatus != oldAttendeeStatus) && (newAttendeeStatus != 0)) {
            int newEasResponse = 0;
            switch (newAttendeeStatus) {
                case 2:
                    newEasResponse = 256;
                    break;
                case 1:
                    newEasResponse = 128;
                    break;
                case 4:
                    newEasResponse = 512;
                    break;
            }

            if ((newEasResponse != 0) && (info.userAttendeeStatusId >= 0L)) {
                ContentValues values = new ContentValues();
                // The stored value is the new status number itself, not the mapped code.
                values.put("value", Integer.toString(newAttendeeStatus));

                Uri updateUri = ContentUris
                        .withAppendedId(ExtendedProperties.CONTENT_URI,
                                info.userAttendeeStatusId);
                contentResolver.update(
                        SyncAdapterUriBuilder.build(updateUri, accountName), values,
                        null, null);

                changes.getDiff(cal.getSyncId()).setStatusChanged(true);
            }
        }
    }

    /**
     * Scans the calendar's extended properties. A later property with the same name overwrites an
     * earlier one, and fields stay null and -1 when a name is absent.
     */
    private CalendarHelper$AttendeeInfo readAttendeeInfo(Calendar cal) {
        CalendarHelper$AttendeeInfo info = new CalendarHelper$AttendeeInfo();
        for (ExtendedProperty ep : cal.getExtendedProperties()) {
            String name = ep.getName();
            if (name.equals("attendees")) {
                info.attendeeList = ep.getValue();
                info.attendeeListId = ep.getId();
            } else if (name.equals("userAttendeeStatus")) {
                info.userAttendeeStatus = ep.getValue();
                info.userAttendeeStatusId = ep.getId();
            }
        }
        return info;
    }

    /**
     * Reads the event columns back from the same columns buildEventValues writes, then walks the
     * sub-values to add attendees, extended properties with their row ids, and reminder data.
     */
    private Calendar entityToCalendar(Entity entity) {
        Calendar cal = new Calendar();
        ContentValues values = entity.getEntityValues();
        cal.setId(values.getAsLong("_id"));
        cal.setSyncVersion(values.getAsString("sync_data4"));
        cal.setOrganizer(values.getAsString("organizer"));
        cal.setTitle(values.getAsString("title"));
        cal.setLocation(values.getAsString("eventLocation"));
        cal.setAccessLevel(values.getAsInteger("accessLevel"));
        cal.setAllDay(values.getAsInteger("allDay"));
        cal.setAvailability(values.getAsInteger("availability"));
        cal.setCalendarId(values.getAsLong("calendar_id"));
        cal.setDeleted(values.getAsInteger("deleted"));
        cal.setDirty(values.getAsInteger("dirty"));
        cal.setDescription(values.getAsString("description"));
        cal.setDtEnd(values.getAsLong("dtend"));
        cal.setDtStart(values.getAsLong("dtstart"));
        cal.setDuration(values.getAsString("duration"));
        cal.setHasAlarm(values.getAsInteger("hasAlarm"));
        cal.setHasAttendeeData(values.getAsInteger("hasAttendeeData"));
        cal.setLastDate(values.getAsLong("lastDate"));
        cal.setOriginalAllDay(values.getAsInteger("originalAllDay"));
        cal.setOriginalInstanceTime(values.getAsLong("originalInstanceTime"));
        cal.setOriginalSyncId(values.getAsString("original_sync_id"));
        cal.setRrule(values.getAsString("rrule"));
        cal.setSavedTimeZone(values.getAsString("sync_data1"));
        cal.setSelfAttendeeStatus(values.getAsInteger("selfAttendeeStatus"));
        cal.setStatus(values.getAsInteger("eventStatus"));
        cal.setSyncClientId(values.getAsString("sync_data2"));
        cal.setSyncId(values.getAsString("_sync_id"));
        cal.setTimeZone(values.getAsString("eventTimezone"));

        ArrayList<Entity.NamedContentValues> subValues = entity.getSubValues();
        for (Entity.NamedContentValues nv : subValues)
                if (nv.uri.equals(Attendees.CONTENT_URI)) {
                    ContentValues cv = nv.values;
                    Attendee a = new Attendee();
                    a.setEmail(cv.getAsString("attendeeEmail"));
                    a.setRelationship(cv.getAsInteger("attendeeRelationship"));
                    a.setStatus(cv.getAsInteger("attendeeStatus"));
                    a.setId(cv.getAsLong("event_id"));
                    a.setName(cv.getAsString("attendeeName"));
                    a.setType(cv.getAsInteger("attendeeType"));
                    cal.addAttendee(a);
                }
                else if (nv.uri.equals(ExtendedProperties.CONTENT_URI)) {
                    ContentValues cv = nv.values;
                    String name = cv.getAsString("name");
                    String value = cv.getAsString("value");
                    ExtendedProperty ep = new ExtendedProperty(name, value);
                    ep.setId(cv.getAsLong("_id"));
                    cal.addExtendedProperty(ep);
                }
                else if (nv.uri.equals(Reminders.CONTENT_URI)) {
                    // Reminder minutes become eventType; when there are several reminders, the
                    // last one read wins.
                    cal.setEventType(nv.values.getAsInteger("minutes"));
                }

        return cal;
    }

    /**
     * Uses the same column mapping as entityToCalendar but ignores sub-values, so no attendees,
     * extended properties or reminder minutes are copied.
     */
    private CalendarException entityToException(Entity entity) {
        CalendarException ex = new CalendarException();
        ContentValues values = entity.getEntityValues();
        ex.setId(values.getAsLong("_id"));
        ex.setSyncVersion(values.getAsString("sync_data4"));
        ex.setOrganizer(values.getAsString("organizer"));
        ex.setTitle(values.getAsString("title"));
        ex.setLocation(values.getAsString("eventLocation"));
        ex.setAccessLevel(values.getAsInteger("accessLevel"));
        ex.setAllDay(values.getAsInteger("allDay"));
        ex.setAvailability(values.getAsInteger("availability"));
        ex.setCalendarId(values.getAsLong("calendar_id"));
        ex.setDeleted(values.getAsInteger("deleted"));
        ex.setDirty(values.getAsInteger("dirty"));
        ex.setDescription(values.getAsString("description"));
        ex.setDtEnd(values.getAsLong("dtend"));
        ex.setDtStart(values.getAsLong("dtstart"));
        ex.setDuration(values.getAsString("duration"));
        ex.setHasAlarm(values.getAsInteger("hasAlarm"));
        ex.setHasAttendeeData(values.getAsInteger("hasAttendeeData"));
        ex.setLastDate(values.getAsLong("lastDate"));
        ex.setOriginalAllDay(values.getAsInteger("originalAllDay"));
        ex.setOriginalInstanceTime(values.getAsLong("originalInstanceTime"));
        ex.setOriginalSyncId(values.getAsString("original_sync_id"));
        ex.setRrule(values.getAsString("rrule"));
        ex.setSavedTimeZone(values.getAsString("sync_data1"));
        ex.setSelfAttendeeStatus(values.getAsInteger("selfAttendeeStatus"));
        ex.setStatus(values.getAsInteger("eventStatus"));
        ex.setSyncClientId(values.getAsString("sync_data2"));
        ex.setSyncId(values.getAsString("_sync_id"));
        ex.setTimeZone(values.getAsString("eventTimezone"));

        return ex;
    }

}
