/*
 * Builds the upload request body for one calendar collection from a CalendarLocalChange.
 * writeRequestBody walks added, updated and deleted calendars in that order. Each item writer
 * first calls writeCollectionStart, which opens element 22 once through the headerWritten flag, so
 * the element appears only when some item is written. Added and changed calendars share
 * writeEventProperties, which also serves each recurrence exception of a changed calendar. Which
 * elements are written, and how, depends on whether the parsed protocol version is below 12.0.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import android.text.TextUtils;
import com.eldaren.email.api.model.calendar.Attendee;
import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.api.model.calendar.CalendarException;
import com.eldaren.email.api.model.calendar.CalendarLocalChange;
import com.eldaren.email.api.model.calendar.Event;
import com.eldaren.email.api.model.calendar.ExtendedProperty;
import com.eldaren.email.exchange.eas.Eas;
import com.eldaren.email.exchange.eas.EasCalendarUtils;
import com.eldaren.email.exchange.eas.EasCommand$ValidateParams;
import com.eldaren.email.exchange.eas.Serializer;
import com.eldaren.email.exchange.eas.itemsync.SyncCommand$SyncParams;
import com.eldaren.email.exchange.eas.itemsync.UpSyncCommand;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.common.CharsetUtility;
import com.eldaren.email.utils.email.calendarcommon2.DateException;
import com.eldaren.email.utils.email.calendarcommon2.Duration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarUpSyncCommand extends UpSyncCommand {
    private static final String logTag = CalendarUpSyncCommand.class.getSimpleName();
    /**
     * Holds the single parameter set returned by collectSyncParams, so each command instance
     * uploads to one collection.
     */
    private CalendarUpSyncCommand$CalendarUpSyncParams params;
    /**
     * Device default time zone captured when the command is created; used as the fallback event
     * zone and for all-day time conversion.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final String userEmail;
    /**
     * Tracks whether element 22 has been opened for the current request body; reset at the start
     * of each writeRequestBody call.
     */
    private boolean headerWritten = false;
    private CalendarLocalChange localChange;

    public CalendarUpSyncCommand(EasCommand$ValidateParams validateParam, CalendarUpSyncCommand$CalendarUpSyncParams syncParams, CalendarLocalChange localChange) {
        super(validateParam);
        this.userEmail = syncParams.userEmail;
        this.params = syncParams;
        this.localChange = localChange;
    }

    @Override
    protected Collection<SyncCommand$SyncParams> collectSyncParams() {
        Collection<SyncCommand$SyncParams> syncParams = new ArrayList<SyncCommand$SyncParams>();
        syncParams.add(params);

        return syncParams;
    }

    @Override
    protected final boolean hasLocalChanges() {
        return localChange.hasChanges();
    }

    /**
     * Returns false without writing anything on an initial sync. Otherwise writes adds, then
     * updates, then deletions, and returns true even when every list is empty and nothing was
     * written.
     */
    @Override
    protected final boolean writeRequestBody(Serializer serializer, SyncCommand$SyncParams syncParams) throws IOException {
        if(syncParams.isInitialSync()) {
            return false;
        }

        // Cleared so that a second call on the same command opens element 22 again instead of
        // writing items outside it.
        headerWritten = false;

        for(Calendar added : localChange.getAddedCalendars()) {
            writeAddedCalendar(serializer, added);
        }

        for(Calendar updated : localChange.getUpdatedCalendars()) {
            writeChangedCalendar(serializer, updated);
        }

        for(Calendar deleted : localChange.getDeletedCalendars()) {
            writeDeletedCalendar(serializer, deleted);
        }

        // Closes element 22 only if an item opened it, keeping starts and ends balanced.
        if(headerWritten) {
            serializer.end();
        }

        return true;
    }

    private void writeCollectionStart(Serializer serializer) throws IOException {
        if(!headerWritten) {
            serializer.start(22);
            headerWritten = true;
        }
    }

    @Override
    protected String getCollectionClass() {
        return "Calendar";
    }

    /**
     * An added calendar without a client id is logged and skipped before writeCollectionStart, so
     * it cannot open element 22 on its own.
     */
    private void writeAddedCalendar(Serializer serializer, Calendar calendar) throws IOException {
        String clientId = calendar.getClientId();
        if(null == clientId) {
            LogUtils.e(logTag, "clientId is null! This should be well prepared");
            return;
        }

        writeCollectionStart(serializer);
        // Element 7 carries the client id as data 12, then element 29 holds the event properties;
        // the two ends after writeEventProperties close 29 and then 7.
        serializer.start(7).data(12, clientId);
        serializer.start(29);

        writeEventProperties(calendar, clientId, serializer);

        serializer.end().end();
    }

    /**
     * Deletions send only the sync id as data 13 inside element 9, with no event properties.
     */
    private void writeDeletedCalendar(Serializer serializer, Calendar calendar) throws IOException {
        String serverId = calendar.getSyncId();

        writeCollectionStart(serializer);
        serializer.start(9).data(13, serverId).end();
    }

    private void writeChangedCalendar(Serializer serializer, Calendar calendar) throws IOException {
        String clientId = calendar.getClientId();
        String serverId = calendar.getSyncId();

        writeCollectionStart(serializer);
        // Changed items are identified by sync id (data 13), but the client id is still passed on
        // so writeEventProperties can send it as data 296.
        serializer.start(8).data(13, serverId);
        serializer.start(29);

        writeEventProperties(calendar, clientId, serializer);

        // Exceptions are written inside element 29 before it is closed; a null or empty list
        // writes no 276 wrapper.
        List<CalendarException> exceptions = calendar.getExceptions();
        if(null != exceptions && !exceptions.isEmpty()) {
            writeExceptions(serializer, exceptions);
        }

        serializer.end().end();
    }

    /**
     * Each exception gets its own 275 element inside one 276 wrapper. The null client id makes
     * isAdd true for these CalendarException objects, so they get data 277 and 278 but skip data
     * 261 and everything in the later !isAdd block.
     */
    private void writeExceptions(Serializer serializer, List<CalendarException> exceptions) throws IOException {
        serializer.start(276);

        for(CalendarException e : exceptions) {
            serializer.start(275);

            writeEventProperties(e, null, serializer);

            serializer.end();
        }

        serializer.end();
    }

    // Writes the event as EAS calendar elements; the numbers are WBXML tags
    private void writeEventProperties(
            Event event, String clientId,
            Serializer s) throws IOException {

        // Recurrence exceptions pass a null clientId; a changed calendar may also have none.
        boolean isAdd = (clientId == null) && (event instanceof CalendarException);
        // Items without a sync id get organizer data (281, 282) even below protocol 12.0.
        boolean hasSyncId = (event.getSyncId() != null);

        // Parsed once per event; the 12.0 comparisons below choose the description layout,
        // location line endings and the attendee and organizer elements.
        Double version = Eas.parseProtocolVersion(getProtocolVersion());
        boolean alldayEvent = isNonZero(event.getAllDay());

        if (isAdd) {
            Integer deletedValue = event.getDeleted();
            // Data 277 is "1" when the exception is marked deleted (value 1) or has status 2, and
            // "0" otherwise, including when either value is null.
            boolean deleted = (deletedValue != null) && (1 == deletedValue);
            Integer statusValue = event.getStatus();
            boolean cancelled =
                    (null != statusValue) && (2 == statusValue);

            if (deleted || cancelled) {
                s.data(277, "1");
            } else {
                s.data(277, "0");
            }

            Long originalTimeValue = event.getOriginalInstanceTime();
            if (null != originalTimeValue) {
                // An all-day original instance is first converted with toAllDayTime in the default
                // zone; a missing original time is only logged, and data 278 is then omitted.
                if (isNonZero(event.getOriginalAllDay())) {
                    originalTimeValue = EasCalendarUtils.toAllDayTime(originalTimeValue,
                            timeZone);
                }
                s.data(278, EasCalendarUtils.formatDateTime(originalTimeValue));
            } else {
                LogUtils.e(logTag, "original time is null!!!");
            }
        }

        String timeZoneId;
        // All-day events use their saved time zone id and other events their current one, and a
        // null id falls back to the device default. For example, an all-day event with no saved
        // zone is encoded with the default zone.
        if (alldayEvent) {
            timeZoneId = event.getSavedTimeZone();
        } else {
            timeZoneId = event.getTimeZone();
        }

        TimeZone timeZone = TimeZone.getTimeZone(
                timeZoneId == null ? this.timeZone.getID() : timeZoneId);

        if (!isAdd) {
            s.data(261, EasCalendarUtils.encodeTimeZone(timeZone));
        }

        s.data(262, alldayEvent ? "1" : "0");
        long startTime = event.getDtStart();
        Long endTime;
        // Without an explicit end, the end is start plus the parsed duration. A missing or
        // unparseable duration gives one hour, so a start of 1,000,000 ms yields an end of
        // 4,600,000 ms.
        if (event.getDtEnd() != null) {
            endTime = event.getDtEnd();
        } else {
            Duration duration = new Duration();
            String durationStr = event.getDuration();
            long endMillis = startTime + TimeUnit.HOURS.toMillis(1);
            if (durationStr != null) {
                try {
                    duration.parse(durationStr);
                    endMillis = startTime + duration.getMillis();
                } catch (DateException e) {
                    // keep the one-hour default
                }
            }

            endTime = endMillis;
        }
        // All-day start and end are converted with toAllDayTime using the timeZone field, not the
        // event's own zone. The converted start is also the one later passed to writeRecurrence.
        if (alldayEvent) {
            TimeZone utc = this.timeZone;
            startTime = EasCalendarUtils.toAllDayTime(startTime, utc);
            endTime = EasCalendarUtils.toAllDayTime(endTime, utc);
        }
        s.data(295, EasCalendarUtils.formatDateTime(startTime));
        s.data(274, EasCalendarUtils.formatDateTime(endTime));
        // Data 273 is stamped with the current clock time on every upload rather than taken from
        // the event.
        s.data(273, EasCalendarUtils.formatDateTime(System.currentTimeMillis()));
        String location = event.getLocation();
        if (!TextUtils.isEmpty(location)) {
            // Before EAS 12.0 bare line feeds are replaced with CRLF
            s.data(279, version < 12.0 ?
                    CharsetUtility.replaceBareLfWithCrlf(location) : location);
        }

        s.writeValue(event.getTitle(), 294);
        // From 12.0 the description goes inside element 1098, with data 1094 set to "1" and the
        // text as 1099; older versions write it directly as 267.
        if (version >= 12.0) {
            s.start(1098);
            s.data(1094, "1");
            s.writeValue(event.getDescription(), 1099);
            s.end();
        } else {
            s.writeValue(event.getDescription(), 267);
        }

        if (!isAdd) {
            // Organizer (281) is sent for version 12.0 and later, or for any item without a sync
            // id.
            if ((version >= 12.0) || !hasSyncId) {
                s.writeValue(event.getOrganizer(), 281);
            }

            String rrule = event.getRrule();
            if (rrule != null) {
                EasCalendarUtils.writeRecurrence(rrule, startTime, s);
            }

            if (event instanceof Calendar) {
                Calendar calendar = (Calendar) event;

                for(ExtendedProperty ep : calendar.getExtendedProperties()) {
                    final String name = ep.getName();
                    final String value = ep.getValue();
                    // Only a property named categories with a non-empty value is used; it is split
                    // on backslashes into one 271 per token inside a 270 wrapper. For example,
                    // Work\Home gives Work and Home. StringTokenizer drops empty pieces, so a
                    // value of only backslashes writes no 270.
                    if (!TextUtils.isEmpty(value) && name.equals("categories")) {
                        final StringTokenizer st = new StringTokenizer(value, "\\");
                        if (st.countTokens() > 0) {
                            s.start(270);

                            while (st.hasMoreTokens()) {
                                final String category = st.nextToken();

                                s.data(271, category);
                            }

                            s.end();
                        }
                    }
                }
            }

            // A negative event type is replaced by 30, so data 292 is written for every event that
            // reaches this block.
            int eventType = event.getEventType();
            if (eventType < 0) {
                eventType = 30;
            }
            if (eventType <= -1) {
                eventType = -1;
            }

            if (eventType >= 0) {
                s.data(292,
                        Integer.toString(eventType));
            }

            s.data(296, clientId);

            String organizerName = null;
            String organizerEmail = null;
            boolean hasAttendees = false;
            if (event instanceof Calendar) {
                Calendar calendar = (Calendar) event;
                // Attendees missing a relationship or email are skipped. Relationship 2 is
                // remembered as the organizer instead of being written, and a later one overwrites
                // an earlier one. Every other attendee becomes a 264 element, with 263 opened on
                // the first one, so an event with no such attendees writes no wrapper.
                for(Attendee attendee : calendar.getAttendees()) {
                    Integer status = attendee.getRelationship();
                    if (status == null) continue;
                    if (attendee.getEmail() == null) continue;
                    if (status == 2) {
                        organizerName = attendee.getName();
                        organizerEmail = attendee.getEmail();
                    } else {
                        if (!hasAttendees) {
                            s.start(263);
                            hasAttendees = true;
                        }
                        s.start(264);
                        String attendeeEmail = attendee.getEmail();
                        String attendeeName = attendee.getName();
                        // A missing name is filled with the email, so data 266 always has a value.
                        if (attendeeName == null) {
                            attendeeName = attendeeEmail;
                        }
                        s.data(266, attendeeName);
                        s.data(265, attendeeEmail);
                        if (version >= 12.0) {
                            s.data(298, "1");
                        }
                        s.end();
                    }
                }
            }
            if (hasAttendees) {
                s.end();
            }

            s.data(269,
                    Integer.toString(EasCalendarUtils.toBusyStatus(event.getAvailability())));

            // Without an organizer attendee, the event's own organizer field is used for the
            // ownership check below.
            if (organizerEmail == null && event.getOrganizer() != null) {
                organizerEmail = event.getOrganizer();
            }

            // If the account email matches the organizer, ignoring case, data 280 is "1" with
            // attendees and "0" without; otherwise, including when no organizer is known, it is
            // "3".
            if (userEmail.equalsIgnoreCase(organizerEmail)) {
                s.data(280, hasAttendees ? "1" : "0");
            } else {
                s.data(280, "3");
            }

            // The organizer name comes only from a relationship-2 attendee, under the same version
            // or no-sync-id condition as data 281.
            if (((version >= 12.0) || !hasSyncId) && (organizerName != null)) {
                s.data(282, organizerName);
            }

            // The access level goes through mapAttendeeStatus; a null level is sent as "1".
            Integer accessLevelValue = event.getAccessLevel();
            if (accessLevelValue != null) {
                s.data(293, mapAttendeeStatus(accessLevelValue));
            } else {
                s.data(293, "1");
            }
        }
    }

    /**
     * Null counts as zero, so a missing all-day flag means a timed event.
     */
    private boolean isNonZero(Integer value) {
        return value != null && value != 0;
    }

    /**
     * Maps 1 to 3, 2 to 2 and 3 to 1; any other input, including 0, yields 0.
     */
    private String mapAttendeeStatus(int status) {
        int easValue;
        switch (status) {
            case 1:
                easValue = 3;
                break;
            case 2:
                easValue = 2;
                break;
            case 3:
                easValue = 1;
                break;
            default:
                easValue = 0;
                break;
        }
        return Integer.toString(easValue);
    }
}
