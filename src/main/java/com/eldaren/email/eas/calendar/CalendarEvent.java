/*
 * Models one calendar event as a serializable bean of nullable column values plus an attendee
 * list. setTimeRange derives the start, end, time zone and duration fields from raw times, and it
 * reads the recurrence rule, so that rule must be set first. isValid checks the finished event
 * and, when debug logging is on, logs every non-null field through logInvalid before rejecting it.
 * toString dumps the whole object, subclass lists included, as pretty-printed JSON. EventDetails
 * and EventExtension extend it with their own lists.
 */
package com.eldaren.email.eas.calendar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.eldaren.email.log.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarEvent implements Serializable {

    /**
     * Final and shared: getAttendees hands out this same list, so changes made by callers show up
     * here and in toString.
     */
    protected final List<Attendee> attendees = new ArrayList<Attendee>();

    private Long eventId;
    private Integer deleted;
    private Integer dirty;
    private String syncVersion;
    private Integer status;
    private Integer accessLevel;
    private Integer availability;
    private Integer hasAlarm;

    private Long calendarId;
    private String syncId; //column _SYNC_ID
    private String syncClientId; //column EVENT_SYNC_CLIENT_ID_COLUMN

    private String organizer;//column ORGANIZER
    private Integer hasAttendeeData; //column HAS_ATTENDEE_DATA
    private String description; //column DESCRIPTION
    private String title;  //column TITLE
    private String location; //column EVENT_LOCATION
    private Integer allDay; //column ALL_DAY
    private String rrule;

    /** TimeZone and time **/
    private String timeZone; //column EVENT_TIMEZONE
    private Long dtStart; //column DTSTART
    private Long dtEnd; //column DTEND
    private Long lastDate;
    private String duration;

    /**
     * A non-null value marks the event as an exception to a recurring series, which changes the
     * rules isValid applies.
     */
    private Long originalInstanceTime;
    private String originalSyncId;
    private Integer originalAllDay;
    private String savedTimeZone;

    private Integer selfAttendeeStatus;

	/**
	 * Starts at -1. setReminder writes to this same field, and getResponseStatus unboxes it to
	 * int.
	 */
	private Integer responseStatus = -1;

	public List<Attendee> getAttendees() {
		return attendees;
	}
	public int getResponseStatus() {
		return responseStatus;
	}

	/**
	 * Does nothing when start is null. All-day events are moved to midnight UTC of their local
	 * date, keep their real zone in savedTimeZone and use "UTC" as timeZone. Recurring events,
	 * those with an rrule already set, get a duration instead of an end. Other events get dtEnd
	 * and lastDate equal to the end.
	 */
	public void setTimeRange(Long start, Long end, int isAllDay, TimeZone eventTimeZone) {
    	if (start != null) {
    		// A missing end defaults to 30 minutes after start, which is 1,800,000 ms.
    		if (end == null)
    			end = start + TimeUnit.MINUTES.toMillis(30);
	    	// Both ends are truncated to their own local date, so a 23:30 end in the event zone
	    	// still counts as that same day.
	    	if (isAllDay != 0) {
	    		start = toUtcStartOfDay(start, eventTimeZone);
	    		end = toUtcStartOfDay(end, eventTimeZone);
	    		setSavedTimeZone(eventTimeZone.getID());
	    		setTimeZone(TimeZone.getTimeZone("UTC").getID());
	    	} else {
	    		setTimeZone(eventTimeZone.getID());
	    	}
	    	setDtStart(start);
	    	// Reads rrule at this point, so setRrule has to run before setTimeRange, or a
	    	// recurring event ends up with dtEnd rather than a duration.
	    	if (getRrule() != null) {
	    		// Whole days for all-day events: start and end two days apart give 172,800,000 ms,
	    		// which becomes "P2D". A timed 90-minute span gives "P90M". isValid requires the
	    		// "D" suffix for all-day events.
	    		if (isAllDay != 0)
	    			setDuration("P" + TimeUnit.MILLISECONDS.toDays(end - start) + "D");
	    		else
	    			setDuration("P" + TimeUnit.MILLISECONDS.toMinutes(end - start) + "M");					
	    	} else {
	    		// lastDate mirrors dtEnd only for non-recurring events; the recurring branch
	    		// leaves both untouched.
	    		setDtEnd(end);
	    		setLastDate(end);
	    	}
    	}
    }

    /**
     * Checks run in order and the first failure logs its reason and falls through to false. Every
     * event needs dtStart. Non-exceptions also need syncClientId and either dtEnd or duration.
     * Exceptions need dtEnd. When a duration is present on an all-day event, it must end in "D",
     * so allDay=1 with "P90M" returns false without logging.
     */
    public boolean isValid() {
        final boolean isException = getOriginalInstanceTime() != null;
        if (getDtStart() == null) {
            logInvalid("DTSTART missing");
        } else if (!isException && getSyncClientId() == null) {
            logInvalid("_SYNC_DATA missing");
        } else if (!isException && getDtEnd() == null && getDuration() == null) {
            // we must have either a DTEND or DURATION if we're not creating an exception...
            logInvalid("DTEND/DURATION missing");
        } else if (isException && getDtEnd() == null) {
        	logInvalid("Exception missing DTEND");
        } else if (getDuration() != null) {
        	final String duration = getDuration();
        	if (duration == null)
        		return false;
        	if (getAllDay() != null) {
        		Integer allDay = getAllDay();
        		if (allDay != null && allDay != 0) {
        			if (!duration.endsWith("D")) {
        				return false;
        			}
        		}
        	}
        	return true;
        } else return true;
        // Reached only from the logInvalid branches above.
        return false;
    }

    /**
     * Builds the message only when Logger2.DEBUG is set. Each non-null field is appended as its
     * column label directly followed by its value, in a fixed order.
     */
    private void logInvalid(String msg) {
        if (Logger2.DEBUG) {
            StringBuilder sb = new StringBuilder("Event invalid, " + msg + ", skipping: Columns = ");
            if (getEventId() != null)
                sb.append("_ID").append(getEventId());
            if (getSyncVersion() != null)
                sb.append("EVENT_SYNC_VERSION").append(getSyncVersion());
            if (getOrganizer() != null)
                sb.append("ORGANIZER").append(getOrganizer());
            if (getTitle() != null)
                sb.append("TITLE").append(getTitle());
            if (getLocation() != null)
                sb.append("EVENT_LOCATION").append(getLocation());
            if (getAccessLevel() != null)
                sb.append("ACCESS_LEVEL").append(getAccessLevel());
            if (getAllDay() != null)
                sb.append("ALL_DAY").append(getAllDay());
            if (getAvailability() != null)
                sb.append("AVAILABILITY").append(getAvailability());
            if (getCalendarId() != null)
                sb.append("CALENDAR_ID").append(getCalendarId());
            if (getDeleted() != null)
                sb.append("DELETED").append(getDeleted());
            if (getDirty() != null)
                sb.append("DIRTY").append(getDirty());
            if (getDescription() != null)
                sb.append("DESCRIPTION").append(getDescription());
            if (getDtEnd() != null)
                sb.append("DTEND").append(getDtEnd());
            if (getDtStart() != null)
                sb.append("DTSTART").append(getDtStart());
            if (getDuration() != null)
                sb.append("DURATION").append(getDuration());
            if (getHasAlarm() != null)
                sb.append("HAS_ALARM").append(getHasAlarm());
            if (getHasAttendeeData() != null)
                sb.append("HAS_ATTENDEE_DATA").append(getHasAttendeeData());
            if (getLastDate() != null)
                sb.append("LAST_DATE").append(getLastDate());
            if (getOriginalAllDay() != null)
                sb.append("ORIGINAL_ALL_DAY").append(getOriginalAllDay());
            if (getOriginalInstanceTime() != null)
                sb.append("ORIGINAL_INSTANCE_TIME").append(getOriginalInstanceTime());
            if (getOriginalSyncId() != null)
                sb.append("ORIGINAL_SYNC_ID").append(getOriginalSyncId());
            if (getRrule() != null)
                sb.append("RRULE").append(getRrule());
            if (getSavedTimeZone() != null)
                sb.append("EVENT_SAVED_TIMEZONE_COLUMN").append(getSavedTimeZone());
            if (getSelfAttendeeStatus() != null)
                sb.append("SELF_ATTENDEE_STATUS").append(getSelfAttendeeStatus());
            if (getStatus() != null)
                sb.append("STATUS").append(getStatus());
            if (getSyncClientId() != null)
                sb.append("EVENT_SYNC_CLIENT_ID_COLUMN").append(getSyncClientId());
            if (getSyncId() != null)
                sb.append("_SYNC_ID").append(getSyncId());
            if (getTimeZone() != null)
                sb.append("EVENT_TIMEZONE").append(getTimeZone());

            Logger2.d(Logger2.LogCategory.EAS, sb.toString());
        }
    }

    /**
     * Keeps the calendar date seen in timeZone and returns midnight of that date in UTC, which is
     * the form setTimeRange stores for all-day events.
     */
    private static long toUtcStartOfDay(long timestamp, TimeZone timeZone) {
        return toStartOfDayInZone(timestamp, timeZone, TimeZone.getTimeZone("UTC"));
    }


    /**
     * Reads year, month and day of the timestamp as seen in from, then builds midnight of that
     * same date in target. An instant at 23:30 in a UTC-5 zone is 04:30 UTC on the next day, but
     * the result is midnight UTC of the earlier date.
     */
    public static long toStartOfDayInZone(final long timestamp, final TimeZone from,
            final TimeZone target) {
        // first of all, turn the timestamp into a GregorianCalendar
        GregorianCalendar ordinalCal = new GregorianCalendar(from);
        ordinalCal.setTimeInMillis(timestamp);
        // A new GregorianCalendar starts at the current time, so every field below the date has to
        // be overwritten.
        GregorianCalendar utcCal = new GregorianCalendar(target);
        utcCal.set(ordinalCal.get(Calendar.YEAR), ordinalCal.get(Calendar.MONTH),
                ordinalCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // set(year, month, day, h, m, s) leaves milliseconds untouched, and without this line the
        // current time's milliseconds would leak into the result.
        utcCal.set(Calendar.MILLISECOND, 0);
        return utcCal.getTimeInMillis();
    }

    /**
     * Appends with no duplicate check; EventDetails.writeAttendees calls this for each attendee it
     * writes.
     */
    public void addAttendee(Attendee attendee) {
        this.attendees.add(attendee);
    }

    public void setResponseStatus(final Integer responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Integer getAllDay() {
        return allDay;
    }

    public void setAllDay(Integer allDay) {
        this.allDay = allDay;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Long getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Long dtEnd) {
        this.dtEnd = dtEnd;
    }

    public Long getDtStart() {
        return dtStart;
    }

    public void setDtStart(Long dtStart) {
        this.dtStart = dtStart;
    }

    public Long getOriginalInstanceTime() {
        return originalInstanceTime;
    }

    public void setOriginalInstanceTime(Long originalInstanceTime) {
        this.originalInstanceTime = originalInstanceTime;
    }

    public String getSyncClientId() {
        return syncClientId;
    }

    public void setSyncClientId(String syncClientId) {
        this.syncClientId = syncClientId;
    }

    public Long getLastDate() {
        return lastDate;
    }

    public void setLastDate(Long lastDate) {
        this.lastDate = lastDate;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public Integer getOriginalAllDay() {
        return originalAllDay;
    }

    public void setOriginalAllDay(Integer originalAllDay) {
        this.originalAllDay = originalAllDay;
    }

    public String getSavedTimeZone() {
        return savedTimeZone;
    }

    public void setSavedTimeZone(String savedTimeZone) {
        this.savedTimeZone = savedTimeZone;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public Integer getHasAttendeeData() {
        return hasAttendeeData;
    }

    public void setHasAttendeeData(Integer hasAttendeeData) {
        this.hasAttendeeData = hasAttendeeData;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(Integer accessLevel) {
        this.accessLevel = accessLevel;
    }

    public Integer getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(Integer hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    /**
     * The reminder's minutes before the start live in responseStatus, which insertEvent writes to
     * Reminders.MINUTES and CalendarUpSyncCommand sends as Calendar_Reminder.
     */
    public void setReminder(int minutes) {
        this.responseStatus = minutes;
    }

    public Integer getAvailability() {
        return availability;
    }

    public void setAvailability(Integer availability) {
        this.availability = availability;
    }

    public String getOriginalSyncId() {
        return originalSyncId;
    }

    public void setOriginalSyncId(String originalSyncId) {
        this.originalSyncId = originalSyncId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(Long calendarId) {
        this.calendarId = calendarId;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Integer getDirty() {
        return dirty;
    }

    public void setDirty(Integer dirty) {
        this.dirty = dirty;
    }

    public String getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(String syncVersion) {
        this.syncVersion = syncVersion;
    }

    public Integer getSelfAttendeeStatus() {
        return selfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(Integer selfAttendeeStatus) {
        this.selfAttendeeStatus = selfAttendeeStatus;
    }

    @Override
    public String toString() {
        // Gson serializes every field reflectively, including the attendee list and any subclass
        // lists, and a new instance is built on each call.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

}
