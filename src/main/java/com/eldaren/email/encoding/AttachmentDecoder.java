package com.eldaren.email.encoding;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mime.BodyPartData;
import com.eldaren.email.send.dto.MailboxInfo;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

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
    private static final Pattern CRLF_WSP = Pattern.compile("\r?\n(?=[ \t])");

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
        if (text == null) {
            return null;
        }
        String decoded = EncodedWordDecoder.decode(text);
        return decoded != null ? decoded : text;
    }

    /**
     * Wraps the stream so it yields the content decoded from the given transfer encoding.
     */
    public static InputStream decode(InputStream in, String transferEncoding) {
        return decodeStream(in, transferEncoding);
    }

    /**
     * Base64 and quoted-printable are decoded; other encodings (7bit, 8bit, binary, none) pass the
     * stream through.
     */
    public static InputStream decodeStream(InputStream in, String transferEncoding) {
        if (in == null || transferEncoding == null) {
            return in;
        }
        String encoding = transferEncoding.trim().toLowerCase(Locale.US);
        if ("base64".equals(encoding)) {
            return new Base64InputStream(in);
        } else if ("quoted-printable".equals(encoding)) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    /**
     * Reads a still-encoded part as text. An unknown or missing charset reads as UTF-8.
     */
    public static String decodeText(InputStream in, String transferEncoding, String charset)
            throws IOException {
        InputStream decoded = decodeStream(in, transferEncoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = decoded.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), toCharset(charset));
    }

    private static Charset toCharset(String charset) {
        if (charset != null) {
            try {
                return Charset.forName(charset.trim().replace("\"", ""));
            } catch (RuntimeException e) {
                // unknown or illegal name: use the default below
            }
        }
        return Charset.forName("UTF-8");
    }

    /**
     * Reads an already decoded stream as text in the given charset.
     */
    public static String readText(InputStream in, String charset) throws IOException {
        return decodeText(in, null, charset);
    }

    /**
     * Unfolds (removes the line breaks before folding white space) and decodes a raw header value.
     */
    public static String decodeValue(String rawValue) {
        if (rawValue == null) {
            return null;
        }
        return decode(CRLF_WSP.matcher(rawValue).replaceAll(""));
    }

    /**
     * "*" in the pattern matches anything, e.g. "image/png" matches "image/*". Case is ignored; a
     * null mime type never matches.
     */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(matchAgainst.replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    public static boolean isMimeMatch(String mimeType, String matchAgainst) {
        return mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean mimeMatches(String mimeType, String matchAgainst) {
        return mimeTypeMatches(mimeType, matchAgainst);
    }

    public static boolean matchesType(String mimeType, String matchAgainst) {
        return mimeTypeMatches(mimeType, matchAgainst);
    }

    /**
     * True when mimeType matches any of the patterns.
     */
    public static boolean matchesAny(String mimeType, String[] matchAgainst) {
        if (matchAgainst == null) {
            return false;
        }
        for (String matchType : matchAgainst) {
            if (mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDecodable(String mimeType, String[] matchAgainst) {
        return matchesAny(mimeType, matchAgainst);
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
            if (mimeTypeMatches(data.getMimeType(), "text/html") && body.getDisplayName() == null
                    && body.getSmtpAddress() == null) {
                return BodyKind.HtmlBody;
            }
            if (mimeTypeMatches(data.getMimeType(), "text/plain") && body.getEmailAddress() == null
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
