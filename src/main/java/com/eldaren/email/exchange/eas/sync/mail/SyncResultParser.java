/*
 * Reads one email Sync response into the single SyncResult2 it owns. parseSync runs readResponse,
 * and the overridden parseAdd, parseChange, parseDelete and parseSoftDelete each append to that
 * result. Every reading loop advances with next() until END, throws EasParseException when getTag
 * returns null, and skips elements it does not use. Message values are read by
 * parseApplicationData, with help from EmailParser and from an AirSyncBaseParser made by
 * createAirSyncBaseParser. Subclasses such as SyncFetchParser replace that factory and the
 * Responses handling.
 */
package com.eldaren.email.exchange.eas.sync.mail;

import com.eldaren.email.codec.Base64Codec;
import com.eldaren.email.eas.EasTag;
import com.eldaren.email.eas.response.AirSyncBaseParser;
import com.eldaren.email.eas.response.EmailParser;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.sync.EasParser;
import com.eldaren.email.eas.sync.EasResponse;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.mime.HeaderParams;
import com.eldaren.email.platform.net.HttpConnection;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.send.dto.TaskFlag;
import com.eldaren.email.utils.common.HashUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the answer to an email Sync (SyncCommands) into one SyncResult2: every Add becomes a
 * SendContext, every Change a SyncItemChange, Delete and SoftDelete ids are listed. The message
 * values go to the fields of the summary that MetaConverter.toMessageMeta stores as those message
 * values (for example the Subject into conversationId, the To list into replyTo).
 */
public class SyncResultParser extends EasParser {
    /**
     * Value of next() that ends the current element's children; every loop stops on it.
     */
    private static final int END = 2;
    /** Flag status of an active (starred) follow-up. */
    private static final int FLAG_ACTIVE = 2;
    /** Message flag bits of the last action: replied, forwarded. */
    private static final int FLAG_REPLIED = 0x8000;
    /**
     * The flag bits do not overlap, so replied, forwarded and meeting request can be ORed together
     * into one value.
     */
    private static final int FLAG_FORWARDED = 0x10000;
    /** Message flag bit of a meeting request (its invitation card). */
    private static final int FLAG_MEETING_REQUEST = 0x8;

    /**
     * One result per parser; every hook adds to it, and parseSync returns it.
     */
    private final SyncResult2 result = new SyncResult2();

    public SyncResultParser(HttpConnection connection) {
        super(connection);
    }

    /**
     * A parse error aborts the connection before it is rethrown, and close runs in finally on
     * every path. Status and I/O exceptions pass through without abort.
     */
    public SyncResult2 parseSync() throws EasStatusException, IOException {
        try {
            EasResponse response = readResponse();
            result.setResponse(response);
            return result;
        } catch (EasParseException e) {
            abort();
            throw e;
        } finally {
            close();
        }
    }

    @Override
    protected void parseAdd() throws IOException {
        // Each Add yields a new message, even one without a ServerId or ApplicationData.
        SendContext context = new SendContext();
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Add for Email");
            }
            switch (tag) {
                case AirSync_ServerId:
                    context.setMessageId(getValue());
                    break;
                case AirSync_ApplicationData:
                    parseApplicationData(context);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        result.addNewMessage(context);
    }

    @Override
    protected void parseChange() throws IOException {
        // A change exists only after a ServerId, and ApplicationData that comes before it is
        // skipped. A change is reported only when parseChangeData finds something to apply.
        SyncItemChange change = null;
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync Change for Email");
            }
            switch (tag) {
                case AirSync_ServerId:
                    change = new SyncItemChange(getValue());
                    break;
                case AirSync_ApplicationData:
                    if (change == null) {
                        skipTag();
                    } else if (parseChangeData(change)) {
                        result.addUpdate(change);
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    protected void parseDelete() throws IOException {
        // A Delete or SoftDelete without a ServerId is dropped.
        String serverId = readServerId("Delete");
        if (serverId != null) {
            result.addDeletedId(serverId);
        }
    }

    @Override
    protected void parseSoftDelete() throws IOException {
        String serverId = readServerId("SoftDelete");
        if (serverId != null) {
            result.addRemovedId(serverId);
        }
    }

    /**
     * Returns the last ServerId among the children, or null when none appears.
     */
    private String readServerId(String element) throws IOException {
        String serverId = null;
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse AirSync " + element + " for Email");
            }
            if (tag == EasTag.AirSync_ServerId) {
                serverId = getValue();
            } else {
                skipTag();
            }
        }
        return serverId;
    }

    /**
     * Fills the summary of a new message.
     */
    protected void parseApplicationData(SendContext context) throws IOException {
        MailMessage message = context.getMessage();
        // Made through the factory so that a subclass can give body reading its own parser, such
        // as one with a progress listener.
        AirSyncBaseParser airSyncBase = createAirSyncBaseParser();
        EmailParser email = new EmailParser(this);
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Email ApplicationData");
            }
            switch (tag) {
                case Email_To:
                    message.setReplyTo(getValue());
                    break;
                case Email_Cc:
                    message.setRecipients(getValue());
                    break;
                case Email_From:
                    message.setSender(getValue());
                    break;
                case Email_ReplyTo:
                    message.setBccRecipients(getValue());
                    break;
                case Email_Subject:
                    message.setConversationId(getValue());
                    // the normalized subject's hash, as mime.MessageBuilder sets it: the conversation key reads it
                    message.setExpiryTime(HashUtility.hashToLong(AddressUtils.normalize(message.getConversationId())));
                    break;
                case Email_DisplayTo:
                    message.setSubject(getValue());
                    break;
                case Email_ThreadTopic:
                    message.setFromAddress(getValue());
                    break;
                case Email_DateReceived:
                    // The received time serves as both the message timestamp and its received
                    // time.
                    long received = getValueAsTime();
                    message.setTimestamp(received);
                    message.setReceivedTime(received);
                    break;
                case Email_Read:
                    // Only the text 1 counts as read; any other value gives false.
                    message.setReadReceipt("1".equals(getValue()));
                    break;
                case Email_Importance:
                    message.setSensitivity(getValueInt());
                    break;
                case Email_Flag:
                    TaskFlag flag = email.parseFlag();
                    message.setTaskFlag(flag);
                    // Stores whether the flag is active (status 2); a null status gives false.
                    message.setDeliveryReceipt(flag.getStatus() != null && flag.getStatus() == FLAG_ACTIVE);
                    break;
                case Email2_ConversationId:
                    // ConversationId is opaque binary, so it is kept as base64 text.
                    message.setImportanceLabel(readOpaqueBase64());
                    break;
                case Email2_LastVerbExecuted:
                    // The attachment count field holds the message flag bits. Null counts as 0,
                    // and the new bit is ORed in so that earlier bits survive. Example: meeting
                    // request 0x8, then verb 1, gives 0x8008.
                    int flags = message.getAttachmentCount() == null ? 0 : message.getAttachmentCount();
                    message.setAttachmentCount(flags | lastVerbFlag(getValue()));
                    break;
                case Email_Attachments:
                    email.parseAttachments(context);
                    break;
                case AirSyncBase_Attachments:
                    airSyncBase.parseAttachments(context);
                    break;
                case AirSyncBase_Body:
                    airSyncBase.parseBody(context);
                    break;
                case Email_MessageClass:
                    if ("IPM.Schedule.Meeting.Request".equals(getValue())) {
                        // Same OR into the flag bits, so the meeting request bit and any verb bit
                        // survive in either order.
                        message.setAttachmentCount((message.getAttachmentCount() == null ? 0 : message.getAttachmentCount()) | FLAG_MEETING_REQUEST);
                    }
                    break;
                case Email_MeetingRequest:
                    // The meeting request's fields are gathered into a builder, and its text form
                    // is stored in toAddress.
                    HeaderParams.HeaderParamsBuilder meeting = new HeaderParams.HeaderParamsBuilder();
                    email.parseMeetingRequest(meeting);
                    message.setToAddress(meeting.toString());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Plain parser without progress reporting; SyncFetchParser overrides this.
     */
    protected AirSyncBaseParser createAirSyncBaseParser() {
        return new AirSyncBaseParser(this);
    }

    /**
     * Reads what a Change carries for an existing message. Returns false when it carries nothing
     * the job applies (for example only Read), so no update is reported for it.
     */
    private boolean parseChangeData(SyncItemChange change) throws IOException {
        // carried stays false when only unused tags such as Read arrive, and the change is then
        // dropped.
        boolean carried = false;
        int flags = 0;
        TaskFlag followUp = null;
        EmailParser email = new EmailParser(this);
        while (END != next()) {
            EasTag tag = getTag();
            if (tag == null) {
                throw new EasParseException("the eas tag is null when parse Email ApplicationData of Change");
            }
            switch (tag) {
                case Email_Subject:
                    change.setSubject(getValue());
                    carried = true;
                    break;
                case Email_Flag:
                    followUp = email.parseFlag();
                    carried = true;
                    break;
                case Email2_LastVerbExecuted:
                    // flags collects every verb seen, and the change always holds the OR so far.
                    // Example: verb 3 sets 0x10000.
                    flags |= lastVerbFlag(getValue());
                    change.setFlags(flags);
                    carried = true;
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // The follow-up is set after the loop, so replied reflects a LastVerbExecuted anywhere in
        // the data, before or after Flag. flagged is true only for status 2.
        if (followUp != null) {
            boolean flagged = followUp.getStatus() != null && followUp.getStatus() == FLAG_ACTIVE;
            change.setFollowUp(followUp, (flags & FLAG_REPLIED) != 0, flagged);
        }
        return carried;
    }

    /**
     * LastVerbExecuted 1 (reply to sender) and 2 (reply to all) mark the message replied, 3
     * (forward) forwarded.
     */
    private static int lastVerbFlag(String verb) {
        // Example: verb 2 returns 0x8000. An unlisted verb such as 4 returns 0 and sets no bit.
        switch (verb) {
            case "1":
            case "2":
                return FLAG_REPLIED;
            case "3":
                return FLAG_FORWARDED;
            default:
                return 0;
        }
    }

    /**
     * An opaque value (the binary ConversationId) as base64 text.
     */
    private String readOpaqueBase64() throws IOException {
        // Reads the value's stream to its end, byte by byte, before encoding the whole of it.
        InputStream in = readStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            bytes.write(b);
        }
        return Base64Codec.encodeToString(bytes.toByteArray(), Base64Codec.NO_WRAP);
    }
}
