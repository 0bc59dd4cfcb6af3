/*
 * Parses Email-namespace elements of an EAS WBXML stream: attachment lists into a SendContext,
 * meeting request fields into named header params, follow-up flags into a TaskFlag, and a flag
 * value into bits of a message's attachment count. Each loop reads child tags until the END event,
 * throws EasParseException on a null tag and skips tags it does not handle. The meeting request
 * walk descends into recurrence, forwardee and location helpers, which all write into the same
 * HeaderParamsBuilder. The location is read by an AirSyncBaseParser built over this reader.
 */
package com.eldaren.email.eas.response;

import com.google.gson.Gson;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.WbxmlDecoder;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.eas.calendar.Location2;
import com.eldaren.email.eas.AirSyncDateUtils;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.WbxmlReaderWrapper;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.send.dto.EmailAddressEntry;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.send.dto.TaskFlag;
import com.eldaren.email.mime2.MimeTypes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EmailParser extends WbxmlReaderWrapper {

    public EmailParser(WbxmlReaderWrapper parser){
        super(parser);
    }

    /**
     * Collects each Attachment that has every required field, and drops incomplete ones. Any other
     * child tag is logged as an error before it is skipped.
     */
    public void parseAttachments(SendContext context) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email Attachments");
            }
            switch (eTag) {
                case Email_Attachment:
                    MessageDetail attachment = parseAttachment();
                    if(attachment != null) {
                        context.addAttachment(attachment);
                    }
                    break;
                default:
                    Logger2.e(Logger2.Category.EAS, "This tag(%s) should not the child element of Email_Attachments", eTag.toString());
                    skip();
            }
        }
    }

    private MessageDetail parseAttachment() throws EasParseException, UnsupportedEncodingException {
        MessageDetail attachment = null;
        String displayName = null, fileReference = null, estimatedDataSize = null, contentId = null;
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email Attachment");
            }
            switch (eTag){
                case Email_DisplayName:
                    displayName = readString();
                    break;
                case Email_AttName:
                    fileReference = readString();
                    break;
                case Email_AttSize:
                    estimatedDataSize = readString();
                    break;
                case Email_AttOid:
                    contentId = readString();
                    break;
                default:
                    skip();
            }
        }
        // Builds an attachment only when DisplayName, AttName and AttSize are all present. With
        // DisplayName "a.pdf", AttName "r1" and AttSize "1024", the result has itemKey "a.pdf",
        // mimeType "r1", contentLength 1024, parentKey from resolveMimeType("a.pdf", "") and
        // importance 0. A non-empty AttOid goes to bodyType.
        if(displayName != null && estimatedDataSize != null && fileReference != null) {
            attachment = new MessageDetail();
            attachment.setBodyPreview("base64");
            // A non-numeric AttSize makes Long.parseLong throw NumberFormatException.
            attachment.setContentLength(Long.parseLong(estimatedDataSize));
            attachment.setItemKey(displayName);
            attachment.setMimeType(fileReference);
            attachment.setParentKey(MimeTypes.resolveMimeType(displayName, ""));
            // Unlike the AirSyncBase variant, this parser reads no inline tag, so importance is
            // always 0 here.
            attachment.setImportance(Short.valueOf((short) 0));
            if (!TextUtils2.isEmpty(contentId)) {
                attachment.setBodyType(contentId);
            }
        }
        return attachment;
    }

    /**
     * Each recognised child sets one named param, and some keys are shared. UID is set by both
     * Calendar_UID and Email_GlobalObjId (after globalObjIdToUid), and LOC by both Email_Location
     * and a nested Location, so whichever tag arrives later makes the last call.
     */
    public void parseMeetingRequest(final HeaderParams.HeaderParamsBuilder builder) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email MeetingRequest");
            }
            switch (eTag){
                case Email_DtStamp:
                    // Times and most other values are stored as the raw strings read, without
                    // being parsed into dates or numbers.
                    builder.setParam("DTSTAMP", readString());
                    break;
                case Email_EndTime:
                    builder.setParam("DTEND", readString());
                    break;
                case Email_InstanceType:
                    builder.setParam("INSTTYPE", readString());
                    break;
                case Email_Location:
                    builder.setParam("LOC", readString());
                    break;
                case Email_Organizer:
                    builder.setParam("ORGMAIL", readString());
                    break;
                case Email_Recurrences:
                    // Recurrence children write their RECUR_* keys into this same builder rather
                    // than a separate object.
                    parseRecurrences(builder);
                    break;
                case Email_ResponseRequested:
                    builder.setParam("RESPONSE", readString());
                    break;
                case Email_StartTime:
                    builder.setParam("DTSTART", readString());
                    break;
                case Email_Reminder:
                    builder.setParam("REMINDER", readString());
                    break;
                case Email_BusyStatus:
                    builder.setParam("BUSY_STATUS", readString());
                    break;
                case MeetingResponse_ProposedEndTime:
                    builder.setParam("PROPOSED_END_TIME", readString());
                    break;
                case MeetingResponse_ProposedStartTime:
                    builder.setParam("PROPOSED_START_TIME", readString());
                    break;
                case Calendar_UID:
                    builder.setParam("UID", readString());
                    break;
                case Email_RecurrenceId:
                    builder.setParam("RECUR_ID", readString());
                    break;
                case Email2_MeetingMessageType:
                    builder.setParam("MEETING_MESSAGE_TYPE", readString());
                    break;
                case Email_GlobalObjId:
                    builder.setParam("UID", AirSyncDateUtils.globalObjIdToUid(readString()));
                    break;
                case Email_Sensitivity:
                    builder.setParam("SENSITIVITY", readString());
                    break;
                case Email_TimeZone:
                    builder.setParam("TIME_ZONE", readString());
                    break;
                case Email_AllDayEvent:
                    // ALLDAY is set only for "1". Any other value leaves the param untouched
                    // instead of writing "0".
                    if(TextUtils2.contentEquals("1", readString())){
                        builder.setParam("ALLDAY", "1");
                    }
                    break;
                case ComposeMail_Forwardees:
                    parseForwardees(builder);
                    break;
                case AirSyncBase_Location:
                    // parseLocation reads the Location children up to their END before this loop
                    // continues. LOC gets the display name and EXTENDED_LOCATION gets the full
                    // location as JSON.
                    Location2 location = new AirSyncBaseParser(this).parseLocation();
                    builder.setParam("LOC", location.getDisplayName());
                    builder.setParam("EXTENDED_LOCATION", location.toJson());
                    break;
                case Email_DisallowNewTimeProposal:
                    // As with ALLDAY, only "1" sets DISALLOW_NEW_TIME_PROPOSAL.
                    if(TextUtils2.contentEquals("1", readString())){
                        builder.setParam("DISALLOW_NEW_TIME_PROPOSAL", "1");
                    }
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Gathers every Forwardee into one list and stores it under FORWARDEES as a Gson JSON array.
     * An element with no Forwardee children still stores "[]".
     */
    private void parseForwardees(HeaderParams.HeaderParamsBuilder builder) throws EasParseException, UnsupportedEncodingException {
        List<EmailAddressEntry> forwardees = new ArrayList<>();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse ComposeMail Forwardees");
            }
            switch (eTag){
                case ComposeMail_Forwardee:
                    parseForwardee(forwardees);
                    break;
                default:
                    skip();
            }
        }
        builder.setParam("FORWARDEES", new Gson().toJson(forwardees));
    }

    /**
     * Adds an entry for every Forwardee element, even one with neither an email nor a name. In
     * that case both fields keep whatever a new EmailAddressEntry holds.
     */
    private void parseForwardee(List<EmailAddressEntry> forwardees) throws EasParseException, UnsupportedEncodingException {
        EmailAddressEntry forwardee = new EmailAddressEntry();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse ComposeMail Forwardee");
            }
            switch (eTag){
                case ComposeMail_ForwardeeEmail:
                    forwardee.setEmail(readString());
                    break;
                case ComposeMail_ForwardeeName:
                    forwardee.setName(readString());
                    break;
                default:
                    skip();
            }
        }
        forwardees.add(forwardee);
    }

    /**
     * Every Recurrence child writes into the same RECUR_* keys, so with several recurrences each
     * later one's values are set after the earlier one's.
     */
    private void parseRecurrences(HeaderParams.HeaderParamsBuilder builder) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email Recurrences");
            }
            switch (eTag){
                case Email_Recurrence:
                    parseRecurrence(builder);
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Values are passed through as read, with no parsing or range checks.
     */
    private void parseRecurrence(HeaderParams.HeaderParamsBuilder builder) throws EasParseException, UnsupportedEncodingException {
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email Recurrence");
            }
            switch (eTag) {
                case Email_Type:
                    builder.setParam("RECUR_TYPE", readString());
                    break;
                case Email_Interval:
                    builder.setParam("RECUR_INTV", readString());
                    break;
                case Email_Until:
                    builder.setParam("RECUR_UNTIL", readString());
                    break;
                case Email_Occurrences:
                    builder.setParam("RECUR_OCCUR", readString());
                    break;
                case Email_WeekOfMonth:
                    builder.setParam("RECUR_WOM", readString());
                    break;
                case Email_DayOfMonth:
                    builder.setParam("RECUR_DOM", readString());
                    break;
                case Email_DayOfWeek:
                    builder.setParam("RECUR_DOW", readString());
                    break;
                case Email_MonthOfYear:
                    builder.setParam("RECUR_MOY", readString());
                    break;
                case Email2_CalendarType:
                    builder.setParam("RECUR_CAL_TYPE", readString());
                    break;
                case Email2_IsLeapMonth:
                    builder.setParam("RECUR_LEAP", readString());
                    break;
                case Email2_FirstDayOfWeek:
                    builder.setParam("RECUR_FIRST_DAY", readString());
                    break;
                default:
                    skip();
            }
        }
    }

    /**
     * Starts from an empty TaskFlag and fills fields by tag. Date fields are read as longs, and a
     * value of -1 is not stored, which leaves that field unset.
     */
    public TaskFlag parseFlag() throws EasParseException, UnsupportedEncodingException {
        TaskFlag flag = new TaskFlag();
        while (WbxmlDecoder.END != nextEvent()) {
            EasTag eTag = readTag();
            if(eTag == null){
                throw new EasParseException("the eas tag is null when parse Email Flag");
            }
            switch (eTag){
                case Email_Status:
                    flag.setStatus(readInt());
                    break;
                case Email_FlagType:
                    flag.setFlagType(readString());
                    break;
                case Email_CompleteTime:
                    long completeTime = readLong();
                    if(-1 != completeTime){
                        flag.setCompleteTime(completeTime);
                    }
                    break;
                case Tasks_Subject:
                    flag.setSubject(readString());
                    break;
                case Tasks_DateCompleted:
                    long dateCompleted = readLong();
                    if(-1 != dateCompleted){
                        flag.setDateCompleted(dateCompleted);
                    }
                    break;
                case Tasks_StartDate:
                    long startDate = readLong();
                    if(-1 != startDate){
                        flag.setStartDate(startDate);
                    }
                    break;
                case Tasks_DueDate:
                    long dueDate = readLong();
                    if(-1 != dueDate){
                        flag.setDueDate(dueDate);
                    }
                    break;
                case Tasks_ReminderSet:
                    // ReminderSet is read as an int and stored without a -1 check, unlike the time
                    // fields.
                    flag.setReminderSet(readInt());
                    break;
                case Tasks_ReminderTime:
                    long reminderTime = readLong();
                    if(-1 != reminderTime){
                        flag.setReminderTime(reminderTime);
                    }
                    break;
                case Tasks_OrdinalDate:
                    long ordinalDate = readLong();
                    if(-1 != ordinalDate){
                        flag.setOrdinalDate(ordinalDate);
                    }
                    break;
                case Tasks_SubOrdinalDate:
                        // SubOrdinalDate is kept as a string, unlike OrdinalDate, which is read as
                        // a long.
                        flag.setSubOrdinalDate(readString());
                    break;
                default:
                    skip();
            }
        }
        // A null status means no Email_Status tag was seen, so the status defaults to 0.
        if(flag.getStatus() == null){
            flag.setStatus(0);
        }
        return flag;
    }

    /**
     * Reads one string and ORs a bit into attachmentCount: "1" or "2" set 0x8000, "3" sets
     * 0x10000, and anything else changes nothing. For example, a null count with "2" becomes
     * 32768, and a count of 5 with "3" becomes 65541.
     */
    public void parseFlagBits(MailMessage message) throws UnsupportedEncodingException {
        switch (readString()){
            case "1":
                //fall through
            case "2":
                // Defaults.firstNonNull supplies 0 for a null count, and OR keeps any bits already
                // set, so repeating the call with the same value leaves the count unchanged.
                message.setAttachmentCount(Defaults.firstNonNull(message.getAttachmentCount(), 0) | 0x8000);
                break;
            case "3":
                message.setAttachmentCount(Defaults.firstNonNull(message.getAttachmentCount(), 0) | 0x10000);
                break;
            default:
                break;
        }
    }
}
