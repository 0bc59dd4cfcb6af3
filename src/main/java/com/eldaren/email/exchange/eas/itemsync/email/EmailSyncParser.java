/*
 * Reads an email sync response into one EmailSyncResult that is kept for the parser's life. New
 * messages, hard deletes, soft deletes and property changes are each routed by parseChildren to
 * their own reader, which walks child tags until seekTag returns 3 for the enclosing tag. Message
 * properties fill an EmailBean, with some facts stored as bits OR-ed into the message's size value
 * and calendar fields packed into its snippet. Several readers depend on tag order within a
 * message, since earlier values such as the body type, truncation flag or location steer how later
 * tags are handled.
 */
package com.eldaren.email.exchange.eas.itemsync.email;

import android.util.Base64;
import android.text.TextUtils;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.api.model.calendar.Calendar;
import com.eldaren.email.exchange.eas.EasCalendarUtils;
import com.eldaren.email.exchange.eas.EasParser;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.CollectionSyncState;
import com.eldaren.email.exchange.eas.itemsync.SyncParser;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.protocol.mail.MessageBuilder;
import com.eldaren.email.protocol.mail.PackedString;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.utils.common.TextUtilities;
import com.eldaren.email.utils.common.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EmailSyncParser extends SyncParser {
    private final EmailSyncResult result = new EmailSyncResult();

    public EmailSyncParser(InputStream in) {
        super(in);
    }

    public EmailSyncParser(EasParser parser) {
        super(parser);
    }

    public EmailSyncResult parse() throws BadSyncKeyException, EasStaleFolderListException, IOException {
        // The input is closed in the finally block, so it is released even when the sync state
        // parse throws a bad-key or stale-folder exception.
        try {
            CollectionSyncState state = super.parseCollectionSyncState();
            result.setSyncState(state);
        } finally {
            closeInput();
        }
        return result;
    }

    @Override
    protected void parseChildren() throws IOException {
        // Unknown child tags are skipped whole, so their contents never reach the other readers.
        while (seekTag(22) != 3) {
            if (tagCode == 7) {
                result.addEmail(parseMessage());
            } else if (tagCode == 9) {
                parseDeletes();
            } else if (tagCode == 33) {
                parseSoftDeletes();
            } else if (tagCode == 8) {
                parseChanges();
            } else {
                skipElement();
            }
        }
    }

    private EmailBean parseMessage() throws IOException {
        EmailBean emailBean = new EmailBean();
        // Priority starts at 1 and is raised later only when body data or a full MIME body is
        // read.
        emailBean.getMessage().setPriority(1);
        while (seekTag(7) != 3) {
            switch (tagCode) {
                case 13:
                    emailBean.getMessage().setSubject(readString());
                    break;
                case 14:
                    // The value is read only to move past it; it is not stored.
                    readInt();
                    break;
                case 29:
                    parseEmailProperties(emailBean, tagCode);
                    break;
                default:
                    skipElement();
            }
        }

        return emailBean;
    }

    /**
     * Public so callers can fill an EmailBean from a different enclosing tag; separatingTag is the
     * tag whose closing ends the loop.
     */
    public void parseEmailProperties(EmailBean emailBean, int separatingTag)
            throws IOException {
        MessageData message = emailBean.getMessage();
        BodyData body = emailBean.getBody();

        // Set by tag 183, so it affects tag 182 only when 183 arrives first.
        boolean isBodyTruncated = false;
        while (seekTag(separatingTag) != 3) {
            switch (tagCode) {
                case 134:
                case 1102:
                    parseAttachments(emailBean);
                    break;
                case 140:
                    body.setHtmlPreview(readString());
                    break;
                case 143:
                    message.setSentTime(TimeUtils.parseDateTime(readString()));
                    break;
                case 146:
                    message.setImportance(readInt());
                    break;
                case 147:
                    String className = readString();
                    if (className.equals("IPM.Schedule.Meeting.Request")) {
                        // Each message class ORs its own bits into the size value, starting from 0
                        // when the size is null; a request gives 0x8, a cancel 0x10.
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x8);
                    } else if (className.equals("IPM.Schedule.Meeting.Canceled")) {
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x10);
                    } else if (className.equals("IPM.Note.SMIME") || (className.startsWith("IPM.InfoPathForm.") && className.endsWith(".SMIME"))) {
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x10000000);
                    } else if (className.equals("IPM.Note.SMIME.MultipartSigned") || (className.startsWith("IPM.InfoPathForm.") && className.endsWith(".SMIME.MultipartSigned"))){
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x4000000);
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x2000);
                    }
                    break;
                case 148:
                    String location = readString();
                    if (location == null) {
                        location = "";
                    }

                    // A null or blank location becomes a single space, so the stored location is
                    // never empty.
                    if (location.trim().equals("")) {
                        location = " ";
                    }

                    message.setLocation(location);
                    // The modified time is derived from the location text, so two messages with
                    // the same location get the same value.
                    message.setModifiedTime(HashUtility.hashToLong(location));
                    break;
                case 149:
                    message.setRead(readInt() == 1);
                    break;
                case 150:
                    message.setToList(Address.toEncodedString(Address.parseAddresses(readString())));
                    break;
                case 151:
                    message.setCcList(Address.toEncodedString(Address.parseAddresses(readString())));
                    break;
                case 152:
                    Address[] addresses = Address.parseAddresses(readString());
                    // To is set only from the first parsed address, and only when at least one
                    // parses; the From field still receives the encoded list either way.
                    if (null != addresses && addresses.length > 0) {
                        message.setTo(addresses[0].getAddress());
                    }
                    message.setFrom(Address.toEncodedString(addresses));
                    break;
                case 153:
                    message.setInReplyTo(Address.toEncodedString(Address.parseAddresses(readString())));
                    break;
                case 162:
                    // Uses the location already stored, so TITLE is included only when tag 148
                    // came before tag 162.
                    message.setSnippet(buildCalendarData(message.getLocation()));
                    break;
                case 181:
                    message.setThreadId(readString());
                    break;
                case 182:
                    // A truncated MIME body is read and dropped, and the priority stays 1.
                    if (isBodyTruncated) {
                        readString();
                        message.setPriority(1);
                    } else {
                        InputStream mimeStream = readStream();
                        if (mimeStream != null) {
                            parseMime(emailBean, mimeStream);
                            // The rest of the stream is drained and the parser moved past the tag,
                            // so the next seekTag starts after this element.
                            while (mimeStream.read() != -1) {}
                            seekTag(182);
                        }
                        // Priority 3 is set even when readStream returned null.
                        emailBean.getMessage().setPriority(3);
                    }
                    break;
                case 183:
                    isBodyTruncated = readInt() == 1;
                    break;
                case 186:
                    message.setFlagged(parseFlagged());
                    break;
                case 1098:
                    parseBodyInfo(emailBean);
                    break;
                case 1417:
                    message.setConversationId(Base64.encodeToString(getOpaqueBytes(), 8));
                    break;
                case 1418:
                    getOpaqueBytes();
                    break;
                case 1419:
                    // Reply and reply-all share bit 0x8000, forward sets 0x10000, and other values
                    // set nothing.
                    switch (readInt()) {
                        case 1: // REPLY
                        case 2: // REPLY_ALL
                            message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x8000);
                            break;
                        case 3: // FORWARD
                            message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x10000);
                            break;
                    }
                    break;
                case 1544:
                    skipUntilTag(tagCode);
                    break;
                default:
                    skipElement();
            }
        }

        // Meeting messages without a preview take their event from the packed calendar data
        if (((ModelConstants.firstNonNull(message.getSize(), 0) & 0x18) != 0)
                && TextUtils.isEmpty(TextUtilities.toPlainText(body.getHtmlPreview() != null ? body
                        .getHtmlPreview() : body.getTextPreview()))) {

            String content = message.getSnippet();
            if (!TextUtils.isEmpty(content)) {
                PackedString packedString = new PackedString(content);
                Calendar calendarData = new Calendar();
                String sub = packedString.get("LOC");
                if (!TextUtils.isEmpty(sub)) {
                    calendarData.setLocation(sub);
                }

                sub = packedString.get("DTSTART");
                if (!TextUtils.isEmpty(sub)) {
                    calendarData.setStartTime(TimeUtils.parseDateTime(sub));
                }

                sub = packedString.get("ALLDAY");
                if (!TextUtils.isEmpty(sub)) {
                    try {
                        // A non-numeric ALLDAY is ignored and leaves the event's all-day value
                        // unset.
                        calendarData.setAllDay(Integer.parseInt(sub));
                    } catch (NumberFormatException noop) {
                    }
                }

                // The event is attached even when none of the three keys was present.
                emailBean.setEvent(calendarData);
            }
        }
    }

    /**
     * Both attachment tag codes go to the same reader, which stops at the closing of tag 134.
     */
    private void parseAttachments(EmailBean emailBean) {
        while (seekTag(134) != 3) {
            switch (tagCode) {
                case 133:
                case 1103:
                    parseAttachment(emailBean);
                    break;
                default:
                    skipElement();
            }
        }
    }

    private void parseAttachment(EmailBean emailBean) {
        // Each field keeps the last value seen, since repeated tags overwrite it.
        String fileReference = null;
        String fileSizeString = null;
        String contentId = null;
        String fileName = null;
        boolean isInline = false;
        while (seekTag(133) != 3) {
            switch (tagCode) {
                case 144:
                case 1104:
                    fileName = readString();
                    break;
                case 135:
                case 1105:
                    fileReference = readString();
                    break;
                case 137:
                case 1107:
                    contentId = readString();
                    break;
                case 136:
                case 1100:
                    fileSizeString = readString();
                    break;
                case 1109:
                    isInline = (readInt() == 1);
                    break;
                default:
                    skipElement();
            }
        }

        // A .p7s file name sets bit 0x2000 whether or not an attachment record is built below.
        if (fileName != null && fileName.endsWith(".p7s")) {
            emailBean.getMessage().setSize(ModelConstants.firstNonNull(emailBean.getMessage().getSize(), 0)
                    | 0x2000);
        }

        // An attachment is kept only when name, size and reference are all present; Long.parseLong
        // throws NumberFormatException on a size that is not a whole number.
        if (fileName != null && fileSizeString != null && fileReference != null) {
            AttachmentData attachment = new AttachmentData();
            attachment.setLocation("base64");
            attachment.setContentLength(Long.parseLong(fileSizeString));
            attachment.setName(fileName);
            // An empty reference is logged but still stored as the path.
            if (fileReference.isEmpty()) {
                LogUtils.logEvent(LogUtils.EventCategory.ATTACHMENT_LOCATION_IS_EMPTY.name(), "attachment location is empty, filename:%s, length:%s, contentId:%s", fileName, fileSizeString, contentId);
            }
            attachment.setPath(fileReference);
            attachment.setMimeType(getMimeType(fileName));
            // Inline attachments get encoding 3, all others 0.
            attachment.setEncoding(isInline ? (short) 3 : (short) 0);
            if(!TextUtils.isEmpty(contentId)) {
                attachment.setContentId(contentId);
            }
            emailBean.addAttachment(attachment);
        }
    }

    /**
     * "Report.PDF" yields "pdf"; a name with no dot, a leading dot only (".bashrc") or a trailing
     * dot ("a.") has no extension and gets application/octet-stream.
     */
    private String getMimeType(String fileName) {
        String extension = null;
        int lastDot = fileName.lastIndexOf('.');
        if ((lastDot > 0) && (lastDot < (fileName.length() - 1))) {
            extension = fileName.substring(lastDot + 1).toLowerCase(Locale.US);
        }
        String mimeType;
        if (extension == null) {
            mimeType = "application/octet-stream";
        } else {
            mimeType = Configurations.getInstance().getSetting(extension);
            if (mimeType == null) {
                // An extension with no configured type falls back to application/<extension>, so
                // "xyz" becomes "application/xyz".
                mimeType = "application/" + extension;
            }
        }
        return mimeType;
    }

    private void parseBodyInfo(EmailBean emailBean) throws IOException {
        MessageData message = emailBean.getMessage();
        BodyData body = emailBean.getBody();

        // Defaults to "1" until tag 1094 arrives, so size and data tags that precede the type tag
        // are handled as type "1".
        String bodyType = "1";
        boolean isBodyTruncated = false;
        while (seekTag(140) != 3) {
            switch (tagCode) {
                case 1100:
                    int size = readInt();
                    // Type "2" stores the size as the truncated size and type "1" as the body
                    // size; other types drop it.
                    if (bodyType.equals("2")) {
                        body.setTruncated(size);
                    } else if (bodyType.equals("1")) {
                        body.setSize(size);
                    }
                    break;
                case 1099:
                    parseBodyData(emailBean, bodyType, isBodyTruncated);
                    break;
                case 1094:
                    bodyType = readString();
                    if (bodyType.equalsIgnoreCase("4")) {
                        message.setSize(ModelConstants.firstNonNull(message.getSize(), 0) | 0x2000);
                    }
                    break;
                case 1101:
                    String isTruncated = readString().trim();
                    // Both "true" (any case) and "1" count as truncated; other text counts as not
                    // truncated.
                    isBodyTruncated = Boolean.parseBoolean(isTruncated) ||
                            "1".equalsIgnoreCase(isTruncated);
                    break;
                default:
                    skipElement();
            }
        }

        int priority;
        // Truncated bodies get 2 only when some preview was stored, else 1; full bodies get 2 for
        // type "1" and 3 otherwise, so a full type "2" body gets 3.
        if (isBodyTruncated) {
            priority = !TextUtils.isEmpty(body.getTextPreview()) || !TextUtils.isEmpty(body.getHtmlPreview()) ?
                    2 : 1;
        } else {
            priority = bodyType.equals("1") ?
                    2 : 3;
        }
        message.setPriority(priority);
    }

    /**
     * Type "2" fills the text preview, type "4" is parsed as MIME, and every other type, including
     * "1", fills the HTML preview.
     */
    private void parseBodyData(EmailBean emailBean, String bodyType, boolean isBodyTruncated) throws IOException {
        if (bodyType.equals("2")) {
            emailBean.getBody().setTextPreview(readString());
        } else if (bodyType.equalsIgnoreCase("4")) {
            InputStream mimeStream = readStream();
            if (mimeStream != null) {
                // A truncated MIME body is still drained and stepped past, but it is not parsed.
                if (!isBodyTruncated) {
                    parseMime(emailBean, mimeStream);
                }

                while (mimeStream.read() != -1) {}
                seekTag(1099);
            }
        } else {
            emailBean.getBody().setHtmlPreview(readString());
        }
    }

    private void parseMime(EmailBean emailBean, InputStream mimeStream) throws IOException {
        if (mimeStream != null) {
            // Attachments already read from attachment tags are cleared, so the MIME parse's
            // attachments replace them.
            emailBean.clearAttachments();
            MessageBuilder messageBuilder = new MessageBuilder(emailBean, null);
            messageBuilder.setClearSigned(true);
            messageBuilder.buildEmailBean(mimeStream);
        }
    }

    /**
     * Returns true only when the last status under tag 187 is 2; no status tag, or any other
     * value, gives false.
     */
    private Boolean parseFlagged() {
        Boolean flagged = false;
        while (seekTag(186) != 3) {
            switch (tagCode) {
                case 187:
                    flagged = readInt() == 2;
                    break;
                default:
                    skipElement();
            }

        }
        return flagged;
    }

    /**
     * Collects meeting fields into a packed string under fixed keys; only keys whose tags appear
     * are written, and the caller's location is added last as TITLE.
     */
    String buildCalendarData(String location) {
        PackedString.Builder builder = new PackedString.Builder();
        while (seekTag(162) != 3) {
            switch (tagCode) {
                case 158:
                    builder.put("DTEND", readString());
                    break;
                case 161:
                    builder.put("LOC", readString());
                    break;
                case 166:
                    builder.put("RESPONSE", readString());
                    break;
                case 177:
                    builder.put("DTSTART", readString());
                    break;
                case 157:
                    builder.put("DTSTAMP", readString());
                    break;
                case 163:
                    builder.put("ORGMAIL", readString());
                    break;
                case 154:
                    // ALLDAY is stored only when the value is 1, so its absence means not all day.
                    if (readInt() == 1) { // only keep "1"
                        builder.put("ALLDAY", "1");
                    }
                    break;
                case 159:
                    builder.put("INSTTYPE", readString());
                    break;
                case 167:
                    parseRecurrence(builder);
                    break;
                case 164:
                    builder.put("RECUR_ID", readString());
                    break;
                case 180:
                    builder.put("UID", EasCalendarUtils.normalizeUid(readString()));
                    break;
                case 155:
                    skipUntilTag(tagCode);
                    break;
                default:
                    skipElement();
            }
        }

        if (location != null) {
            builder.put("TITLE", location);
        }

        return builder.toString();
    }

    /**
     * Each rule block under tag 168 adds its keys to the same builder, so a later rule overwrites
     * keys set by an earlier one if the builder keeps one value per key.
     */
    private void parseRecurrence(PackedString.Builder builder) {
        while (seekTag(167) != 3) {
            switch (tagCode) {
                case 168:
                    parseRecurrenceRule(builder);
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    private void parseRecurrenceRule(PackedString.Builder builder) {
        while (seekTag(168) != 3) {
            switch (tagCode) {
                case 169:
                    builder.put("RECUR_TYPE", readString());
                    break;
                case 170:
                    builder.put("RECUR_UNTIL", readString());
                    break;
                case 171:
                    builder.put("RECUR_OCCUR", readString());
                    break;
                case 172:
                    builder.put("RECUR_INTV", readString());
                    break;
                case 173:
                    builder.put("RECUR_DOW", readString());
                    break;
                case 174:
                    builder.put("RECUR_DOM", readString());
                    break;
                case 175:
                    builder.put("RECUR_WOM", readString());
                    break;
                case 176:
                    builder.put("RECUR_MOY", readString());
                    break;
                case 1423:
                    builder.put("RECUR_CAL_TYPE", readString());
                    break;
                case 1424:
                    builder.put("RECUR_LEAP", readString());
                    break;
                case 1426:
                    builder.put("RECUR_FIRST_DAY", readString());
                    break;
                default:
                    skipElement();
                    break;
            }
        }
    }

    /**
     * Every id under tag 13 is recorded in order; duplicates are kept as separate entries.
     */
    void parseDeletes() {
        while (seekTag(9) != 3) {
            if (tagCode == 13) {
                String serverId = readString();
                result.addDeletedId(serverId);
                if (LogUtils.DEBUG) {
                    LogUtils.debug("EmailSyncParser", "Deleting ", serverId);
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * Same as parseDeletes, but the ids go to the soft-deleted list.
     */
    void parseSoftDeletes() {
        while (seekTag(33) != 3) {
            if (tagCode == 13) {
                String serverId = readString();
                result.addSoftDeletedId(serverId);
                if (LogUtils.DEBUG) {
                    LogUtils.debug("EmailSyncParser", "Soft deleting ", serverId);
                }
            } else {
                skipElement();
            }
        }
    }

    /**
     * The server id must precede tag 29 in the change; otherwise the update is built with a null
     * id, or with the id of an earlier entry.
     */
    void parseChanges() {
        String serverId = null;
        while (seekTag(8) != 3) {
            if (tagCode == 13) {
                serverId = readString();
            } else if (tagCode == 29) {
                parsePropertyUpdate(serverId);
            } else {
                skipElement();
            }
        }
    }

    private void parsePropertyUpdate(String serverId) {
        Boolean read = null;
        Boolean flagged = null;
        EmailPropertyUpdate.Verb verb = null;

        while (seekTag(29) != 3) {
            switch (tagCode) {
                case 149:
                    read = readInt() == 1;
                    break;
                case 186:
                    flagged = parseFlagged();
                    break;
                case 1419:
                    verb = EmailPropertyUpdate.Verb.fromValue(readInt());
                    break;
                default:
                    skipElement();
            }
        }

        // A change carrying none of the three properties adds nothing to the result.
        if (read != null || flagged != null || verb != null) {
            result.addPropertyUpdate(new EmailPropertyUpdate(serverId, read, flagged, verb));
        }
    }

}
