package com.eldaren.email.encoding;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.BodyPartData;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Decoding of body parts: transfer decoding of streams, header words, mime type matching, and the
 * choice of what a part is (HTML body, text body, inline part or attachment) with the recording of
 * that choice in the send context.
 * <p>
 * The body holder of a SendContext (its MailboxInfo) keeps the HTML part in displayName (part id),
 * mailboxType (transfer encoding), department (charset) and trackingStatus (size), and the text
 * part in emailAddress, organization, jobTitle and recipientType, as MetaConverter maps them.
 */
public class AttachmentDecoder {

    public enum BodyKind {
        HtmlBody,
        TextBody,
        Inline,
        Attachment
    }

    /**
     * Decodes RFC 2047 encoded words in a header value. Null gives null.
     */
    public static String decode(String text) {
        return MimeUtility.decode(text);
    }

    /**
     * Wraps the stream so it yields the content decoded from the given transfer encoding.
     */
    public static InputStream decode(InputStream in, String transferEncoding) {
        return MimeUtility.decodeStream(in, transferEncoding);
    }

    public static InputStream decodeStream(InputStream in, String transferEncoding) {
        return MimeUtility.decodeStream(in, transferEncoding);
    }

    /**
     * Reads a still-encoded part as text.
     */
    public static String decodeText(InputStream in, String transferEncoding, String charset)
            throws IOException {
        return MimeUtility.readText(in, transferEncoding, charset);
    }

    /**
     * Reads an already decoded stream as text in the given charset.
     */
    public static String readText(InputStream in, String charset) throws IOException {
        return MimeUtility.readText(in, null, charset);
    }

    /**
     * Unfolds and decodes a raw header value.
     */
    public static String decodeValue(String rawValue) {
        return MimeUtility.decodeHeaderValue(rawValue);
    }

    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean isMimeMatch(String mimeType, String matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean mimeMatches(String mimeType, String matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean matchesType(String mimeType, String matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean matchesAny(String mimeType, String[] matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean isDecodable(String mimeType, String[] matchAgainst) {
        return MimeUtility.mimeTypeMatches(mimeType, matchAgainst);
    }

    /**
     * Classifies a part met while parsing a whole message. The first text/html and the first
     * text/plain part that are not attachments become the bodies; a named part is an attachment
     * unless it is the message's only (top-level) part. Other parts are inline when their
     * disposition says so or they carry a content id.
     */
    public static BodyKind classifyBody(SendContext message, BodyPartData data, boolean isTopLevel) {
        MailboxInfo body = message.getMailbox();
        String disposition = data.getDisposition() == null ? ""
                : data.getDisposition().trim().toLowerCase(Locale.US);
        boolean attachment = disposition.startsWith("attachment")
                || (!isTopLevel && !TextUtils2.isEmpty(data.getFileName()));
        if (!attachment) {
            if (MimeUtility.isHtmlType(data.getMimeType()) && body.getDisplayName() == null
                    && body.getSmtpAddress() == null) {
                return BodyKind.HtmlBody;
            }
            if (MimeUtility.isPlainTextType(data.getMimeType()) && body.getEmailAddress() == null
                    && body.getLegacyDn() == null) {
                return BodyKind.TextBody;
            }
        }
        if (disposition.startsWith("inline") || !TextUtils2.isEmpty(data.getContentId())) {
            return BodyKind.Inline;
        }
        return BodyKind.Attachment;
    }

    /**
     * Same choice for a part listed in an IMAP BODYSTRUCTURE; detect is set for a single-part
     * message, whose only part is the body.
     */
    public static BodyKind detectBodyKind(SendContext sendContext, BodyPartData data, boolean detect) {
        return classifyBody(sendContext, data, detect);
    }

    /**
     * Records where the HTML body is: part id, transfer encoding, charset and size.
     */
    public static void prepareHtmlBody(SendContext message, BodyPartData data) {
        MailboxInfo body = message.getMailbox();
        body.setDisplayName(data.getPartId());
        body.setMailboxType(data.getEncoding());
        body.setDepartment(data.getCharset());
        body.setTrackingStatus((int) partSize(data));
    }

    /**
     * Records where the text body is: part id, transfer encoding, charset and size.
     */
    public static void prepareTextBody(SendContext message, BodyPartData data) {
        MailboxInfo body = message.getMailbox();
        body.setEmailAddress(data.getPartId());
        body.setOrganization(data.getEncoding());
        body.setJobTitle(data.getCharset());
        body.setRecipientType((int) partSize(data));
    }

    public static void decodeHtmlBody(SendContext sendContext, BodyPartData data) {
        prepareHtmlBody(sendContext, data);
    }

    public static void decodeTextBody(SendContext sendContext, BodyPartData data) {
        prepareTextBody(sendContext, data);
    }

    /**
     * Builds the attachment record of a part, in the field layout MetaConverter reads: file name
     * in itemKey, mime type in parentKey, inline as importance 3 (else 2), content id in bodyType,
     * transfer encoding in bodyPreview, S/MIME type in charset, part id (location) in mimeType and
     * size in contentLength. A part without a name is named after its part id.
     */
    public static MessageDetail createAttachment(BodyPartData data, boolean inline) {
        MessageDetail attachment = new MessageDetail();
        String fileName = data.getFileName();
        if (TextUtils2.isEmpty(fileName)) {
            fileName = TextUtils2.isEmpty(data.getDescription())
                    ? "part" + (data.getPartId() == null ? "" : data.getPartId())
                    : data.getDescription();
        }
        attachment.setItemKey(decode(fileName));
        attachment.setParentKey(data.getMimeType());
        attachment.setImportance(inline ? (short) 3 : (short) 2);
        attachment.setBodyType(stripAngles(data.getContentId()));
        attachment.setBodyPreview(data.getEncoding());
        attachment.setCharset(data.getSmimeType());
        attachment.setMimeType(data.getPartId());
        attachment.setContentLength(partSize(data));
        return attachment;
    }

    private static long partSize(BodyPartData data) {
        return data.getEstimateSize() >= 0 ? data.getEstimateSize() : data.getSize();
    }

    /** "&lt;abc@host&gt;" becomes "abc@host". */
    private static String stripAngles(String contentId) {
        if (contentId == null) {
            return null;
        }
        String id = contentId.trim();
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return id;
    }
}
