/*
 * Reads a calendar sync response into a CalendarSyncResult. parse runs the inherited response
 * parsing, stores the returned collection sync state on the result and closes the parser. The
 * parseChildren override sends each child tag to helpers that record deleted and fetch ids or
 * build Calendar objects. parseItem reads one event's fields, attendees, recurrence and
 * exceptions, then files it as added, changed or fetched. Inside an item the order of elements
 * matters, because several cases use values read earlier in the same item.
 */
package com.eldaren.email.exchange.eas.itemsync.calendar;

import android.text.TextUtils;
import com.eldaren.email.api.model.calendar.Attendee;
import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.api.model.calendar.CalendarException;
import com.eldaren.email.exchange.eas.EasCalendarUtils;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.CollectionSyncState;
import com.eldaren.email.exchange.eas.itemsync.SyncParser;
import com.eldaren.email.utils.common.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarSyncParser extends SyncParser {
    /**
     * Captured once at construction. It is the fallback for an unreadable time zone, the zone used
     * by the all-day check, and the zone passed to both setTimes calls.
     */
    private final TimeZone defaultTimeZone;
    /**
     * Compared case-insensitively with attendee emails in parseException and passed to
     * syncAttendees for every item.
     */
    private final String userEmail;
    /**
     * One result per parser and every helper appends to it, so it gathers everything from a single
     * response.
     */
    private final CalendarSyncResult result;

    public CalendarSyncParser(final InputStream inputStream, final String userEmail) {
        super(inputStream);
        this.defaultTimeZone = TimeZone.getDefault();
        this.userEmail = userEmail;
        this.result = new CalendarSyncResult();
    }

    /**
     * Returns the same result object the helpers filled. close runs in finally, so the parser is
     * closed whether parsing succeeds or throws.
     */
    public CalendarSyncResult parse() throws BadSyncKeyException, EasStaleFolderListException, IOException {
        try {
            final CollectionSyncState syncState = super.parseResponse();
            result.setCollectionSyncState(syncState);
            return result;
        } finally {
            this.close();
        }
    }

    @Override
    protected void parseChildren() {
        // Reads children of tag 22 until nextTag returns 3. Tags 7, 9, 33 and 8 go to the add,
        // delete, fetch and change helpers, and any other tag is skipped whole.
        while (this.nextTag(22) != 3) {
            if (this.tag == 7) {
                this.parseAdds();
            } else if (this.tag == 9) {
                this.parseDeletes();
            } else if (this.tag == 33) {
                this.parseFetches();
            } else if (this.tag == 8) {
                this.parseChanges();
            } else {
                this.skipTag();
            }
        }
    }

    private void parseChanges() {
        // Holds the last server id seen, so each item is tied to the id that came before it. An
        // item with no earlier id is built with null.
        String serverId = null;
        while (this.nextTag(8) != 3) {
            switch (this.tag) {
                case 13: {
                    serverId = this.getValue();
                    continue;
                }
                case 29: {
                    this.parseItem(serverId, true);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    private void parseDeletes() {
        while (this.nextTag(9) != 3) {
            switch (this.tag) {
                case 13: {
                    String serverId = this.getValue();
                    // Each id is recorded as read, duplicates included.
                    this.result.addDeletedId(serverId);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    private void parseFetches() {
        while (this.nextTag(33) != 3) {
            switch (this.tag) {
                case 13: {
                    String serverId = this.getValue();
                    this.result.addFetchId(serverId);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    private void parseAdds() {
        // Same pairing as in parseChanges: an item takes the most recent server id.
        String serverId = null;
        while (this.nextTag(7) != 3) {
            switch (this.tag) {
                case 13: {
                    serverId = this.getValue();
                    continue;
                }
                case 29: {
                    this.parseItem(serverId, false);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    /**
     * Builds one Calendar from the children of tag 29. isChange decides between the added or
     * changed lists and the fetched list. Locals gather values that must be combined after the
     * loop.
     */
    private void parseItem(final String serverId, final boolean isChange) {
        final com.eldaren.email.api.model.calendar.Calendar calendar = new com.eldaren.email.api.model.calendar.Calendar(serverId);
        calendar.setSyncFlag(Integer.valueOf(1));
        // Every item starts with sync flag 1 and uid "0". The uid is replaced only when tag 296
        // appears.
        calendar.setUid("0");
        // A value of -1 for the start time, end time and event type means not yet read.
        // Availability starts at 1 and the organizer response at 0.
        TimeZone tz2 = null;
        int isAllDay = 0;
        long endTime = -1L;
        ArrayList<Attendee> exceptionAttendees = new ArrayList<>();
        int eventType = -1;
        String dtStamp = null;
        int organizerResponse = 0;
        String organizerEmail = null;
        String organizerName = null;
        int availability = 1;
        // Cleared by every handled or skipped element, so only the very first child can set
        // isException.
        boolean isFirstElement = true;
        boolean isOrganizerAttendee = false;
        int isException = 0;
        long startTime = -1L;
        boolean applyDefaultEventType = false;
        while (this.nextTag(29) != 3) {
            // A change whose first element is the attendee list is filed separately
            if (isFirstElement && isChange && this.tag == 263) {
                isException = 1;
            }
            switch (this.tag) {
                case 261: {
                    // A time zone that can't be parsed falls back to the default zone, so the id
                    // stored here is never null.
                    tz2 = EasCalendarUtils.parseTimeZone(this.getValue());
                    if (tz2 == null) {
                        tz2 = defaultTimeZone;
                    }
                    calendar.setTimeZone(tz2.getID());
                    isFirstElement = false;
                    continue;
                }
                case 262: {
                    isAllDay = this.getValueInt();
                    // All-day is kept only if the start time read so far falls at midnight in the
                    // default zone. GregorianCalendar fields 11 and 12 are hour of day and minute,
                    // so a start at 09:30 local sets the flag to 0. The check runs only after a
                    // time zone element has been seen.
                    if (isAllDay != 0 && tz2 != null) {
                        final GregorianCalendar startTimeCalendar = new GregorianCalendar(defaultTimeZone);
                        startTimeCalendar.setTimeInMillis(startTime);
                        if (startTimeCalendar.get(11) != 0 || startTimeCalendar.get(12) != 0) {
                            isAllDay = 0;
                        }
                    }
                    calendar.setAllDay(isAllDay);
                    isFirstElement = false;
                    continue;
                }
                case 263: {
                    // A later attendee list replaces an earlier one.
                    exceptionAttendees = this.parseAttendees();
                    isFirstElement = false;
                    continue;
                }
                case 261 + 6: {
                    calendar.setDescription(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 265 + 4: {
                    availability = this.getValueInt();
                    isFirstElement = false;
                    continue;
                }
                case 261 + 9: {
                    // An empty category string is not stored.
                    final String categories = this.parseCategories();
                    if (categories.length() > 0) {
                        calendar.putExtendedProperty("categories", categories);
                    }
                    isFirstElement = false;
                    continue;
                }
                case 261 + 12: {
                    dtStamp = this.getValue();
                    isFirstElement = false;
                    continue;
                }
                case 266 + 8: {
                    endTime = TimeUtils.parseDateTime(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 266 + 10: {
                    // The organizer is built from the name and email read so far, before the
                    // exception list is consumed. isOrganizerAttendee then keeps the end of the
                    // method from adding it a second time.
                    Attendee attendee = this.buildOrganizer(organizerName, organizerEmail);
                    if (attendee != null) {
                        calendar.addAttendee(attendee);
                        isOrganizerAttendee = true;
                    }
                    // Exceptions get the event type, availability, start time and end time read
                    // before this element. Values that arrive later in the item never reach them.
                    parseExceptionList(calendar, exceptionAttendees, eventType, availability, startTime, endTime);
                    isFirstElement = false;
                    continue;
                }
                case 272 + 7: {
                    calendar.setLocation(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 272 + 8: {
                    calendar.putExtendedProperty("meeting_status", this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 272 + 9: {
                    // Also kept in a local, because buildOrganizer, resolveResponseType's caller
                    // and syncAttendees need it after the loop.
                    organizerEmail = this.getValue();
                    calendar.setOrganizer(organizerEmail);
                    isFirstElement = false;
                    continue;
                }
                case 272 + 10: {
                    organizerName = this.getValue();
                    isFirstElement = false;
                    continue;
                }
                case 272 + 11: {
                    final String recurrence = this.parseRecurrence();
                    if (recurrence != null) {
                        calendar.setRecurrence(recurrence);
                    }
                    isFirstElement = false;
                    continue;
                }
                case 272 + 20: {
                    // The event type goes onto the calendar only when the element had content. The
                    // raw value is kept in eventType either way and is what a later exception list
                    // receives.
                    applyDefaultEventType = !noContent;
                    eventType = this.getValueInt();
                    if (applyDefaultEventType) {
                        calendar.setEventType(eventType);
                        calendar.setHasEventType(1);
                    }
                    isFirstElement = false;
                    continue;
                }
                case 272 + 21: {
                    calendar.setResponseStatus(this.mapResponseStatus(this.getValueInt()));
                    isFirstElement = false;
                    continue;
                }
                case 272 + 22: {
                    calendar.setTitle(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 272 + 23: {
                    startTime = TimeUtils.parseDateTime(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 272 + 24: {
                    calendar.setUid(this.getValue());
                    isFirstElement = false;
                    continue;
                }
                case 272 + 28: {
                    this.parseExceptions();
                    isFirstElement = false;
                    continue;
                }
                case 272 + 38: {
                    organizerResponse = this.getValueInt();
                    isFirstElement = false;
                    continue;
                }
                case 1024 + 74: {
                    // Both this case and tag 267 set the description, so whichever comes last in
                    // the item wins.
                    calendar.setDescription(this.parseBodyText());
                    isFirstElement = false;
                    continue;
                }
                default:
                    this.skipTag();
                    isFirstElement = false;
            }
        }
        // Uses the final start, end and all-day values with the default zone, so their element
        // order does not matter here.
        calendar.setTimes(startTime, endTime, isAllDay, this.defaultTimeZone);
        calendar.setAvailability(EasCalendarUtils.toAvailability(availability));
        // If no exception list already added the organizer, it is added now, again only when a
        // name or email was read.
        if (!isOrganizerAttendee) {
            Attendee attendee = this.buildOrganizer(organizerName, organizerEmail);
            if (attendee != null) {
                calendar.addAttendee(attendee);
            }
        }

        // syncAttendees gets a new list, but the Attendee objects in it are the same ones handed
        // to any exceptions.
        int firstResponse = this.resolveResponseType(isChange, availability, organizerResponse);
        List<Attendee> attendees = new ArrayList<>(exceptionAttendees.size());
        for (Attendee attendee : exceptionAttendees) {
            attendees.add(attendee);
        }
        calendar.syncAttendees(attendees, this.userEmail, firstResponse, organizerEmail);

        if (dtStamp != null) {
            calendar.putExtendedProperty("dtstamp", dtStamp);
        }

        // Items that fail validation are dropped and leave no trace in the result.
        if (!calendar.isValid()) {
            return;
        }
        // A change flagged as an exception goes to added and any other change goes to changed.
        // Items from Add elements go to fetched.
        if (isChange) {
            if (isException != 0) {
                this.result.addAdded(calendar);
            } else {
                this.result.addChanged(calendar);
            }
        } else {
            this.result.addFetched(calendar);
        }
    }

    /**
     * A nonzero organizer response wins. Otherwise an add item gets 0 and a change item derives
     * its status from availability. For example, a change with organizerResponse 0 and
     * availability 2 yields toResponseStatus(2).
     */
    private int resolveResponseType(final boolean isChange, final int availability,
            final int organizerResponse) {
        int firstResponse;
        if (organizerResponse != 0) {
            firstResponse = EasCalendarUtils.responseTypeToStatus(organizerResponse);
        } else if (!isChange) {
            firstResponse = 0;
        } else {
            firstResponse = EasCalendarUtils.toResponseStatus(availability);
        }
        return firstResponse;
    }

    /**
     * Reads the children of tag 300 and discards each 299 element whole through skipElement.
     * Nothing is recorded.
     */
    private void parseExceptions() {
        while (this.nextTag(300) != 3) {
            switch (this.tag) {
                case 299: {
                    skipElement(299);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    /**
     * Reads the children of tag 264 into one attendee. Fields missing from the stream are left
     * untouched by this method.
     */
    private Attendee parseAttendee() {
        final Attendee attendee = new Attendee();
        while (this.nextTag(264) != 3) {
            switch (this.tag) {
                case 261 + 4: {
                    attendee.setEmail(this.getValue());
                    continue;
                }
                case 261 + 5: {
                    attendee.setName(this.getValue());
                    continue;
                }
                case 272 + 25: {
                    // The value under tag 297 is stored with setStatus: 2 becomes 4, 3 becomes 1,
                    // 4 becomes 2, 5 becomes 3, and anything else becomes 0.
                    final int attendeeRelationship = this.getValueInt();
                    int relationship = 0;
                    if (attendeeRelationship == 2) {
                        relationship = 4;
                    } else if (attendeeRelationship == 3) {
                        relationship = 1;
                    } else if (attendeeRelationship == 4) {
                        relationship = 2;
                    } else if (attendeeRelationship == 5) {
                        relationship = 3;
                    }
                    attendee.setStatus(relationship);
                    continue;
                }
                case 272 + 26: {
                    // The value under tag 298 is stored with setType: 1 and 2 pass through, and
                    // anything else becomes 0.
                    final int attendeeStatus = this.getValueInt();
                    int status = 0;
                    if (attendeeStatus == 1) {
                        status = 1;
                    } else if (attendeeStatus == 2) {
                        status = 2;
                    }
                    attendee.setType(status);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        // Every parsed attendee gets category 1, while buildOrganizer uses 2.
        attendee.setCategory(1);
        return attendee;
    }

    private ArrayList<Attendee> parseAttendees() {
        int count = 0;
        final ArrayList<Attendee> attendees = new ArrayList<>();
        while (this.nextTag(263) != 3) {
            switch (this.tag) {
                case 264: {
                    final Attendee attendee = this.parseAttendee();
                    ++count;
                    // Only the first 51 attendees are kept. Later ones are still parsed so the
                    // stream stays in step; with 60 attendees, entries 52 to 60 are dropped.
                    if (count > 51) {
                        continue;
                    }
                    attendees.add(attendee);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        return attendees;
    }

    /**
     * Takes the last value under tag 1099 and treats a missing value as empty. It then turns CRLF
     * into LF, so "a\r\nb" becomes "a\nb".
     */
    private String parseBodyText() {
        String text = null;
        while (this.nextTag(1098) != 3) {
            switch (this.tag) {
                case 1024 + 75: {
                    text = this.getValue();
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        if (text == null) {
            text = "";
        }
        text = text.replace("\r\n", "\n");
        return text;
    }

    /**
     * Returns null when neither name nor email is known. Otherwise it returns an attendee with
     * category 2, type 1 and status 1, carrying whichever of the two is present.
     */
    private Attendee buildOrganizer(final String organizerName, final String organizerEmail) {
        Attendee organizer = null;
        if (organizerName != null || organizerEmail != null) {
            organizer = new Attendee();
            if (organizerName != null) {
                organizer.setName(organizerName);
            }
            if (organizerEmail != null) {
                organizer.setEmail(organizerEmail);
            }
            organizer.setCategory(2);
            organizer.setType(1);
            organizer.setStatus(1);
        }
        return organizer;
    }

    private String parseRecurrence() {
        // Every field starts at -1 and until at null for absent, and all of them go to
        // buildRecurrenceRule. parseItem treats a null rule as no recurrence, and parseException
        // treats an empty one the same way.
        int type = -1;
        String until = null;
        int occurances = -1;
        int interval = -1;
        int dayOfWeek = -1;
        int weekOfMonth = -1;
        int dayOfMonth = -1;
        int monthOfYear = -1;
        while (this.nextTag(283) != 3) {
            switch (this.tag) {
                case 272 + 12: {
                    type = this.getValueInt();
                    continue;
                }
                case 272 + 13: {
                    until = this.getValue();
                    continue;
                }
                case 272 + 14: {
                    occurances = this.getValueInt();
                    continue;
                }
                case 272 + 15: {
                    interval = this.getValueInt();
                    continue;
                }
                case 272 + 16: {
                    dayOfWeek = this.getValueInt();
                    continue;
                }
                case 272 + 17: {
                    weekOfMonth = this.getValueInt();
                    continue;
                }
                case 272 + 18: {
                    dayOfMonth = this.getValueInt();
                    continue;
                }
                case 272 + 19: {
                    monthOfYear = this.getValueInt();
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        return EasCalendarUtils.buildRecurrenceRule(type, occurances, interval, dayOfWeek, weekOfMonth, dayOfMonth,
                monthOfYear, until);
    }

    /**
     * Reverses 1 to 3: 1 becomes 3, 2 stays 2 and 3 becomes 1. Any other value, 0 included,
     * becomes 0.
     */
    private int mapResponseStatus(final int teasRESPStatus) {
        int responseStatus = 0;
        switch (teasRESPStatus) {
            case 1: {
                responseStatus = 3;
                break;
            }
            case 2: {
                responseStatus = 2;
                break;
            }
            case 3: {
                responseStatus = 1;
                break;
            }
        }
        return responseStatus;
    }

    private void parseExceptionList(final Calendar calendar,
            final ArrayList<Attendee> attendees, int eventType, int availability, long startTime,
            long endTime) {
        // Each 275 child becomes one exception attached to calendar, and other children are
        // skipped.
        while (this.nextTag(276) != 3) {
            switch (this.tag) {
                case 275: {
                    // The primitives are passed by value, so every exception in the list starts
                    // from the same parent values.
                    this.parseException(calendar, attendees, eventType, availability, startTime, endTime);
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
    }

    private void parseException(final Calendar calendar,
            final ArrayList<Attendee> attendees, int eventType, int availability, long startTime,
            long endTime) {
        // Copies the parent's organizer, title, description, uid, location, response status and
        // time zone first, so elements inside the exception override only what they carry. The
        // exception's sync flag is 0, while the parent's is 1.
        final CalendarException calendarException = new CalendarException();
        calendarException.setOrganizer(calendar.getOrganizer());
        calendarException.setTitle(calendar.getTitle());
        calendarException.setDescription(calendar.getDescription());
        calendarException.setUid(calendar.getUid());
        calendarException.setLocation(calendar.getLocation());
        calendarException.setResponseStatus(calendar.getResponseStatus());
        calendarException.setTimeZone(calendar.getTimeZone());
        calendarException.setSyncFlag(0);

        int isAllDay = 0;
        calendarException.setParentServerId(calendar.getServerId());
        // Becomes the server id suffix when no tag 278 element appears, so parent "3:7" gives
        // "3:7__noStartTime".
        String startTimeText = "_noStartTime";
        while (this.nextTag(275) != 3) {
            switch (this.tag) {
                case 262: {
                    isAllDay = this.getValueInt();
                    calendarException.setAllDay(isAllDay);
                    continue;
                }
                case 261 + 6: {
                    calendarException.setDescription(this.getValue());
                    continue;
                }
                case 265 + 4: {
                    // availability, startTime and endTime are parameters, so values read here
                    // affect only this exception.
                    availability = this.getValueInt();
                    continue;
                }
                case 266 + 8: {
                    endTime = TimeUtils.parseDateTime(this.getValue());
                    continue;
                }
                case 272 + 5: {
                    final int isDeleted = this.getValueInt();
                    // Only the value 1 sets status 2. Other values leave the status as it was.
                    if (isDeleted == 1) {
                        calendarException.setStatus(2);
                    }
                    continue;
                }
                case 272 + 6: {
                    startTimeText = this.getValue();
                    final long startTimeLong = TimeUtils.parseDateTime(startTimeText);
                    calendarException.setOriginalStartTime(startTimeLong);
                    continue;
                }
                case 272 + 7: {
                    calendarException.setLocation(this.getValue());
                    continue;
                }
                case 272 + 11: {
                    final String recurrence = this.parseRecurrence();
                    if (!TextUtils.isEmpty(recurrence)) {
                        calendarException.setRecurrence(recurrence);
                    }
                    continue;
                }
                case 272 + 21: {
                    calendarException.setResponseStatus(this.mapResponseStatus(this.getValueInt()));
                    continue;
                }
                case 272 + 22: {
                    calendarException.setTitle(this.getValue());
                    continue;
                }
                case 272 + 23: {
                    startTime = TimeUtils.parseDateTime(this.getValue());
                    continue;
                }
                case 272 + 28: {
                    this.parseExceptions();
                    continue;
                }
                case 1024 + 74: {
                    calendarException.setDescription(this.parseBodyText());
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        // Joins the parent id and the raw original-start text with an underscore; "3:7" and "X"
        // give "3:7_X".
        calendarException.setServerId(calendar.getServerId() + "_" + startTimeText);
        calendarException.setTimes(startTime, endTime, isAllDay, this.defaultTimeZone);
        // An invalid exception is dropped together with its attendees and event type.
        if (calendarException.isValid()) {
            calendar.addException(calendarException);
            if (attendees != null) {
                for (Attendee attendee : attendees) {
                    final String email = attendee.getEmail();
                    // The user's own attendee gets a status derived from this exception's
                    // availability, and an attendee without an email never matches. Every
                    // attendee, the user included, is then added to the exception.
                    if (userEmail.equalsIgnoreCase(email)) {
                        attendee.setStatus(EasCalendarUtils.toResponseStatus(availability));
                    }
                    calendarException.addAttendee(attendee);
                }
            }
            // Only positive event types are copied, so the -1 default and 0 are ignored.
            if (eventType > 0) {
                calendarException.setEventType(eventType);
            }
        }
    }

    private String parseCategories() {
        // Each category is followed by a backslash, so "Work" and "Home" give "Work\Home\". No
        // categories give an empty string.
        final StringBuilder categories = new StringBuilder();
        while (this.nextTag(270) != 3) {
            switch (this.tag) {
                case 261 + 10: {
                    categories.append(this.getValue());
                    categories.append("\\");
                    continue;
                }
                default:
                    this.skipTag();
            }
        }
        return categories.toString();
    }
}
