/*
 * Turns parsed IMAP FETCH responses into message objects. parseMessage and parseMessageHeader take
 * the UID, FLAGS, X-GM-THRID and INTERNALDATE items from the fetch item list, then hand the BODY[
 * or BODY[HEADER literal to a MessageBuilder. parseBodyStructure walks a BODYSTRUCTURE list
 * recursively, sorts each leaf part into text body, HTML body, inline or attachment, and records
 * it on the EmailBean with its IMAP section path such as "2.1". parseBody decodes the first
 * fetched literal into a temp-file body. Name and index lookups on ImapList give empty
 * placeholders for missing items, so an absent item reads as empty text or zero rather than null.
 */
package com.eldaren.email.imap;

import android.util.Base64DataException;
import android.util.Pair;
import android.text.TextUtils;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.imap.elements.CmdResponses;
import com.eldaren.email.imap.elements.ImapElement;
import com.eldaren.email.imap.elements.ImapList;
import com.eldaren.email.imap.elements.ImapString;
import com.eldaren.email.imap.elements.Response;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.BodyData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mail.Body;
import com.eldaren.email.protocol.mail.Flag;
import com.eldaren.email.protocol.mail.MessageBuilder;
import com.eldaren.email.protocol.mime.BinaryTempFileBody;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.email.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.datetime.DateTime;
import org.apache.james.mime4j.field.datetime.parser.DateTimeParser;
import org.apache.james.mime4j.field.datetime.parser.ParseException;

/**
 * Has no fields; every method works only on its arguments.
 */
public class UidFetchParser {
    public UidFetchParser(){}
    /**
     * Parses a complete message from the BODY[] literal of a FETCH response.
     */
    public EmailBean parseMessage(String uid, ImapList fetchList,
            ProgressCallback progressCallback) throws IOException {
        InputStream inputStream;
        // The true flag makes this a prefix match, so "BODY[" finds the first key starting with
        // it, such as "BODY[]" or "BODY[TEXT]".
        ImapString literal = fetchList.getStringNamed("BODY[", true);
        inputStream = literal.openStream();
        EmailBean eMailBean = EmailBean.createEmpty();
        eMailBean.setSubject(uid);
        MessageData messageData = eMailBean.getMessage();
        applyFlags(messageData, fetchList);
        applyThreadId(messageData, fetchList);
        applyInternalDate(messageData, fetchList);
        MessageBuilder builder = new MessageBuilder(eMailBean, progressCallback);
        builder.setClearSigned(true);
        builder.buildEmailBean(inputStream);
        return eMailBean;
    }

    /**
     * An untagged fetch reads "* 12 FETCH (UID 5 FLAGS (\Seen))": index 0 is "*", 1 the sequence
     * number, 2 "FETCH" and 3 the item list. Returns null for any other response, so callers must
     * check.
     */
    public ImapList getFetchItems(Response response) {
        if (!response.matchesAt(2, "FETCH"))
            return null;
        return response.getList(3);
    }

    private void applyFlags(MessageData message, ImapList fetchItems) {
        // Runs only when the message's subject, which is passed to parseFlags as the UID, is
        // non-empty.
        if (!TextUtils.isEmpty(message.getSubject())) {
            ImapParser.FlagHolder holder = parseFlags(message.getSubject(), fetchItems);
            message.setAnswered(holder.hasFlag(Flag.FLAGGED));
            message.setFlagged(holder.hasFlag(Flag.SEEN));

            // bit 0x8000 mirrors the server's \ANSWERED flag
            int flags = ModelConstants.firstNonNull(message.getSize(), 0);
            // Only bit 0x8000 changes and the other bits stay: 0x0005 becomes 0x8005 when
            // answered, and 0x8005 becomes 0x0005 when not.
            if (holder.hasFlag(Flag.ANSWERED)) {
                message.setSize(flags | 0x8000);
            } else {
                message.setSize(flags & ~0x8000);
            }
        }
    }

    /**
     * Parse the flags from a FETCH response
     *
     * @param uid
     *            the clean UID string (i.e. trailing "E1" removed)
     * @param fetchList
     *            the list given as FLAGS in the FETCH response
     */
    public ImapParser.FlagHolder parseFlags(String uid, ImapList fetchList) {
        ImapParser.FlagHolder holder = new ImapParser.FlagHolder(uid);
        // A missing FLAGS item gives the empty list, so the loop runs zero times and the holder
        // has no flags.
        ImapList flags = fetchList.getListNamed("FLAGS");
        for (int flagIndex = 0, flagCount = flags.size(); flagIndex < flagCount; flagIndex++) {
            // equalsText ignores case, so "\Seen" matches "\\SEEN"; flags other than the four
            // below, such as \Draft or keywords, are dropped.
            ImapString flag = flags.getString(flagIndex);
            if (flag.equalsText("\\DELETED")) {
                holder.addFlag(Flag.DELETED);
            } else if (flag.equalsText("\\ANSWERED")) {
                holder.addFlag(Flag.ANSWERED);
            } else if (flag.equalsText("\\SEEN")) {
                holder.addFlag(Flag.SEEN);
            } else if (flag.equalsText("\\FLAGGED")) {
                holder.addFlag(Flag.FLAGGED);
            }
        }
        return holder;
    }

    private void applyThreadId(MessageData message, ImapList fetchItems) {
        String threadId = fetchItems.getStringNamed("X-GM-THRID").getText();
        // A missing X-GM-THRID reads as "", so any existing value is left unchanged.
        if (!TextUtils.isEmpty(threadId)) {
            message.setReplyText(threadId);
        }
    }

    public void applyInternalDate(MessageData message, ImapList fetchItems) {
        message.setSentTime(parseInternalDate(fetchItems));
    }

    public MessageData parseMessageHeader(String uid, ImapList fetchList) throws IOException {
        InputStream inputStream;
        MessageData messageData = new MessageData();
        messageData.setSubject(uid);
        applyThreadId(messageData, fetchList);
        applyFlags(messageData, fetchList);
        applyInternalDate(messageData, fetchList);
        // intValue gives 0 when RFC822.SIZE is absent or is not an int, including sizes above
        // Integer.MAX_VALUE.
        int msgSize = fetchList.getStringNamed("RFC822.SIZE").intValue();
        // Prefix match, so both "BODY[HEADER]" and "BODY[HEADER.FIELDS (...)]" are found.
        ImapString literal = fetchList.getStringNamed("BODY[HEADER", true);
        inputStream = literal.openStream();
        messageData.setFlags(msgSize);
        new MessageBuilder(messageData).buildMessageData(inputStream);
        return messageData;
    }

    public Body parseBody(String contentTransferEncoding, CmdResponses statusResponses) throws IOException {
        Body body = null;
        InputStream inputStream;
        // Responses are scanned in order and only the first FETCH response is decoded; if none is
        // a FETCH, null is returned.
        for (Response response : statusResponses.getResponses()) {
            ImapList fetchList = getFetchItems(response);
            if (fetchList != null) {
                ImapString literal = fetchList.getStringNamed("BODY[", true);
                inputStream = literal.openStream();
                body = decodeBody(inputStream, contentTransferEncoding);
                break;
            }
        }
        return body;
    }

    /**
     * Parse a size entry from a fetch response
     */
    public Pair<String, Integer> parseSizeEntry(String uid, ImapList fetchList) {
        // A missing or non-numeric size gives 0.
        int size = fetchList.getStringNamed("RFC822.SIZE").intValue();
        return new Pair<String, Integer>(uid, size);
    }

    /**
     * Parse an internal date entry from a fetch response
     *
     * @return the internal date, in milliseconds UTC since the epoch
     */
    public long parseInternalDate(ImapList fetchList) {
        ImapString internalDateEntry = fetchList.getStringNamed("INTERNALDATE");

        // First tries the IMAP INTERNALDATE form "dd-MMM-yyyy HH:mm:ss Z", for example
        // "17-Jul-1996 02:44:25 -0700", and then falls back to mime4j's RFC 822 date parser.
        Date internalDate = internalDateEntry.toDate();
        if (internalDate == null) {
            try {
                DateTime dateTimeParser =
                        new DateTimeParser(new java.io.StringReader(internalDateEntry.getText())).parseAll();
                internalDate = dateTimeParser.getDate();
            } catch (ParseException e) {
                LogUtils.e("JadeMail", internalDateEntry.getText()
                        + " can't be parsed as a date.");
            }
        }

        // Returns 0 when neither parser produced a date.
        return internalDate == null ? 0 : internalDate.getTime();
    }

    /**
     * Turns body structure items returned in a "UID FETCH (BODYSTRUCTURE)"
     * response into email part objects.
     */

    public void parseBodyStructure(EmailBean eMailBean, ImapList bodyStructure) {
        // "TEXT" marks the top level: a top-level multipart gives its children paths "1", "2", and
        // so on, while a single-part message keeps "TEXT" as its path.
        parsePart(bodyStructure.getListNamed("BODYSTRUCTURE"), eMailBean, "TEXT");
    }

    /**
     * Parses a multipart list, a text part (mail body) or any other part
     * (attachment, inline image) of a BODYSTRUCTURE.
     *
     * Further parts are parsed recursively. The path parameter contains the
     * part's position in the structure.
     */
    private void parsePart(ImapList structure, EmailBean eMailBean, String path) {
        if (structure == null)
            return;
        ImapElement firstElement = structure.getElement(0);
        // An empty list has nothing to parse.
        if (firstElement == null) {
            return;
        } else if (firstElement.isList()) {
            int size = structure.size();
            ImapElement element;
            for (int i = 0; i < size; ++i) {
                element = structure.getElement(i);
                if (element == null || (!element.isList())) {
                    return;
                }
                if (path.equals("TEXT")) {
                    parsePart(structure.getList(i), eMailBean, Integer.toString(i + 1));
                } else {
                    parsePart(structure.getList(i), eMailBean, path + "." + (i + 1));
                }
            }
        } else {

            // Leaf fields are read by position: 0 type, 1 subtype, 2 parameter list, 3 id (used as
            // cid), 4 description (read as location), 5 encoding, 6 size.
            String bodyType = structure.getString(0).getText();
            String bodySubtype = structure.getString(1).getText();
            String mimeType = String.format("%s/%s", bodyType, bodySubtype).toLowerCase(Locale.US);

            ImapList bodyParams = structure.getList(2);
            // A missing smime-type parameter reads as "".
            String smimeType = bodyParams.getStringNamed("smime-type").getText();

            String cid = structure.getString(3).getText();
            String encoding = structure.getString(5).getText();
            String location = structure.getString(4).getText();
            int contentLength = structure.getString(6).intValue();

            String saveToName = null;
            String charset = null;
            // Parameters are name/value pairs. The loop stops at "name", so ("CHARSET" "utf-8"
            // "NAME" "a.txt") yields both values, but ("NAME" "a.txt" "CHARSET" "utf-8") leaves
            // charset null.
            for (int i = 1, count = bodyParams.size(); i < count; i += 2) {
                String paramName = bodyParams.getString(i - 1).getText();
                if ("name".equalsIgnoreCase(paramName)) {
                    saveToName = bodyParams.getString(i).getText();
                    break;
                } else if ("charset".equalsIgnoreCase(paramName)) {
                    charset = bodyParams.getString(i).getText();
                }
            }
            // The disposition is found by position. For message/rfc822 it is the second-to-last
            // element when that is a list. For text it is index 9, after line count (7) and MD5
            // (8). For any other type it is index 8, after MD5 (7). A NIL or missing disposition
            // reads as the empty list.
            ImapElement possibleList = structure.getElement(structure.size() - 2);
            ImapList disposition;
            if (MimeUtility.mimeTypeMatches(mimeType, "message/rfc822") && structure.size() > 3 &&
                    possibleList != null && possibleList.isList()) {
                disposition = structure.getList(structure.size()-2);
            } else if ("TEXT".equalsIgnoreCase(bodyType) && structure.getElement(9) != null && structure.getElement(9).isList()) {
                disposition = structure.getList(9);
            } else {
                disposition = structure.getList(8);
            }
            String dispositionType = null;
            if (disposition.size() > 0) {
                dispositionType = disposition.getString(0).getText().toLowerCase(Locale.US);
                // For a disposition such as ("attachment" ("filename" "x.pdf")), the filename
                // replaces any name taken from the parameters.
                ImapList attributes = disposition.getList(1);
                if (!attributes.isEmpty()) {
                    for (int i = 1, count = attributes.size(); i < count; i += 2) {
                        if ("filename".equalsIgnoreCase(attributes.getString(i - 1).getText())) {
                            saveToName = attributes.getString(i).getText();
                            break;
                        }
                    }
                }
            }

            PartType partType = classifyPart(mimeType, dispositionType, saveToName, cid);
            // storePart records the first HTML part's path through setCharset and the first plain
            // text part's path through setContentType. A later part of the same kind, such as a
            // second text/html, is therefore stored as an attachment.
            if (partType == PartType.HtmlBody && !TextUtils.isEmpty(eMailBean.getBody().getCharset())
                    || partType == PartType.TextBody && !TextUtils.isEmpty(eMailBean.getBody().getContentType())) {
                partType = PartType.Attachment;
            }

            // When there is no name or filename, the location value is used as the name.
            storePart(partType, eMailBean, mimeType, smimeType, TextUtils.isEmpty(saveToName) ? location : saveToName, contentLength, path, cid,
                    encoding, charset);
        }
    }

    /**
     * Examples: text/plain marked attachment with a filename gives Attachment; attachment without
     * a name gives Unknown; image/png with a cid and no disposition gives Inline; text/plain with
     * a name, no disposition and no cid gives Attachment.
     */
    private PartType classifyPart(String mimeType, String dispositionType, String name, String cid) {
        boolean hasName = !TextUtils.isEmpty(name);
        boolean bAttachment = "attachment".equalsIgnoreCase(dispositionType);
        // A content id alone is enough to count the part as inline.
        boolean bInline = "inline".equalsIgnoreCase(dispositionType) || !TextUtils.isEmpty(cid);
        if (bAttachment) {
            if (hasName) {
                return PartType.Attachment;
            }
        } else {
            if (hasName && !bInline) {
                return PartType.Attachment;
            }
            if (MimeUtility.isPlainTextType(mimeType)) {
                return PartType.TextBody;
            } else if (MimeUtility.isHtmlType(mimeType)) {
                return PartType.HtmlBody;
            } else if (bInline) {
                return PartType.Inline;
            }
        }
        return PartType.Unknown;
    }

    private void storePart(PartType type, EmailBean eMailBean, String mimeType,
            String smimeType, String name, int length, String path,
            String cid, String encoding, String charset) {
        BodyData body = eMailBean.getBody();
        switch (type) {
            case Attachment:
            case Inline:
                eMailBean.addAttachment(buildAttachment(mimeType,smimeType, name, length, path, cid, encoding));
                break;
            case HtmlBody:
                body.setCharset(path);
                body.setSize(length);
                body.setBodyUrl(encoding);
                body.setBoundary(charset);
                break;
            case TextBody:
                body.setContentType(path);
                body.setTruncated(length);
                body.setSourceRef(encoding);
                body.setContentId(charset);
                break;
            // Unknown parts are stored as attachments too.
            default:
                eMailBean.addAttachment(buildAttachment(mimeType,smimeType, name, length, path, cid, encoding));
        }
    }

    private AttachmentData buildAttachment(String mimeType, String smimeType, String name, int length, String path,
                                           String cid, String encoding){
        AttachmentData attachment = new AttachmentData();
        // MimeUtility.decode turns any MIME encoded-word in the name into plain text.
        attachment.setName(MimeUtility.decode(name));
        attachment.setMimeType(mimeType);
        if(!TextUtils.isEmpty(smimeType)){
            attachment.setChecksum(smimeType);
        }
        attachment.setContentLength((long) length);
        if(!TextUtils.isEmpty(cid)) {
            attachment.setContentId(MessageBuilder.ADDRESS_PATTERN.matcher(cid).replaceAll("$1"));
        }
        attachment.setPath(path);
        attachment.setLocation(encoding);
        return attachment;
    }

    private Body decodeBody(InputStream in, String contentTransferEncoding) throws IOException {
        in = MimeUtility.decodeTransferEncoding(in, contentTransferEncoding);
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream out = body.getOutputStream();
        byte[] buffer = ByteBufferPool.acquire();
        try {
            IOUtils.copyLarge(in, out, buffer);
        } catch (Base64DataException bde) {
            String earlierData = "\n\n There was an error while decoding the message.";
            out.write(earlierData.getBytes());
        } finally {
            ByteBufferPool.release(buffer);
            IOUtils.closeQuietly(out);
        }

        return body;
    }

    enum PartType {
        Attachment,
        HtmlBody,
        TextBody,
        Inline,
        Unknown
    }
}
