/*
 * Turns an ActiveSync Sync response for one calendar collection into a CalendarSyncResult. parse()
 * drives the inherited response reader, and the overridden Add, Change, Delete and SoftDelete
 * handlers fill the single result object held by the parser. Deletions contribute server ids,
 * while Add and Change pass their ApplicationData to parseEvent. parseEvent reads the event's
 * children in stream order and calls nested readers for attendees, body, recurrence, categories
 * and exceptions, each of which consumes tags until its own element ends. Exceptions are built
 * from the values the master event has accumulated when the Exceptions element is reached, so
 * element order in the stream changes their content.
 */
package com.eldaren.email.sync.calendar;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.calendar.EventExtension;
import com.eldaren.email.eas.calendar.Location2;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.eas.AirSyncDateUtils;
import com.eldaren.email.eas.EasException2;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasParser;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.eas.response.AirSyncBaseParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarSyncParser extends EasParser {
    // nextType() value that ends the current element
    private static final int END = 2;
    /**
     * parseAttendees drops attendees beyond this count: with 51, the 52nd and later Attendee
     * elements are still read, which keeps the stream position, but they are not kept.
     */
    private static final int MAX_ATTENDEE_COUNT = 51;
    /**
     * Every handler appends to this same instance, and parse() returns it.
     */
    private final CalendarSyncResult result;
    /**
     * Besides being stored, it is passed to applyAttendees and compared, ignoring case, with
     * attendee emails in parseException to pick the attendee whose status follows the busy status.
     */
    private final String collectionId;

    public CalendarSyncParser(HttpConnection connection, String collectionId) {
        super(connection);
        this.collectionId = collectionId;
        this.result = new CalendarSyncResult();
    }

    /**
     * Returns the filled result once the inherited reader completes. A parse error first triggers
     * fail() and is then rethrown unchanged; finish() runs on every exit path, including success
     * and other exceptions.
     */
    public CalendarSyncResult parse() throws EasStatusException, IOException {
        try {
            EasResponse response = super.readResponse();
            result.setResponse(response);
            return result;
        } catch (EasException2.EasParseException ex) {
            fail();
            throw ex;
        } finally {
            finish();
        }
    }

    /**
     * Reads one Add element. id is captured only when ServerId is seen, so ServerId must come
     * before ApplicationData for the event to get its id; otherwise parseEvent receives null.
     * Unknown children are skipped, and a null tag aborts with a parse error.
     */
    @Override
    protected void parseAdd() throws EasException2.EasParseException, UnsupportedEncodingException {
        String id = null;
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case AirSync_ServerId:
                        id = readString();
                        break;
                    case AirSync_ApplicationData:
                        parseEvent(id, false);
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Add for Calendar");
            }
        }
    }

    /**
     * Records each ServerId inside a Delete as a deleted id; other children are skipped.
     */
    @Override
    protected void parseDelete() throws EasException2.EasParseException, UnsupportedEncodingException {
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case AirSync_ServerId:
                        result.addDeletedId(readString());
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Delete for Calendar");
            }
        }
    }

    /**
     * Same as parseAdd but passes updateAttendees=true, so the event is filed as a change and its
     * attendee status can be derived from busy status.
     */
    @Override
    protected void parseChange() throws EasException2.EasParseException, UnsupportedEncodingException {
        String id = null;
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case AirSync_ServerId:
                        id = readString();
                        break;
                    case AirSync_ApplicationData:
                        parseEvent(id, true);
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Change for Calendar");
            }
        }
    }

    /**
     * Like parseDelete, but the ids go to the soft-deleted list, kept apart from hard deletions.
     */
    @Override
    protected void parseSoftDelete() throws EasException2.EasParseException, UnsupportedEncodingException {
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case AirSync_ServerId:
                        result.addSoftDeletedId(readString());
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync SoftDelete for Calendar");
            }
        }
    }

    /**
     * Builds one EventDetails from an ApplicationData element and files it in the result only if
     * it is valid. It is filed as added when updateAttendees is false, otherwise as a changed
     * event, or as a changed-attendee event when Attendees was the first child.
     */
    private void parseEvent(String id, boolean updateAttendees) throws EasException2.EasParseException, UnsupportedEncodingException {
        EventDetails event = new EventDetails(id);
        // These are defaults that children may override: the sync client id stays "0" unless a UID
        // element arrives.
        event.setHasAttendeeData(1);
        event.setSyncClientId("0");

        // These locals hold values needed after the loop or by exception parsing. A reminder of -1
        // and null start or end mean absent, status 1 is the busy status assumed when none is
        // sent, and times default to UTC.
        int responseType = 0;
        Long startTime = null;
        Long endTime = null;
        TimeZone tz = TimeZone.getTimeZone("UTC");
        ArrayList<Attendee> attendees = new ArrayList<Attendee>();
        int reminder = -1;
        String eventDTStamp = null;
        int status = 1;
        int allDay = 0;
        int organizerAdded = 0;
        boolean first = true;
        boolean atteendeesOnly = false;
        String organizerEmail = null;
        String organizerName = null;
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag == null) {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar ApplicationData for Calendar");
            }
            // Only the very first child decides attendee-only mode. Once set it stays true even if
            // other fields follow, so a Change whose data starts with Attendees goes to the
            // changed-attendee list.
            if (first && updateAttendees && EasTag.Calendar_Attendees == tag) {
                atteendeesOnly = true;
            }
            switch (tag) {
                case Calendar_Timezone:
                    String tzString = readString();
                    tz = AirSyncDateUtils.parseTimeZone(tzString);
                    break;
                case Calendar_AllDayEvent:
                    allDay = readInt();
                    event.setAllDay(allDay);
                    break;
                case Calendar_Attendees:
                    // The returned list replaces the earlier one instead of extending it, so a
                    // second Attendees element would discard the first.
                    attendees = parseAttendees();
                    break;
                case AirSyncBase_Body:
                    // AirSyncBase_Body and Calendar_Body both set the description; whichever
                    // arrives later wins.
                    String body = parseBody();
                    event.setDescription(body);
                    break;
                case Calendar_Body:
                    String desc = readString();
                    event.setDescription(desc);
                    break;
                case Calendar_StartTime:
                    long start = readLong();
                    // A value of -1 is treated as absent, which leaves startTime null instead of
                    // storing -1.
                    if (-1 != start) {
                        startTime = start;
                    }
                    break;
                case Calendar_EndTime:
                    long end = readLong();
                    if (-1 != end) {
                        endTime = end;
                    }
                    break;
                case Calendar_Location:
                    String location = readString();
                    event.setLocation(location);
                    break;
                case AirSyncBase_Location:
                    // Location parsing is delegated to a helper that reads from this parser. Both
                    // the display name and a JSON form of the structured location are stored.
                    AirSyncBaseParser parser = new AirSyncBaseParser(this);
                    Location2 loc = parser.parseLocation();
                    event.setLocation(loc.getDisplayName());
                    event.addProperty("location", loc.toJson());
                    break;
                case Calendar_Recurrence:
                    String rrule = parseRecurrence();
                    // parseRecurrence may return null; in that case any rrule set earlier is kept.
                    if (rrule != null) {
                        event.setRrule(rrule);
                    }
                    break;
                case Calendar_OrganizerEmail:
                    organizerEmail = readString();
                    event.setOrganizer(organizerEmail);
                    break;
                case Calendar_Subject:
                    event.setTitle(readString());
                    break;
                case Calendar_Sensitivity:
                    int sensitivity = readInt();
                    // Passed through mapSensitivity, so for example sensitivity 1 becomes access
                    // level 3.
                    event.setAccessLevel(mapSensitivity(sensitivity));
                    break;
                case Calendar_OrganizerName:
                    // The name is kept only locally and is used when building the organizer
                    // attendee.
                    organizerName = readString();
                    break;
                case Calendar_Reminder:
                    int minutes = readInt();
                    // -1 means no reminder. Any other value, including 0, sets the reminder and
                    // the alarm flag and is remembered for exceptions.
                    if (-1 != minutes) {
                        event.setReminder(minutes);
                        event.setHasAlarm(1);
                        reminder = minutes;
                    }
                    break;
                case Calendar_UID:
                    String uid = readString();
                    // Replaces the "0" default set above.
                    event.setSyncClientId(uid);
                    break;
                case Calendar_DtStamp:
                    eventDTStamp = readString();
                    break;
                case Calendar_MeetingStatus:
                    event.addProperty("meeting_status", readString());
                    break;
                case Calendar_BusyStatus:
                    // Kept raw. After the loop it becomes the availability and, for changes
                    // without a response type, the attendee status. Exceptions receive the value
                    // current at the point where they are parsed.
                    status = readInt();
                    break;
                case Calendar_ResponseType:
                    responseType = readInt();
                    break;
                case Calendar_Exceptions:
                    // The organizer is added before exceptions are parsed, using the name and
                    // email seen so far, and organizerAdded then stops the post-loop block from
                    // adding it again. parseExceptions receives the attendees, reminder, status,
                    // times and zone read so far, so fields that arrive after Exceptions never
                    // reach the exceptions.
                    Attendee organizer = buildOrganizer(organizerName, organizerEmail);
                    if (organizer != null) {
                        organizerAdded = 1;
                        event.addAttendee(organizer);
                    }
                    parseExceptions(event, attendees, reminder, status, startTime, endTime, tz);
                    break;
                case Calendar_Categories:
                    String catsString = parseCategories();
                    // The string is empty when there are no Category children, in which case no
                    // property is written.
                    if (catsString.length() > 0)
                        event.addProperty("categories", catsString);
                    break;
                default:
                    skip();
                    break;
            }
            // Cleared after the first child so that atteendeesOnly only ever reflects the opening
            // tag.
            first = false;
        }

        // Times may still be null here when the element lacked StartTime or EndTime; setTimeRange
        // receives them as they are.
        event.setTimeRange(startTime, endTime, allDay, tz);
        event.setAvailability(AirSyncDateUtils.toAvailability(status));

        // Covers events without an Exceptions element, and events whose Exceptions came before any
        // organizer field had been read.
        if (organizerAdded == 0) {
            Attendee organizer = buildOrganizer(organizerName, organizerEmail);
            if (organizer != null) {
                event.addAttendee(organizer);
            }
        }

        // An Add with ResponseType 3 uses fromResponseType(3), an Add without one gets 0, and a
        // Change without one derives its status from BusyStatus.
        int attendeeStatus = computeFlags(updateAttendees, status, responseType);
        // The new list holds the same Attendee objects, so any status change parseException made
        // on the matching entry is visible here as well.
        List<Attendee> finalAttendees = new ArrayList<Attendee>(attendees.size());
        for (Attendee a : attendees)
            finalAttendees.add(a);
        event.applyAttendees(finalAttendees, collectionId, attendeeStatus, organizerEmail);
        // dtstamp is written only when the server sent one.
        if (eventDTStamp != null) {
            event.addProperty("dtstamp", eventDTStamp);
        }

        // Events that fail isValid are dropped silently, and nothing is recorded for their server
        // id.
        if (event.isValid()) {
            if (updateAttendees) {
                if (atteendeesOnly) {
                    result.addChangedAttendeeEvent(event);
                } else {
                    result.addChangedEvent(event);
                }
            } else {
                result.addAddedEvent(event);
            }
        }
    }

    /**
     * Picks the attendee status for the master event: a nonzero response type wins; otherwise adds
     * get 0 and changes map the busy status.
     */
    private int computeFlags(boolean update, int status, int responseType) {
        // handle busy status/response type of the master event
        if (responseType != 0) {
            return AirSyncDateUtils.fromResponseType(responseType);
        }
        // if that was not present in an update, we can derive from busy status
        if (!update) {
            return 0;
        }
        return AirSyncDateUtils.toAttendeeStatus(status);
    }

    /**
     * Reads one Attendee. Email and name are copied as given, and status and type codes are
     * translated to local values. Relationship is always set to 1, unlike the organizer built by
     * buildOrganizer, which gets 2.
     */
    private Attendee parseAttendee() throws EasException2.EasParseException, UnsupportedEncodingException {
        Attendee attendee = new Attendee();
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Email:
                        attendee.setEmail(readString());
                        break;
                    case Calendar_Name:
                        String tnames = readString();
                        attendee.setName(tnames);
                        break;
                    case Calendar_AttendeeStatus:
                        // EAS attendee status to the local attendee status
                        switch (readInt()) {
                            // EAS 2 maps to 4, 3 to 1, 4 to 2 and 5 to 3; any other code, such as
                            // 0 or 1, yields 0.
                            case 2:
                                attendee.setStatus(4);
                                break;
                            case 3:
                                attendee.setStatus(1);
                                break;
                            case 4:
                                attendee.setStatus(2);
                                break;
                            case 5:
                                attendee.setStatus(3);
                                break;
                            default:
                                attendee.setStatus(0);
                                break;
                        }
                        break;
                    case Calendar_AttendeeType:
                        // Type codes 1 and 2 pass through unchanged; any other code becomes 0.
                        int status;
                        switch (readInt()) {
                            case 1:
                                status = 1;
                                break;
                            case 2:
                                status = 2;
                                break;
                            default:
                                status = 0;
                                break;
                        }
                        attendee.setType(status);
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar attendee for Calendar");
            }
        }
        attendee.setRelationship(1);
        return attendee;
    }

    /**
     * Collects Attendee children in stream order, capped at MAX_ATTENDEE_COUNT; children other
     * than Attendee are skipped.
     */
    private ArrayList<Attendee> parseAttendees() throws EasException2.EasParseException, UnsupportedEncodingException {
        ArrayList<Attendee> attendees = new ArrayList<Attendee>();
        int attendeeCount = 0;
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Attendee:
                        Attendee attendee = parseAttendee();
                        // We'll count attendees and ignore those past the maximum we can save
                        if (++attendeeCount <= MAX_ATTENDEE_COUNT) {
                            attendees.add(attendee);
                        }
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar Attendees for Calendar");
            }
        }
        return attendees;
    }

    /**
     * Returns the text of the last Data child with each CRLF pair turned into LF, so "a\r\nb"
     * becomes "a\nb". Without Data it returns an empty string, which still overwrites any
     * description set earlier.
     */
    private String parseBody() throws EasException2.EasParseException, UnsupportedEncodingException {
        String body = null;
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case AirSyncBase_Data:
                        body = readString();
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse AirSync Body for Calendar");
            }
        }

        if (body == null) {
            return "";
        } else {
            return body.replace("\r\n", "\n");
        }
    }

    /**
     * Returns null only when both name and email are absent. Otherwise it returns an attendee with
     * relationship 2, type 1 and status 1 that carries whichever of the two values exist.
     */
    private Attendee buildOrganizer(String organizerName, String organizerEmail) {
        Attendee organizer;
        if (organizerName == null && organizerEmail == null) {
            organizer = null;
        } else {
            organizer = new Attendee();
            if (organizerName != null) {
                organizer.setName(organizerName);
            }

            if (organizerEmail != null) {
                organizer.setEmail(organizerEmail);
            }

            organizer.setRelationship(2);
            organizer.setType(1);
            organizer.setStatus(1);
        }

        return organizer;
    }

    /**
     * Gathers the recurrence fields, leaving -1 (or null for Until) for absent ones, and hands
     * them all to buildRecurrence, whose result may be null.
     */
    private String parseRecurrence() throws EasException2.EasParseException, UnsupportedEncodingException {
        int type = -1;
        int occurrences = -1;
        int interval = -1;
        int dow = -1;
        int dom = -1;
        int wom = -1;
        int moy = -1;
        String until = null;

        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Type:
                        type = readInt();
                        break;
                    case Calendar_DayOfWeek:
                        dow = readInt();
                        break;
                    case Calendar_Interval:
                        interval = readInt();
                        break;
                    case Calendar_Occurrences:
                        occurrences = readInt();
                        break;
                    case Calendar_DayOfMonth:
                        dom = readInt();
                        break;
                    case Calendar_WeekOfMonth:
                        wom = readInt();
                        break;
                    case Calendar_MonthOfYear:
                        moy = readInt();
                        break;
                    case Calendar_Until:
                        until = readString();
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar Recurrence for Calendar");
            }
        }

        return AirSyncDateUtils.buildRecurrence(type, occurrences, interval, dow, dom, wom, moy, until);
    }

    // EAS sensitivity to the event's access level
    private int mapSensitivity(int sensitivity) {
        // Code 1 becomes 3, 2 stays 2 and 3 becomes 1; any other code, including 0, yields 0.
        int access = 0;

        switch (sensitivity) {
            case 1:
                access = 3;
                break;
            case 2:
                access = 2;
                break;
            case 3:
                access = 1;
                break;
            default:
                break;
        }

        return access;
    }

    /**
     * Walks the Exceptions element and builds each Exception child against the master event. Every
     * child receives the same attendees list, reminder, status, times and zone, and because Java
     * passes these by value, a child that reassigns its scalars does not change what the next
     * child gets.
     */
    private void parseExceptions(EventDetails masterEvent, ArrayList<Attendee> attendees, int reminder,
                                 int status, Long startTime, Long endTime, TimeZone tz) throws EasException2.EasParseException, UnsupportedEncodingException {
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Exception:
                        parseException(masterEvent, attendees, reminder, status, startTime, endTime, tz);
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar Exceptions for Calendar");
            }
        }
    }

    /**
     * Builds one EventExtension for a recurrence instance. It starts from the parent's organizer,
     * title, description, original all-day flag, location, access level and sync id as they stand
     * when this element is reached, then overrides them with the instance's own children.
     */
    private void parseException(EventDetails parentEvent, ArrayList<Attendee> attendees, int reminder, int status, Long startTime, Long endTime, TimeZone tz)
            throws EasException2.EasParseException, UnsupportedEncodingException {
        EventExtension exception = new EventExtension();
        exception.setOrganizer(parentEvent.getOrganizer());
        exception.setTitle(parentEvent.getTitle());
        exception.setDescription(parentEvent.getDescription());
        exception.setOriginalAllDay(parentEvent.getAllDay());
        exception.setLocation(parentEvent.getLocation());
        exception.setAccessLevel(parentEvent.getAccessLevel());
        exception.setHasAttendeeData(0);
        exception.setOriginalSyncId(parentEvent.getSyncId());

        // allDay starts at 0 rather than the parent's value, so setTimeRange gets 0 unless the
        // instance sends AllDayEvent itself.
        int allDay = 0;
        // This is the sync id suffix used when neither ExceptionStartTime nor InstanceId carried a
        // usable time.
        String originalInstanceTime = "_noStartTime";

        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Deleted:
                        // Only the exact string "1" marks the instance as deleted, giving status
                        // 2; any other value leaves the status untouched.
                        if (TextUtils2.contentEquals("1", readString())) {
                            exception.setStatus(2);
                        }
                        break;
                    case Calendar_ExceptionStartTime:
                        long start = readLong();
                        if (-1 != start) {
                            exception.setOriginalInstanceTime(start);
                            originalInstanceTime = AirSyncDateUtils.formatInstanceTime(start);
                        }
                        break;
                    // Handled like ExceptionStartTime; whichever of the two comes last sets the
                    // original instance time and the sync id suffix.
                    case AirSyncBase_InstanceId:
                        long inst = readLong();
                        if (-1 != inst) {
                            exception.setOriginalInstanceTime(inst);
                            originalInstanceTime = AirSyncDateUtils.formatInstanceTime(inst);
                        }
                        break;
                    case Calendar_StartTime:
                        long exStartTime = readLong();
                        if (-1 != exStartTime) {
                            // This reassigns only the method parameter, so the master event and
                            // later exceptions keep their own start.
                            startTime = exStartTime;
                        }
                        break;
                    case Calendar_EndTime:
                        long exEndTime = readLong();
                        if (-1 != exEndTime) {
                            endTime = exEndTime;
                        }
                        break;
                    case Calendar_Subject:
                        exception.setTitle(readString());
                        break;
                    case Calendar_Location:
                        exception.setLocation(readString());
                        break;
                    case AirSyncBase_Location:
                        AirSyncBaseParser parser = new AirSyncBaseParser(this);
                        Location2 loc = parser.parseLocation();
                        exception.setLocation(loc.getDisplayName());
                        exception.addProperty("location", loc.toJson());
                        break;
                    case Calendar_BusyStatus:
                        // This reassignment is also local and only affects the status given below
                        // to the matching attendee of this instance.
                        status = readInt();
                        break;
                    case Calendar_Recurrence:
                        String rrule = parseRecurrence();
                        // Unlike the master event, an empty rule string is ignored here as well as
                        // null.
                        if (!TextUtils2.isEmpty(rrule)) {
                            exception.setRrule(rrule);
                        }
                        break;
                    case Calendar_Sensitivity:
                        exception.setAccessLevel(mapSensitivity(readInt()));
                        break;
                    case Calendar_Body:
                        String desc = readString();
                        exception.setDescription(desc);
                        break;
                    case AirSyncBase_Body:
                        String body = parseBody();
                        exception.setDescription(body);
                        break;
                    case Calendar_AllDayEvent:
                        allDay = readInt();
                        exception.setAllDay(allDay);
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar Exception for Calendar");
            }
        }

        // A parent sync id "abc" with no instance time gives "abc__noStartTime"; otherwise the
        // formatted time follows the underscore.
        String syncId = parentEvent.getSyncId() + "_" + originalInstanceTime;
        exception.setSyncId(syncId);
        exception.setTimeRange(startTime, endTime, allDay, tz);
        // An invalid instance is dropped together with its attendees and reminder.
        if (exception.isValid()) {
            parentEvent.addException(exception);

            // These are the master's own Attendee objects, so setting the status of the matching
            // entry also changes it in the master list and in later exceptions. An attendee with
            // no email never matches, because equalsIgnoreCase returns false for null.
            if (attendees != null) {
                for (Attendee a : attendees) {
                    String email = a.getEmail();
                    // Add ourselves and set our status appropriately
                    if (collectionId.equalsIgnoreCase(email)) {
                        a.setStatus(AirSyncDateUtils.toAttendeeStatus(status));
                    }
                    exception.addAttendee(a);
                }
            }

            // Only positive reminders are copied, so a 0-minute reminder on the master is not
            // applied to exceptions.
            if (reminder > 0) {
                exception.setReminder(reminder);
            }
        }
    }

    /**
     * Joins Category texts, each followed by a backslash, so "Work" and "Home" give "Work\Home\".
     * With no categories it returns an empty string.
     */
    private String parseCategories() throws EasException2.EasParseException, UnsupportedEncodingException {
        StringBuilder catsString = new StringBuilder();
        while (END != nextType()) {
            EasTag tag = readTag();
            if (tag != null) {
                switch (tag) {
                    case Calendar_Category:
                        String s = readString();
                        catsString.append(s);
                        catsString.append("\\"); // separator
                        break;
                    default:
                        skip();
                        break;
                }
            } else {
                throw new EasException2.EasParseException("the eas tag is null when parse Calendar Exceptions for Calendar");
            }
        }
        return catsString.toString();
    }
}
