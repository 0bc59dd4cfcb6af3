/*
 * Writes a mailbox's pending local calendar changes into one calendar folder's part of an AirSync
 * Sync request, encoded as WBXML: created events become Add entries, updated events Change entries
 * and deleted events Delete entries. writeRequest drives the pass and shares the commandsOpen flag
 * with the entry writers, so the first entry opens the Commands element and writeRequest closes it
 * once at the end. Each entry's payload comes from writeItemData, which picks tags and content by
 * protocol version (below 120, below 160, 160 and up) and by whether the data describe one
 * exception of a recurring event. Below 160 an updated event carries its exceptions nested inside
 * its own Change. From 160 each changed exception is a separate Change or Delete, addressed by the
 * series id and an instance id.
 */
package com.eldaren.email.sync.calendar;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.calendar.Attendee;
import com.eldaren.email.eas.calendar.CalendarEvent;
import com.eldaren.email.eas.calendar.EventChanges;
import com.eldaren.email.eas.calendar.EventDetails;
import com.eldaren.email.eas.calendar.EventExtension;
import com.eldaren.email.eas.calendar.ExtendedProperty;
import com.eldaren.email.eas.AirSyncDateUtils;
import com.eldaren.email.eas.Command;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.eas.WbxmlWriter;
import com.eldaren.email.eas.sync.AirSyncCommand;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MessageOptions;
import com.eldaren.email.util.ical.parser.ICalDuration;
import com.eldaren.email.util.ical.parser.ICalParseException;
import com.eldaren.email.utils.common.CharsetUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarUpSyncCommand extends AirSyncCommand {
    /**
     * Default zone of the device. It is the fallback when an event names no zone, and the zone
     * that all-day times are shifted into.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    /**
     * True once the Commands start tag has been written for the current request. writeRequest
     * resets it at the start of each pass, so every request opens its own Commands element.
     */
    private boolean commandsOpen = false;
    private final String mailboxAddress;
    /**
     * The single folder this command syncs. getFolders returns it, and its address becomes
     * mailboxAddress.
     */
    private MailboxSyncParams params;
    private EventChanges calendarChanges;

    public CalendarUpSyncCommand(Command.CommandParams commandContext, MailboxSyncParams params,
            EventChanges calendarChanges) {
        super(commandContext);
        this.mailboxAddress = params.address;
        this.params = params;
        this.calendarChanges = calendarChanges;

    }
    
    @Override
    protected Collection<MailboxParams> getFolders() {
        // Returns a new list holding only params, so the base class writes exactly one folder per
        // command.
        Collection<MailboxParams> nodes = new ArrayList<MailboxParams>();
        nodes.add(params);
        return nodes;
    }

    @Override
    protected final boolean hasChanges() {
        // Whether anything is sent depends only on the change set handed to the constructor.
        return calendarChanges.hasChanges();
    }

    /**
     * Writes every pending entry for the node unless it is already completed, always in the order
     * adds, updates, deletes. It returns true when it wrote, and false for a completed node, for
     * which nothing is written.
     */
    @Override
    protected final boolean writeRequest(final WbxmlWriter wbxmlWriter, final MailboxParams node) throws UnsupportedEncodingException {
        boolean done = false;
        if (!node.isCompleted()) {
            // Reset so that the first entry of this pass opens a fresh Commands element.
            commandsOpen = false;

            for (EventDetails detail : calendarChanges.getCreatedEvents()) {
                addItem(wbxmlWriter, detail);
            }

            for (EventDetails detail : calendarChanges.getUpdatedEvents()) {
                // Below 160 the whole event, its exceptions included, goes into one Change entry.
                if(getProtocolVersion() < 160) {
                    changeItem(wbxmlWriter, detail);
                } else {
                    // From EAS 16.0 on, exceptions are sent as separate instance changes
                    if (calendarChanges.getResult(detail.getSyncId()).isDirty()) {
                        writeChange(wbxmlWriter, detail, false);
                    }

                    // Only changed exceptions are sent. Each becomes a Delete when deleted is 1 or
                    // status is 2, and a Change otherwise.
                    if (calendarChanges.getResult(detail.getSyncId()).isExceptionsDirty()) {
                        for (EventExtension ext : calendarChanges.getResult(detail.getSyncId()).getExceptions()) {
                            Integer deleted = ext.getDeleted();
                            // Example: deleted=1 and status=null gives a Delete; deleted=0 and
                            // status=2 gives a Delete; both null gives a Change.
                            boolean deletedException = deleted != null && deleted == 1 ? true : false;
                            Integer status = ext.getStatus();
                            boolean deletedStatus = status != null && status.equals(Integer.valueOf(2)) ? true : false;
                            if (!deletedException && !deletedStatus) {
                                writeChange(wbxmlWriter, ext, true);
                            } else {
                                deleteException(wbxmlWriter, ext);
                            }
                        }
                    }
                }
            }

            for (EventDetails detail : calendarChanges.getDeletedEvents()) {
                deleteItem(wbxmlWriter, detail);
            }

            // Commands is closed only if some entry opened it, so a pass with no entries writes no
            // Commands element at all.
            if (commandsOpen) {
                wbxmlWriter.endTag();
            }

            // The node counts as done even when no entry was written.
            done = true;
        }
        return done;
    }

    /**
     * Every entry writer calls this before its own start tag, so Commands appears once and before
     * the first entry.
     */
    private void ensureCommandsOpen(final WbxmlWriter wbxmlWriter) {
        if (!commandsOpen) {
            wbxmlWriter.startTag(EasTag.AirSync_Commands);
            commandsOpen = true;
        }
    }

    @Override
    protected String getCollectionName() {
        return "Calendar";
    }

    /**
     * An Add carries the client id, which lets the server's reply be matched to the local event.
     * An event without a client id is skipped and only logged, so nothing is written for it.
     */
    private void addItem(final WbxmlWriter wbxmlWriter, final EventDetails detail)
            throws UnsupportedEncodingException {
        String clientId = detail.getSyncClientId();

        if (clientId != null) {
            ensureCommandsOpen(wbxmlWriter);
            wbxmlWriter.startTag(EasTag.AirSync_Add);
            wbxmlWriter.writeTextTag(EasTag.AirSync_ClientId, clientId);
            wbxmlWriter.startTag(EasTag.AirSync_ApplicationData);
            // The client id is non-null here, so writeItemData writes the full event and not the
            // exception subset.
            writeItemData(detail, clientId, wbxmlWriter);
            wbxmlWriter.endTag().endTag();

        } else {
            Logger2.d("CalendarUpSyncCommand", "clientId is null! This should be well prepared");
        }
    }

    private void deleteItem(final WbxmlWriter wbxmlWriter, final EventDetails detail)
            throws UnsupportedEncodingException {
        // A Delete is identified by the server id alone, with no application data.
        String serverId = detail.getSyncId();
        ensureCommandsOpen(wbxmlWriter);
        wbxmlWriter.startTag(EasTag.AirSync_Delete).writeTextTag(EasTag.AirSync_ServerId, serverId).endTag();
    }

    private void deleteException(final WbxmlWriter wbxmlWriter, final EventExtension ext)
            throws UnsupportedEncodingException {
        // Addresses the series through the original sync id and adds an InstanceId formatted from
        // the original instance time, so only that one occurrence is removed.
        String serverId = ext.getOriginalSyncId();
        ensureCommandsOpen(wbxmlWriter);
        wbxmlWriter.startTag(EasTag.AirSync_Delete);
        wbxmlWriter.writeTextTag(EasTag.AirSync_ServerId, serverId);
        wbxmlWriter.writeTextTag(EasTag.AirSyncBase_InstanceId,
                AirSyncDateUtils.formatDateTime(ext.getOriginalInstanceTime()));
        wbxmlWriter.endTag();
    }

    /**
     * Path below 160: writes ServerId, then the full event data, then a nested Exceptions block
     * when the event has any. writeItemData treats a null client id as exception data, so a full
     * update needs the event's client id set.
     */
    private void changeItem(final WbxmlWriter wbxmlWriter, final EventDetails detail)
            throws UnsupportedEncodingException {
        String clientId = detail.getSyncClientId();
        String serverId = detail.getSyncId();

        ensureCommandsOpen(wbxmlWriter);
        wbxmlWriter.startTag(EasTag.AirSync_Change);
        wbxmlWriter.writeTextTag(EasTag.AirSync_ServerId, serverId);
        wbxmlWriter.startTag(EasTag.AirSync_ApplicationData);

        writeItemData(detail, clientId, wbxmlWriter);

        List<EventExtension> exceptions = detail.getExceptions();

        if(exceptions != null && !exceptions.isEmpty()) {
            writeExceptions(wbxmlWriter, exceptions);
        }
        wbxmlWriter.endTag().endTag();
    }

    /**
     * Path from 160. For an exception, ServerId is the series id and InstanceId names the
     * occurrence, and the payload is written with a null client id so that only the exception
     * fields go out. Otherwise the event's own sync id and client id are used.
     */
    private void writeChange(final WbxmlWriter wbxmlWriter, final CalendarEvent event, boolean isException)
            throws UnsupportedEncodingException {
        String clientId = event.getSyncClientId();
        String serverId = event.getSyncId();
        if(isException) {
            serverId = event.getOriginalSyncId();
        }

        ensureCommandsOpen(wbxmlWriter);
        wbxmlWriter.startTag(EasTag.AirSync_Change);
        wbxmlWriter.writeTextTag(EasTag.AirSync_ServerId, serverId);
        if(isException) {
            wbxmlWriter.writeTextTag(EasTag.AirSyncBase_InstanceId,
                    AirSyncDateUtils.formatDateTime(event.getOriginalInstanceTime()));
            wbxmlWriter.startTag(EasTag.AirSync_ApplicationData);
            writeItemData(event, null, wbxmlWriter);
        } else {
            wbxmlWriter.startTag(EasTag.AirSync_ApplicationData);
            writeItemData(event, clientId, wbxmlWriter);
        }
        wbxmlWriter.endTag().endTag();
    }

    private void writeExceptions(final WbxmlWriter wbxmlWriter, final List<EventExtension> list) throws UnsupportedEncodingException {
        // Each exception is wrapped in its own Exception element inside a single Exceptions
        // element and is written as exception data.
        wbxmlWriter.startTag(EasTag.Calendar_Exceptions);
        for(EventExtension ext : list) {
            wbxmlWriter.startTag(EasTag.Calendar_Exception);
            writeItemData(ext, null, wbxmlWriter);
            wbxmlWriter.endTag();
        }
        wbxmlWriter.endTag();
    }

    // A null clientId marks the data of an exception to a recurring event
    private void writeItemData(final CalendarEvent detail, final String clientId, final WbxmlWriter wbxmlWriter)
            throws UnsupportedEncodingException {
        // isNew means the server has not yet assigned an id. Below 120 it decides whether the
        // organizer fields are written.
        boolean isException = clientId == null ? true : false;
        boolean isNew = (detail.getSyncId() == null ? true: false);
        int protocolVersion = getProtocolVersion();
        // Null and 0 both mean not all-day.
        boolean allDay = isNonZero(detail.getAllDay());
        if(isException) {
            Integer deleted = detail.getDeleted();
            boolean deletedException = deleted != null && deleted == 1 ? true : false;

            Integer status = detail.getStatus();
            boolean deletedStatus = status != null && status.equals(Integer.valueOf(2)) ? true : false;

            // Below 160, exception data carry a Deleted flag: "1" when deleted is 1 or status is
            // 2, else "0". From 160 a deletion travels as a separate Delete, so no flag is
            // written.
            if(protocolVersion < 160) {
                if(!deletedException && !deletedStatus) {
                    wbxmlWriter.writeTextTag(EasTag.Calendar_Deleted, "0");
                } else {
                    wbxmlWriter.writeTextTag(EasTag.Calendar_Deleted, "1");
                }
            }

            Long originalInstanceTime = detail.getOriginalInstanceTime();
            if(originalInstanceTime != null) {
                // When the original occurrence was all-day, its time is shifted into the default
                // zone before formatting. ExceptionStartTime is written only below 160; from 160
                // the occurrence is named by the InstanceId the caller writes.
                boolean allDayException = isNonZero(detail.getOriginalAllDay());
                if(allDayException) {
                    originalInstanceTime = AirSyncDateUtils.shiftToTimeZone((long)originalInstanceTime, timeZone);
                }
                if(protocolVersion < 160) {
                    wbxmlWriter.writeTextTag(EasTag.Calendar_ExceptionStartTime,
                        AirSyncDateUtils.formatDateTime((long)originalInstanceTime));
                }
            } else {
                Logger2.d("CalendarUpSyncCommand", "original time is null!!!");
            }
        }

        String timezoneId;
        // All-day events use the saved zone and timed events their own zone, with the default
        // zone's id as the fallback. TimeZone.getTimeZone returns GMT for an id it does not know.
        if (allDay) {
            timezoneId = detail.getSavedTimeZone();
        } else {
            timezoneId = detail.getTimeZone();
        }
        if (timezoneId == null) {
            timezoneId = timeZone.getID();
        }
        TimeZone eventTimeZone = TimeZone.getTimeZone(timezoneId);
        // Exceptions never carry a Timezone element, and from 160 all-day events omit it as well.
        if (!isException) {
            if (!allDay || protocolVersion < 160) {
                String timezone = AirSyncDateUtils.encodeTimeZone(eventTimeZone);
                wbxmlWriter.writeTextTag(EasTag.Calendar_Timezone, timezone);
            }
        }

        wbxmlWriter.writeTextTag(EasTag.Calendar_AllDayEvent, allDay ? "1" : "0");

        long dtStart = detail.getDtStart();
        long dtEnd;
        if (detail.getDtEnd() != null) {
            dtEnd = detail.getDtEnd();
        } else {
            // Without an end time, the end is derived from the duration (one hour by default)
            long durationMillis = TimeUnit.HOURS.toMillis(1);
            // A duration that fails to parse is ignored and the one-hour default stays. Example:
            // dtStart 1000000 with no end and no duration gives dtEnd 1000000 + 3600000 = 4600000.
            if (detail.getDuration() != null) {
                ICalDuration duration = new ICalDuration();
                try {
                    duration.parse(detail.getDuration());
                    durationMillis = duration.getMillis();
                } catch (ICalParseException ex) {
                }
            }
            dtEnd = durationMillis + dtStart;
        }
        // Below 160, the start and end of an all-day event are both shifted into the default zone;
        // from 160 they are sent unshifted.
        if (allDay
                && protocolVersion < 160) {
            TimeZone utcTimeZone = this.timeZone;
            dtStart = AirSyncDateUtils.shiftToTimeZone(dtStart, utcTimeZone);
            dtEnd = AirSyncDateUtils.shiftToTimeZone(dtEnd, utcTimeZone);
        }
        wbxmlWriter.writeTextTag(EasTag.Calendar_StartTime,
                AirSyncDateUtils.formatDateTime(dtStart));
        wbxmlWriter.writeTextTag(EasTag.Calendar_EndTime, AirSyncDateUtils.formatDateTime(dtEnd));

        // DtStamp is the time of writing and is sent only below 160.
        if(protocolVersion < 160) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_DtStamp, AirSyncDateUtils.formatDateTime(System.currentTimeMillis()));
        }

        String location = detail.getLocation();

        // Location is written only when non-empty. Below 120 bare LFs become CRLF. Below 160 it is
        // a flat Location tag; from 160 it is a Location container holding a DisplayName.
        if (!TextUtils2.isEmpty(location)) {
            if (protocolVersion < 120) {
                location = CharsetUtility.replaceBareLfWithCrlf(location);
            }

            if (protocolVersion < 160) {
                wbxmlWriter.writeTextTag(EasTag.Calendar_Location, location);
            } else {
                wbxmlWriter.startTag(EasTag.AirSyncBase_Location);
                wbxmlWriter.writeTextTag(EasTag.AirSyncBase_DisplayName, location);
                wbxmlWriter.endTag();
            }
        }

        // Subject and body are written for full events and exceptions alike.
        wbxmlWriter.writeTextTag(EasTag.Calendar_Subject, detail.getTitle());

        // From 120 the description goes in an AirSyncBase Body with Type "1"; below 120 it goes in
        // the calendar Body tag.
        if (protocolVersion >= 120) {
                wbxmlWriter.startTag(EasTag.AirSyncBase_Body);
                wbxmlWriter.writeTextTag(EasTag.AirSyncBase_Type, "1");
                wbxmlWriter.writeTextTag(EasTag.AirSyncBase_Data, detail.getDescription());
                wbxmlWriter.endTag();
        } else {
            wbxmlWriter.writeTextTag(EasTag.Calendar_Body, detail.getDescription());
        }

        // Exception data end here. Recurrence, categories, reminder, attendees, busy status,
        // meeting status and sensitivity are written only for the event itself.
        if (isException) {
            return;
        }

        // OrganizerEmail is written only below 160. At 120 and up it is written for every event;
        // below 120 only for a new event.
        if ((protocolVersion >= 120 || isNew) && protocolVersion < 160) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_OrganizerEmail, detail.getOrganizer());
        }

        String rrule = detail.getRrule();
        // The recurrence is anchored at dtStart, which for an all-day event below 160 is already
        // the shifted value.
        if (rrule != null) {
            AirSyncDateUtils.writeRecurrence(rrule, dtStart, wbxmlWriter);
        }

        // Only the extended property named "categories" is used. Its value is split on
        // backslashes, and StringTokenizer drops empty pieces, so Work\Home and Work\\Home both
        // give the categories Work and Home.
        if(detail instanceof EventDetails) {
            for (ExtendedProperty property : ((EventDetails)detail).getProperties()) {
                String name = property.getName();
                String propertyValue = property.getValue();
                if (!TextUtils2.isEmpty(propertyValue)) {
                    if (name.equals("categories")) {
                        StringTokenizer st = new StringTokenizer(propertyValue, "\\");
                        if (st.countTokens() > 0) {
                            wbxmlWriter.startTag(EasTag.Calendar_Categories);
                            while (st.hasMoreTokens()) {
                                String category = st.nextToken();
                                wbxmlWriter.writeTextTag(EasTag.Calendar_Category, category);
                            }
                            wbxmlWriter.endTag();
                        }
                    }
                }
            }
        }

        // The reminder value is read from getResponseStatus. A negative value becomes 30, so every
        // full event gets a Reminder element; for example -1 becomes 30 and 15 stays 15.
        int reminder = detail.getResponseStatus();
        if (reminder < 0) {
            reminder = 30;
        }
        if (reminder <= -1) {
            reminder = -1;
        }
        if(reminder >= 0) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_Reminder, Integer.toString(reminder));
        }

        // Below 160 the client id doubles as the UID.
        if (protocolVersion < 160) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_UID, clientId);
        }

        String organizer = null;
        String organizerName = null;
        boolean attendees = false;

        // Only attendees with both a relationship and an email are used. Relationship 2 is kept as
        // the organizer, and the last such entry wins; every other attendee is written with the
        // email standing in for a missing name, plus AttendeeType "1" from 120. The Attendees
        // container opens with the first attendee written.
        if(detail instanceof EventDetails) {
            for (Attendee attendee : ((EventDetails) detail).getAttendees()) {
                Integer relationship = attendee.getRelationship();
                if (relationship != null) {
                    if (attendee.getEmail() == null) {
                        continue;
                    }
                    // Relationship 2 is the organizer
                    if (relationship == 2) {
                        organizerName = attendee.getName();
                        organizer = attendee.getEmail();
                    } else {
                        if (!attendees) {
                            wbxmlWriter.startTag(EasTag.Calendar_Attendees);
                            attendees = true;
                        }
                        wbxmlWriter.startTag(EasTag.Calendar_Attendee);

                        String attendeeEmail = attendee.getEmail();
                        String attendeeName = attendee.getName();
                        if (attendeeName == null) {
                            attendeeName = attendeeEmail;
                        }
                        wbxmlWriter.writeTextTag(EasTag.Calendar_Name, attendeeName);

                        wbxmlWriter.writeTextTag(EasTag.Calendar_Email, attendeeEmail);
                        if (protocolVersion >= 120) {
                            wbxmlWriter.writeTextTag(EasTag.Calendar_AttendeeType, "1");
                        }
                        wbxmlWriter.endTag();
                    }
                }
            }
        }
        // The same flag later decides MeetingStatus.
        if (attendees) {
            wbxmlWriter.endTag();
        }

        // Availability is converted by toBusyStatus, and BusyStatus is written for every full
        // event.
        int busyStatus = AirSyncDateUtils.toBusyStatus(detail.getAvailability());
        wbxmlWriter.writeTextTag(EasTag.Calendar_BusyStatus,
                Integer.toString(busyStatus));

        // An organizer found among the attendees takes precedence over the event's own organizer
        // field.
        if (organizer == null && detail.getOrganizer() != null) {
            organizer = detail.getOrganizer();
        }

        // When this mailbox organizes the meeting, case-insensitively, MeetingStatus is "1" if any
        // attendee was written and "0" otherwise. Any other organizer, a null one included, gives
        // "3", because equalsIgnoreCase returns false for null.
        if (this.mailboxAddress.equalsIgnoreCase(organizer)) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_MeetingStatus,
                    (attendees ? "1" : "0"));
        } else {
            wbxmlWriter.writeTextTag(EasTag.Calendar_MeetingStatus, "3");
        }

        // Written only when an organizer attendee was found, and gated by version like
        // OrganizerEmail.
        if ((protocolVersion >= 120 || isNew) && organizerName != null && protocolVersion < 160) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_OrganizerName, organizerName);
        }

        // A missing access level is sent as sensitivity "1".
        Integer classification = detail.getAccessLevel();
        if (classification != null) {
            wbxmlWriter.writeTextTag(EasTag.Calendar_Sensitivity,
                    mapSensitivity(classification));
        } else {
            wbxmlWriter.writeTextTag(EasTag.Calendar_Sensitivity, "1");
        }
    }

    /**
     * Null counts as zero.
     */
    private boolean isNonZero(final Integer allDay) {
        return (allDay != null && allDay != 0);
    }

    /**
     * Maps access level to sensitivity: 1→3, 2→2, 3→1, and any other value, 0 included, to 0.
     */
    private String mapSensitivity(final int classification) {
        int sensitivity = 0;
        switch (classification) {
            case 1:
                sensitivity = 3;
                break;
            case 2:
                sensitivity = 2;
                break;
            case 3:
                sensitivity = 1;
                break;
            default:
                break;
        }
        return Integer.toString(sensitivity);
    }
    
    @Override
    public String toString() {
	    return String.format("CalendarUpSyncCommand: mailboxServerId:%s, mailboxSyncKey:%s", 
	            params.getServerId(),
	            params.getSyncKey());
    }
    
    /**
     * Folder parameters plus the mailbox address that writeItemData compares with the organizer to
     * choose MeetingStatus.
     */
    public static class MailboxSyncParams extends MailboxParams {
        public final String address;
        
        public MailboxSyncParams(String address, MessageOptions options) {
            super(options);
            this.address = address;
        }
    }
}
