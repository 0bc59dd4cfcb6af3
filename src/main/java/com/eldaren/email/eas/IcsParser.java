package com.eldaren.email.eas;

import com.eldaren.email.contact.DateParser;
import com.eldaren.email.contact.Folder;
import com.eldaren.email.contact.Mailbox;
import com.eldaren.email.contact.Property;
import com.eldaren.email.contact.ServerAccount;
import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.exchange.EasApi;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageMeta2;
import com.eldaren.email.send.dto.SendContext;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the first VEVENT of an iCalendar file (an event shared from the calendar app) into a
 * CalendarEvent. contact.IcsParser does the tokenizing: components are Folders, their lines
 * Mailboxes (name, value in getId) and the line parameters Properties.
 */
public class IcsParser {

    /**
     * Null when the stream holds no VEVENT.
     */
    public static CalendarEvent parse(InputStream input) {
        ServerAccount calendar = new com.eldaren.email.contact.IcsParser(input).parse();
        Folder vevent = calendar.findFolder("VEVENT");
        if (vevent == null) {
            Logger2.w("IcsParser", "no VEVENT in the ics file");
            return null;
        }

        CalendarEvent event = new CalendarEvent();
        event.setTitle(valueOf(vevent, "SUMMARY"));
        event.setLocation(valueOf(vevent, "LOCATION"));
        event.setDescription(valueOf(vevent, "DESCRIPTION"));
        event.setOrganizer(stripMailto(valueOf(vevent, "ORGANIZER")));
        event.setRrule(valueOf(vevent, "RRULE"));

        // A DTSTART of VALUE=DATE (yyyyMMdd only) makes an all-day event.
        Mailbox start = vevent.findMailbox("DTSTART");
        Mailbox end = vevent.findMailbox("DTEND");
        int allDay = start != null && start.getId() != null && start.getId().trim().length() == 8 ? 1 : 0;
        TimeZone zone = zoneOf(start);
        event.setAllDay(allDay);
        event.setTimeRange(parseTime(start, zone), parseTime(end, zone), allDay, zone);

        List<Mailbox> attendees = vevent.findMailboxesIgnoreCase("ATTENDEE");
        if (attendees != null) {
            for (Mailbox line : attendees) {
                Attendee attendee = new Attendee();
                attendee.setEmail(stripMailto(line.getId()));
                Property name = line.findProperty("CN");
                if (name != null) {
                    attendee.setName(name.getValue());
                }
                event.addAttendee(attendee);
            }
        }
        event.setHasAttendeeData(attendees != null ? 1 : 0);
        return event;
    }

    /**
     * The reply to a received meeting request (response 1 accept, 2 tentative, 3 decline, as
     * MailHelper.toPriorityFlag maps them), read from the message's meeting info (the packed
     * DTSTART, DTEND, LOC, ORGMAIL, UID) and subject. Null when there is no organizer to
     * reply to or the response maps to no reply.
     */
    public static SendContext parse(MailMessage headers, MessageMeta2 account, int response) {
        // In the send dto the meeting info is held in toAddress and the subject in conversationId.
        HeaderParams info = new HeaderParams(headers.getToAddress());
        CalendarEvent event = new CalendarEvent();
        event.setTitle(headers.getConversationId());
        event.setLocation(info.getParam("LOC"));
        EmailAddress organizer = info.getParam("ORGMAIL") != null ? EmailAddress.parseFirst(info.getParam("ORGMAIL")) : null;
        event.setOrganizer(organizer != null ? organizer.getAddress() : null);
        // ALLDAY is not carried over: the EAS times are instants (the organizer's midnight in
        // UTC), which a date-only value in UTC could shift by a day.
        event.setDtStart(meetingTime(info.getParam("DTSTART")));
        event.setDtEnd(meetingTime(info.getParam("DTEND")));
        return EasApi.buildMeetingMessage(event, MailHelper.toPriorityFlag(response), info.getParam("UID"), account);
    }

    /**
     * Meeting info times are EAS UTC times ("2024-01-01T09:00:00.000Z"); null when missing or
     * unreadable.
     */
    private static Long meetingTime(String value) {
        Calendar time = value != null ? DateParser.parseExtendedDate(value) : null;
        return time != null ? time.getTimeInMillis() : null;
    }

    private static String valueOf(Folder component, String name) {
        Mailbox line = component.findMailbox(name);
        return line != null ? line.getId() : null;
    }

    /**
     * "mailto:a@b.c" gives "a@b.c"; other values are returned as they are.
     */
    private static String stripMailto(String value) {
        if (value != null && value.toLowerCase(Locale.US).startsWith("mailto:")) {
            return value.substring("mailto:".length());
        }
        return value;
    }

    /**
     * The zone named by the line's TZID parameter, else the device zone.
     */
    private static TimeZone zoneOf(Mailbox line) {
        Property tzid = line != null ? line.findProperty("TZID") : null;
        return tzid != null && tzid.getValue() != null ? TimeZone.getTimeZone(tzid.getValue()) : TimeZone.getDefault();
    }

    /**
     * Accepts the three iCalendar forms: UTC ("20240101T090000Z"), local to the zone
     * ("20240101T090000") and a date ("20240101"). Null when missing or unreadable.
     */
    private static Long parseTime(Mailbox line, TimeZone zone) {
        if (line == null || line.getId() == null) {
            return null;
        }
        String value = line.getId().trim();
        SimpleDateFormat format;
        if (value.endsWith("Z")) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(AirSyncDateUtils.UTC);
        } else if (value.length() == 8) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setTimeZone(zone);
        } else {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            format.setTimeZone(zone);
        }
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            Logger2.w("IcsParser", "can not parse the time %s", value);
            return null;
        }
    }
}
