package com.eldaren.email.exchange;

import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exchange.eas.sync.mail.SyncCommands;
import com.eldaren.email.exchange.eas.sync.mail.SyncResult2;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.platform.android.AndroidResources;
import com.eldaren.email.send.Session;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.MessageMeta2;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An Exchange ActiveSync session. As a Session its status is what the server offers (protocol
 * versions and commands) and disconnecting shuts the client down.
 */
public interface EasApi extends Session {
    /**
     * The server's protocol versions, then its supported commands.
     */
    String[] getServerInfo() throws IOException;

    /**
     * One Sync of an email folder: the server changes since the request's sync key.
     */
    SyncResult2 syncEmail(SyncCommands.SyncFetchRequest request) throws EasStatusException, RetryException, IOException;

    void shutdown();

    @Override
    default String[] getStatus() throws IOException {
        return getServerInfo();
    }

    @Override
    default void disconnect() {
        shutdown();
    }

    /**
     * The meeting mail for an event: an invitation (0x20) or cancellation (0x40) to the attendees
     * other than the account, or a reply (accept 0x80, decline 0x100, tentative 0x200) to the
     * organizer, with the event as an iCalendar (RFC 5545) text/calendar part. The type becomes
     * the message flags. Null when there is no one to send to or the type is none of these.
     */
    static SendContext buildMeetingMessage(CalendarEvent event, int type, String uid, MessageMeta2 account) {
        return buildMeetingMessage(event, type, uid, account, null);
    }

    /**
     * As above; a non-null attendee makes that attendee the only recipient (and the only ATTENDEE
     * line), as for the cancellation sent to a removed attendee.
     */
    static SendContext buildMeetingMessage(CalendarEvent event, int type, String uid, MessageMeta2 account, String attendee) {
        String self = account.getSender();
        String title = event.getTitle() == null ? "" : event.getTitle();
        AndroidResources res = AndroidResources.getInstance();
        String method;
        String subject;
        switch (type) {
            case 0x20: method = "REQUEST"; subject = title; break;
            case 0x40: method = "CANCEL"; subject = res.getMeetingCanceled(title); break;
            case 0x80: method = "REPLY"; subject = res.getMeetingAccepted(title); break;
            case 0x100: method = "REPLY"; subject = res.getMeetingDeclined(title); break;
            case 0x200: method = "REPLY"; subject = res.getMeetingTentative(title); break;
            default: return null;
        }

        List<EmailAddress> to = new ArrayList<EmailAddress>();
        List<String> attendeeLines = new ArrayList<String>();
        if ("REPLY".equals(method)) {
            if (event.getOrganizer() == null) {
                return null;
            }
            to.add(new EmailAddress(event.getOrganizer()));
            String partStat = type == 0x80 ? "ACCEPTED" : type == 0x100 ? "DECLINED" : "TENTATIVE";
            attendeeLines.add("ATTENDEE;PARTSTAT=" + partStat + cnParam(account.getTitle()) + ":mailto:" + self);
        } else if (attendee != null) {
            to.add(new EmailAddress(attendee));
            attendeeLines.add("ATTENDEE;ROLE=REQ-PARTICIPANT:mailto:" + attendee);
        } else {
            for (Attendee a : event.getAttendees()) {
                if (a.getEmail() == null || a.getEmail().equalsIgnoreCase(self)) {
                    continue;
                }
                to.add(new EmailAddress(a.getEmail(), a.getName()));
                attendeeLines.add("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE"
                        + cnParam(a.getName()) + ":mailto:" + a.getEmail());
            }
        }
        if (to.isEmpty()) {
            return null;
        }

        boolean allDay = event.getAllDay() != null && event.getAllDay() != 0;
        List<String> ics = new ArrayList<String>();
        ics.add("BEGIN:VCALENDAR");
        ics.add("VERSION:2.0");
        ics.add("PRODID:-//com.eldaren.email//EN");
        ics.add("METHOD:" + method);
        ics.add("BEGIN:VEVENT");
        if (uid != null) {
            ics.add("UID:" + uid);
        }
        ics.add("DTSTAMP:" + icsTime(System.currentTimeMillis(), false));
        if (event.getOriginalInstanceTime() != null) {
            ics.add("RECURRENCE-ID:" + icsTime(event.getOriginalInstanceTime(), false));
        }
        if (event.getDtStart() != null) {
            ics.add("DTSTART" + (allDay ? ";VALUE=DATE:" : ":") + icsTime(event.getDtStart(), allDay));
        }
        if (event.getDtEnd() != null) {
            ics.add("DTEND" + (allDay ? ";VALUE=DATE:" : ":") + icsTime(event.getDtEnd(), allDay));
        } else if (event.getDuration() != null) {
            // The calendar keeps timed spans as "P90M"; RFC 5545 wants the time part as "PT90M".
            String duration = event.getDuration();
            ics.add("DURATION:" + (duration.endsWith("D") || duration.startsWith("PT") ? duration : "PT" + duration.substring(1)));
        }
        if (event.getRrule() != null && event.getOriginalInstanceTime() == null) {
            ics.add("RRULE:" + event.getRrule());
        }
        ics.add("SUMMARY:" + icsText(title));
        if (event.getLocation() != null) {
            ics.add("LOCATION:" + icsText(event.getLocation()));
        }
        if (event.getDescription() != null && !"REPLY".equals(method)) {
            ics.add("DESCRIPTION:" + icsText(event.getDescription()));
        }
        if (event.getOrganizer() != null) {
            ics.add("ORGANIZER:mailto:" + event.getOrganizer());
        }
        ics.addAll(attendeeLines);
        if ("CANCEL".equals(method)) {
            ics.add("STATUS:CANCELLED");
        }
        ics.add("END:VEVENT");
        ics.add("END:VCALENDAR");
        StringBuilder calendar = new StringBuilder();
        for (String line : ics) {
            calendar.append(fold(line)).append("\r\n");
        }
        byte[] content = calendar.toString().getBytes(StandardCharsets.UTF_8);

        // The text body tells when and where, as the invitation cards do.
        StringBuilder text = new StringBuilder();
        if (event.getDtStart() != null) {
            DateFormat format = allDay ? DateFormat.getDateInstance() : DateFormat.getDateTimeInstance();
            if (allDay) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            String when = format.format(new Date(event.getDtStart()));
            boolean recurring = event.getRrule() != null;
            text.append(allDay ? (recurring ? res.getMeetingAllDayRecurring(when) : res.getMeetingAllDay(when))
                    : (recurring ? res.getMeetingRecurring(when) : res.getMeetingWhen(when))).append("\n");
        }
        if (event.getLocation() != null) {
            text.append(res.getMeetingWhere(event.getLocation())).append("\n");
        }
        if (event.getDescription() != null && !"REPLY".equals(method)) {
            text.append("\n").append(event.getDescription());
        }

        // The send dto's fields are named apart from what they carry (see MetaConverter.toMessageMeta).
        SendContext context = SendContext.createDefault();
        MailMessage message = context.getMessage();
        message.setSubject(self);
        message.setSender(EmailAddress.formatAddresses(new EmailAddress[]{new EmailAddress(self, account.getTitle())}));
        message.setReplyTo(EmailAddress.formatAddresses(to.toArray(new EmailAddress[0])));
        message.setConversationId(subject);
        message.setTimestamp(System.currentTimeMillis());
        message.setAttachmentCount(type);
        message.setFolderPath(AddressUtils.preview(text.toString(), false));
        context.getMailbox().setLegacyDn(text.toString());

        MessageDetail part = new MessageDetail();
        part.setItemKey("invite.ics");
        part.setParentKey("text/calendar; method=" + method);
        part.setImportance((short) 2);
        part.setContent(content);
        part.setContentLength((long) content.length);
        part.setLastModified((long) content.length);
        context.addAttachment(part);
        return context;
    }

    /**
     * UTC date-time "yyyyMMdd'T'HHmmss'Z'", or the date alone for all-day values.
     */
    private static String icsTime(long time, boolean dateOnly) {
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * TEXT value escaping of RFC 5545 3.3.11.
     */
    private static String icsText(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static String cnParam(String name) {
        return name == null || name.isEmpty() ? "" : ";CN=\"" + name.replace("\"", "") + "\"";
    }

    /**
     * Folds a content line into lines of at most 75 octets (RFC 5545 3.1), never inside a
     * character.
     */
    private static String fold(String line) {
        StringBuilder folded = new StringBuilder();
        int octets = 0;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (octets + size > 75) {
                folded.append("\r\n ");
                octets = 1;
            }
            folded.appendCodePoint(cp);
            octets += size;
            i += Character.charCount(cp);
        }
        return folded.toString();
    }
}
