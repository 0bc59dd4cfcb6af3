/*
 * Parses a MIME stream with mime4j and fills a MailMessage and its SendContext from the parser's
 * callbacks. parse wraps the input, optionally in a hash stream when clearSigned is set, and then
 * drives this handler. startHeader, field and endHeader collect allowed headers into a
 * HeaderBlock, and only message-level blocks are copied onto the message by applyHeaders.
 * startMultipart, startBodyPart and endMultipart keep a stack of part indexes that yields numbers
 * like 1.2. body stores text, HTML and attachment parts only for a builder made from a
 * SendContext; flags live as bits in the message's attachment count field.
 */
package com.eldaren.email.mime;

import com.eldaren.email.chardetector.CharsetDetector;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.common.AttachmentFiles;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.encoding.AttachmentDecoder.BodyKind;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.mime.HeaderBlock.HeaderType;
import com.eldaren.email.mime.HeaderReader.MessageHeaderReader;
import com.eldaren.email.mime.HeaderReader.PartHeaderReader;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.storage.PathProvider;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.helper.AddressUtils;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.helper.SharedBufferPool;
import com.eldaren.email.contact.LineEndingInputStream;
import com.eldaren.email.mailutil.SmimeTypes;
import com.eldaren.email.util.stream.BodyStream;
import com.eldaren.email.utils.io.CountingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.RawField;
import org.apache.james.mime4j.stream.RecursionMode;
import org.apache.james.mime4j.util.ByteArrayBuffer;
import org.apache.james.mime4j.util.ByteSequence;
import org.apache.james.mime4j.util.CharsetUtil;

/**
 * Builds a message from a MIME stream by handling the parser's events.
 */

public class MessageBuilder implements ContentHandler {
    /**
     * Headers kept from a message-level block; field() drops any other name, comparing
     * case-insensitively.
     */
    private static final List<String> MESSAGE_HEADERS = Arrays.asList("From", "To", "Cc", "Bcc", "Date", "In-Reply-To",
            "Message-ID", "References", "Subject", "Sender", "Reply-To", "Content-Disposition",
            "Content-Transfer-Encoding", "Content-Type", "Received", "List-Subscribe",
            "List-Unsubscribe", "Importance", "Sensitivity");
    /**
     * Headers kept from a body part's block, so e.g. a part's Subject is dropped while its
     * Content-ID is kept.
     */
    private static final List<String> PART_HEADERS = Arrays.asList("Content-ID", "Content-Disposition",
            "Content-Transfer-Encoding", "Content-Type", "Content-Description");
    /**
     * Captures the text inside optional angle brackets, e.g. "<abc@x>" gives abc@x.
     */
    public static final Pattern MESSAGE_ID_PATTERN = Pattern.compile("^<?([^>]+)>?$");

    private PartListener listener;
    protected SendContext message;
    private MailMessage mailMessage;
    /**
     * True only for the SendContext constructor; body() stores parts only then and otherwise just
     * reads them to the end.
     */
    private final boolean topLevel;
    private boolean saveAttachments = true;
    private boolean clearSigned = false;
    /**
     * Stream under the LineEndingInputStream: a MimeHashStream when clearSigned was set before
     * parse, else the raw input. applyHeaders sets it to null once it finishes the hash for a
     * message without the signed bit.
     */
    private InputStream signedStream = null;
    /**
     * Block for the header being read, replaced at each startHeader and read later by field,
     * endHeader, buildPartInfo and saveAttachment.
     */
    private HeaderBlock currentHeader = null;
    /**
     * One index per open multipart level: startMultipart pushes 0, startBodyPart bumps the last
     * entry and endMultipart pops it. An empty list means the message-level header or a
     * single-part body.
     */
    private List<Integer> partIndexes = new ArrayList<Integer>();
    /**
     * Reset to 0 by parse; each stored non-text part receives the current value through setSize
     * and it is then incremented, so such parts get 0, 1, 2 in order.
     */
    private int partCounter = -1;
    private final boolean includePartNumber;

    /**
     * Top-level builder: stores bodies and attachments into the given context and its message.
     */
    public MessageBuilder(SendContext message, boolean includePartNumber) {
        this.message = message;
        this.mailMessage = this.message.getMessage();
        this.includePartNumber = includePartNumber;
        this.topLevel = true;
    }

    /**
     * Headers-only builder: wraps the message in a fresh SendContext and reads every body to its
     * end without storing it.
     */
    public MessageBuilder(MailMessage mailMessage, boolean includePartNumber) {
        this.mailMessage = mailMessage;
        this.message = new SendContext(this.mailMessage);
        this.includePartNumber = includePartNumber;
        this.topLevel = false;
    }

    /**
     * Hashing sits directly on the input, beneath LineEndingInputStream, so it sees the bytes as
     * read. Line length and header count limits are off (-1), and M_NO_RECURSE keeps embedded
     * messages as bodies. A MimeException caused by an ExchangeException is rethrown as
     * IOException through SneakyThrows; any other exception is logged and swallowed, so callers
     * get whatever was filled so far. The input is closed in every case.
     */
    @SneakyThrows
    private void parse(InputStream inputStream) {
        partCounter = 0;
        if (clearSigned) {
            signedStream = new MimeHashStream(inputStream);
        } else {
            signedStream = inputStream;
        }
        InputStream is = new LineEndingInputStream(signedStream);
        MimeConfig mimeConfig = new MimeConfig();
        mimeConfig.setMaxLineLen(-1);
        mimeConfig.setMaxHeaderCount(-1);
        MimeTokenStream builder = new MimeTokenStream(mimeConfig, null, null);
        builder.setRecursionMode(RecursionMode.M_NO_RECURSE);
        MimeStreamParser parser = new MimeStreamParser(builder);
        parser.setContentHandler(this);
        try {
            parser.parse(is);
        } catch (MimeException se) {
            Logger2.error("MessageBuilder", "MimeException detected while parsing message stream. %s",
                    se.getMessage());
            if (se.getCause() instanceof ExchangeException) {
                throw new IOException(se.getCause());
            }
        } catch (Exception ex) {
            Logger2.warn("MessageBuilder", ex, "message builder parser got exception : %s", ex.getMessage());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(is);
        }
    }

    /**
     * Parses and returns the MailMessage; setClearSigned, setSaveAttachments and setListener take
     * effect only when called before this.
     */
    public MailMessage parseRecord(InputStream inputStream) {
        parse(inputStream);
        return mailMessage;
    }

    /**
     * Same parse, returning the SendContext that also holds the mailbox and the added attachments.
     */
    public SendContext parseMessage(InputStream inputStream) {
        parse(inputStream);
        return message;
    }

    @Override
    public void startMessage() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "startMessage");
        }
    }

    @Override
    public void endMessage() throws MimeException {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "endMessage");
        }
        // Applies only when parse wrapped the input in a MimeHashStream.
        if (clearSigned) {
            try {
                // Bit 67108864 is set by applyHeaders for multipart/signed content, and the
                // transfer-encoding field then holds the digest OID from micalg; the rest of the
                // stream is drained so the hash covers the whole input.
                if (hasFlag(67108864)
                        && !TextUtils2.isEmpty(mailMessage.getTransferEncoding())) {
                    String algorithm = SmimeTypes.oidToAlgorithm(mailMessage.getTransferEncoding());
                    ((MimeHashStream) signedStream).drain();
                    try {
                        if (!TextUtils2.isEmpty(algorithm)) {
                            // Hash failures are logged rather than thrown, so the parsed message
                            // is still returned.
                            mailMessage.setBodyBytes(((MimeHashStream) signedStream).getHash());
                        } else {
                            Logger2.error("MessageBuilder", "clear signed message has no signature algorithm!");
                        }
                    } catch (Exception e) {
                        Logger2.error("MessageBuilder", "calculate hash for clear signed message got error ! %s",
                                e.getMessage());
                    }
                }
            } finally {
                // signedStream is null here when applyHeaders already finished the hash for a
                // message without the signed bit.
                if (signedStream != null) {
                    ((MimeHashStream) signedStream).finish();
                }
            }
        }
    }

    @Override
    public void startHeader() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "startHeader");
        }

        // An empty index stack means the header belongs to the message itself; inside any
        // multipart it is a body part header.
        if (partIndexes.isEmpty()) {
            currentHeader = new HeaderBlock(HeaderType.MessageHeader);
        } else {
            currentHeader = new HeaderBlock(HeaderType.BodyPartHeader);
        }
    }

    @Override
    public void field(Field field) {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "Field:" + field);
        }
        String name = field.getName();
        // The allowed list depends on the block type, e.g. From is kept in the message header but
        // dropped in a part.
        boolean addToBlock = (currentHeader.getType() == HeaderType.MessageHeader && isInList(name, MESSAGE_HEADERS))
                || (currentHeader.getType() == HeaderType.BodyPartHeader && isInList(name, PART_HEADERS));
        if (addToBlock) {
            // The value is decoded from the raw bytes so that 8-bit header text is read with a
            // detected charset; see decodeFieldValue.
            String value = decodeFieldValue((RawField) field);
            currentHeader.addField(name.trim(), value);
        } else if (Logger2.debugEnabled) {
            Logger2.verbose("MessageBuilder", "Found unused field: %s %s", name, field.getBody());
        }

    }

    @Override
    public void endHeader() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "endHeader");
        }
        // Part headers are not applied here; they stay in currentHeader until body() reads them
        // through buildPartInfo.
        if (HeaderType.MessageHeader == currentHeader.getType()) {
            applyHeaders(currentHeader);
        }
    }

    @Override
    public void startMultipart(BodyDescriptor bd) {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "startMultipart");
        }
        // Pushes a new level at 0; the first startBodyPart makes it 1, so part numbers start at 1.
        partIndexes.add(0);
    }

    @Override
    public void preamble(InputStream is) {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "preamble");
        }
    }

    @Override
    public void startBodyPart() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "startBodyPart");
        }

        // Bumps the innermost index, e.g. a multipart nested in part 1 goes [1] to [1, 0] to [1,
        // 1] for its first part.
        int i = partIndexes.remove(partIndexes.size() - 1);
        partIndexes.add(++i);
    }

    @Override
    public void body(BodyDescriptor descriptor, InputStream inputStream) throws IOException {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "body(%s)", getPartNumber());
        }
        InputStream is = new BodyStream(inputStream);
        // Either branch reads the body to its end.
        if (topLevel) {
            storeBodyPart(descriptor, is);
        } else {
            drain(is);
        }
    }

    @Override
    public void endBodyPart() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "endBodyPart");
        }
    }

    @Override
    public void epilogue(InputStream is) {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "epilogue");
        }
    }

    @Override
    public void endMultipart() {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "endMultipart");
        }
        // Pops the level pushed by startMultipart, restoring the parent's index as the innermost.
        partIndexes.remove(partIndexes.size() - 1);
    }

    @Override
    public void raw(InputStream is) {
        if (Logger2.debugEnabled) {
            Logger2.debug("MessageBuilder", "raw");
        }
        // Raw entities are not handled; parse uses M_NO_RECURSE rather than raw mode.
        throw new UnsupportedOperationException("Not supported");
    }

    private void storeBodyPart(BodyDescriptor descriptor, InputStream is) throws IOException {
        BodyPartData data = buildPartInfo(descriptor);

        // An empty stack means a single-part message whose body follows the message header
        // directly.
        boolean isTopLevel = partIndexes.isEmpty();
        final BodyKind bodyKind = AttachmentDecoder.classifyBody(message, data, isTopLevel);
        // Kinds other than HtmlBody and TextBody go to the attachment branch, where Inline marks
        // the attachment as inline.
        switch (bodyKind) {
            case HtmlBody:
                AttachmentDecoder.prepareHtmlBody(message, data);
                String html = AttachmentDecoder.decodeText(is, data.getTransferEncoding(), data.getCharset());
                // The folder path field takes a preview of the first text or HTML body decoded;
                // later bodies do not overwrite it.
                if (TextUtils2.isEmpty(mailMessage.getFolderPath())) {
                    mailMessage.setFolderPath(AddressUtils.preview(html, true));
                }
                // Decoded HTML is stored on the mailbox through setSmtpAddress, and plain text
                // below through setLegacyDn.
                message.getMailbox().setSmtpAddress(html);
                break;
            case TextBody:
                AttachmentDecoder.prepareTextBody(message, data);
                String text = AttachmentDecoder.decodeText(is, data.getTransferEncoding(), data.getCharset());
                if (TextUtils2.isEmpty(mailMessage.getFolderPath())) {
                    mailMessage.setFolderPath(AddressUtils.preview(text, false));
                }
                message.getMailbox().setLegacyDn(text);
                break;
            default:
                // With saveAttachments off, non-text parts are only drained and partCounter stays
                // unchanged.
                if (saveAttachments) {
                    final MessageDetail attachment = AttachmentDecoder.createAttachment(data,
                             bodyKind == BodyKind.Inline ? true : false);
                    attachment.setSize(partCounter);
                    // An IOException from saveAttachment leaves partCounter unchanged and
                    // propagates out to parse, which handles it.
                    if (saveAttachment(attachment, is, data) != null) {
                        message.addAttachment(attachment);
                    }
                    partCounter++;
                }
                break;
        }
        // Reads any bytes the branch left, so every body is consumed to its end.
        drain(is);
    }

    private BodyPartData buildPartInfo(BodyDescriptor descriptor) {
        PartHeaderReader reader = new PartHeaderReader(currentHeader);
        // The descriptor's MIME type is used first; the Content-Type header is read only when it
        // is empty, and the transfer encoding below follows the same rule.
        String contentType = descriptor.getMimeType();
        if (TextUtils2.isEmpty(contentType)) {
            contentType = reader.getContentType();
        }
        String disposition = reader.getDisposition();
        String smime = reader.getSmimeType();
        String filename = reader.getFileName();
        if (!TextUtils2.isEmpty(filename)) {
            filename = filename.trim();
            // Strips one pair of enclosing quotes, e.g. "\"a.pdf\"" becomes a.pdf; a lone leading
            // quote is kept.
            if (filename.startsWith("\"") && filename.endsWith("\"")) {
                filename = filename.substring(1, filename.length() - 1);
            }
        }
        String description = reader.getDescription();
        long size = reader.getSize();

        // The part number is computed only when includePartNumber is set; otherwise it is null.
        String partNumber = includePartNumber ? getPartNumber() : null;
        String cid = reader.getContentId();
        String transferEncoding = descriptor.getTransferEncoding();
        if (TextUtils2.isEmpty(transferEncoding)) {
            transferEncoding = reader.getTransferEncoding();
        }

        String charset = reader.getCharset();
        BodyPartData data = new BodyPartData(contentType, disposition, smime, filename, description, -1, size,
                partNumber, cid, transferEncoding, charset);
        return data;
    }

    /**
     * Reads to end of stream with a pooled buffer and returns the buffer even if a read throws.
     */
    private void drain(InputStream is) throws IOException {
        byte[] buffer = SharedBufferPool.getDefaultBuffer();
        try {
            while (is.read(buffer) != -1) {
                // consume the content
            }
        } finally {
            SharedBufferPool.returnBuffer(buffer);
        }
    }

    /**
     * Flags are bits in the message's attachment count field; a null count is treated as 0, so no
     * flag is set.
     */
    protected boolean hasFlag(int flag) {
        return ValueUtils.containsFlag(
                ValueUtils.firstNonNull(message.getMessage().getAttachmentCount(), Integer.valueOf(0)), flag);
    }

    /**
     * Clears the bit only when it is set, e.g. 0b1010 with flag 0b0010 becomes 0b1000.
     */
    protected void clearFlag(int flag) {
        if (hasFlag(flag)) {
            int original = ValueUtils.firstNonNull(message.getMessage().getAttachmentCount(), Integer.valueOf(0));
            message.getMessage().setAttachmentCount(original & ~flag);
        }
    }

    /**
     * ORs the bit in, so setting a flag that is already set changes nothing.
     */
    private void setFlag(int flag) {
        int original = ValueUtils.firstNonNull(message.getMessage().getAttachmentCount(), Integer.valueOf(0));
        message.getMessage().setAttachmentCount(original | flag);
    }

    /**
     * Decodes the part into a temp file, records the file path and decoded size on the attachment
     * and notifies the listener. For attachments under a signed parent it also records the digest
     * OID or reads clear text.
     */
    protected MessageDetail saveAttachment(final MessageDetail attachment, InputStream is, BodyPartData data)
            throws IOException {
        is = AttachmentDecoder.decodeStream(new CountingInputStream(is, new CountingInputStream.CountingCallback() {
            @Override
            public void onCount(long delta) {
                // Each count delta read from the still-encoded stream is passed to
                // setLastModified.
                attachment.setLastModified(delta);
            }
        }), data.getTransferEncoding());

        // The temp file lives in the platform temp dir and is deleted again if the copy throws.
        File file = File.createTempFile("messageBuilder", "tmp",
                new File(PathProvider.getInstance().getTempDir()));
        AttachmentFiles.CopyResult result;
        boolean copied = false;
        try {
            result = AttachmentFiles.copyStreamToFile(is, file, false);
            copied = true;
        } finally {
            if (!copied) {
                file.delete();
            }
        }
        // The content id holds the temp file path; the clear-text read below reopens the file from
        // it.
        attachment.setContentId(file.getAbsolutePath());
        if (listener != null) {
            listener.onPart(attachment);
        }
        // Content length is the decoded byte count and is set after the listener runs, so onPart
        // sees the attachment before it.
        attachment.setContentLength(result.bytesWritten);

        String parentType = attachment.getParentKey();
        // Only attachments whose parent key SmimeTypes.isSignedType accepts take this branch.
        if (SmimeTypes.isSignedType(parentType)) {
            if (TextUtils2.isEmpty(mailMessage.getTransferEncoding())) {
                // When no OID is stored yet, micalg from the current part's Content-Type is
                // lower-cased and trimmed before lookup; an unknown name yields no OID and the
                // field stays empty.
                String digestAlgorithm = currentHeader.getField("Content-Type").findParam("micalg");
                if (digestAlgorithm != null) {
                    String oid = SmimeTypes.algorithmToOid(digestAlgorithm.toLowerCase().trim());
                    if (oid != null) {
                        mailMessage.setTransferEncoding(oid);
                    }
                }
            }
            // read clear text
            if (hasFlag(67108864)
                    && TextUtils2.isEmpty(mailMessage.getTransferEncoding())) {
                InputStream sis = null;
                try {
                    sis = openDecryptedStream(new File(attachment.getContentId()));
                    String plainText = SecurityFacade.getInstance().readPlainText(sis);
                    mailMessage.setTransferEncoding(plainText);
                } catch (Exception e) {
                    // failed reading text
                    clearFlag(67108864);
                    org.apache.commons.io.IOUtils.closeQuietly(sis);
                    file.delete();
                    throw e;
                } finally {
                    org.apache.commons.io.IOUtils.closeQuietly(sis);
                }
            }
        }
        return attachment;
    }

    /**
     * Opens the file and wraps it through SecurityFacade; the caller closes the returned stream.
     */
    private static InputStream openDecryptedStream(File file) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        return SecurityFacade.getInstance().wrapInput(fis);
    }

    private void applyHeaders(HeaderBlock fields) {
        MessageHeaderReader reader = new MessageHeaderReader(fields);

        // The first From address goes to setSubject and the whole formatted From list to
        // setSender.
        EmailAddress[] addressArray = reader.getFrom();
        if (addressArray != null && addressArray.length > 0) {
            mailMessage.setSubject(addressArray[0].getAddress());
            mailMessage.setSender(EmailAddress.formatAddresses(addressArray));
        }

        EmailAddress[] toArray = reader.getTo();
        EmailAddress[] ccArray = reader.getCc();
        EmailAddress[] bccArray = reader.getBcc();

        // Address lists are stored one field along: To in replyTo, Cc in recipients, Bcc in
        // ccRecipients, and Reply-To below in bccRecipients.
        mailMessage.setReplyTo(EmailAddress.formatAddresses(toArray));
        mailMessage.setRecipients(EmailAddress.formatAddresses(ccArray));
        mailMessage.setCcRecipients(EmailAddress.formatAddresses(bccArray));
        addressArray = reader.getReplyTo();
        mailMessage.setBccRecipients(EmailAddress.formatAddresses(addressArray));

        String inReplyTo = reader.getInReplyTo();
        // Missing In-Reply-To and References values are stored as empty strings, not null.
        mailMessage.setBodyPreview(inReplyTo == null ? "" : inReplyTo);

        String references = reader.getReferences();
        mailMessage.setSnippet(references == null ? "" : references);

        // fall back to the received date when the message has no date
        Date date = reader.getDate();
        if (date == null) {
            date = reader.getReceivedDate();
        }
        if (date != null) {
            mailMessage.setTimestamp(date.getTime());
        }

        String subject = reader.getSubject();
        // Conversation id holds the subject, or an empty string when there is none; the expiry
        // field gets a long hash of its normalized form, so equal normalized subjects share one
        // value.
        mailMessage.setConversationId(subject == null ? "" : subject);
        long hash = HashUtility.hashToLong(AddressUtils.normalize(mailMessage.getConversationId()));
        mailMessage.setExpiryTime(hash);

        final String mid = reader.getMessageId();
        if (mid != null) {
            // Message-ID is preferred; with neither an id nor a date the field stays unset.
            mailMessage.setMailboxName(mid);
        } else if (date != null) {
            // without a Message-ID, the timestamp is used instead
            mailMessage.setMailboxName(Long.toString(mailMessage.getTimestamp()));
        }

        String contentType = reader.getContentType();
        // multipart/signed content sets bit 67108864 once and records the micalg digest OID.
        // Enveloped content instead sets 134217728 for signed data or 33554432 for enveloped data,
        // chosen by smime-type.
        if (SmimeTypes.isMultipartSigned(contentType) && !hasFlag(67108864)) {
            setFlag(67108864);
            String digestAlgorithm = fields.getField("Content-Type").findParam("micalg");
            if (digestAlgorithm != null) {
                String oid = SmimeTypes.algorithmToOid(digestAlgorithm.toLowerCase().trim());
                if (oid != null) {
                    mailMessage.setTransferEncoding(oid);
                }
            }
        } else if (SmimeTypes.isEnvelopedType(contentType)) {
            String smimeType = reader.getSmimeType();
            if (SmimeTypes.isSignedData(contentType, smimeType)) {
                setFlag(134217728);
            } else if (SmimeTypes.isEnvelopedData(contentType, smimeType)) {
                setFlag(33554432);
            }
        }

        List<HeaderField> listHeaders = reader.getListHeaders();
        // List headers are stored as a JSON object string, or null when there are none.
        mailMessage.setHtmlBody(HeaderJsonUtil.toJson(listHeaders));

        mailMessage.setPriority(reader.getImportance());
        mailMessage.setSensitivity(reader.getSensitivity());
        // A clear-signed parse of a message without the signed bit finishes hashing here; nulling
        // the stream makes endMessage skip its own finish.
        if (!hasFlag(67108864) && clearSigned) {
            ((MimeHashStream) signedStream).finish();
            signedStream = null;
        }
    }

    /**
     * Linear case-insensitive scan; a null fieldName returns false.
     */
    private boolean isInList(String fieldName, List<String> nameList) {
        for (String name : nameList) {
            if (name.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    public void setSaveAttachments(boolean saveAttachments) {
        this.saveAttachments = saveAttachments;
    }

    public void setListener(PartListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only before parse, which picks the stream wrapper from this flag.
     */
    public void setClearSigned(boolean clearSigned) {
        this.clearSigned = clearSigned;
    }

    private String decodeFieldValue(RawField field) {
        ByteSequence buffer = field.getRaw();
        int length = buffer.length();
        // The value starts after the colon and skips one whitespace byte when more than one byte
        // follows, e.g. "To: a" has delimiter 2, so it starts at 4, giving a.
        int position = field.getDelimiterIdx() + 1;
        if (length > (position + 1) && CharsetUtil.isWhitespace((char) (0xff & buffer.byteAt(position)))) {
            position++;
        }
        byte[] data;
        if (buffer instanceof ByteArrayBuffer) {
            // buffer() gives the backing array, which can be longer than length; the String below
            // uses only offset and count.
            data = ((ByteArrayBuffer) buffer).buffer();
        } else {
            data = buffer.toByteArray();
        }
        boolean need8Bit = false;
        for (int i = 0, n = data.length; i < n; i++) {
            byte b = data[i];
            // Any byte outside printable ASCII other than LF and CR switches to charset detection;
            // bytes above 0x7F are negative in Java, e.g. 0xC3 is -61, so they fail the b < 0x20
            // test.
            if ((b < 0x20 || b > 0x7E) && b != 0xA && b != 0xD) {
                need8Bit = true;
                break;
            }
        }
        final int offset = position;
        final int count = length - position;
        final Charset defaultCharset = Charset.defaultCharset();
        // Text that is pure ASCII is decoded with the platform default charset.
        final Charset charset = need8Bit ? CharsetDetector.detectFromBytes(data) : defaultCharset;
        return new String(data, offset, count, charset);
    }

    /**
     * Joins the index stack with dots, e.g. [2, 1] gives 2.1; an empty stack, as for a single-part
     * message, gives 1.
     */
    private String getPartNumber() {
        String ret = null;
        int size = partIndexes.size();
        if (size == 0) {
            ret = "1";
        } else if (1 == size) {
            ret = String.valueOf(partIndexes.get(0));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(partIndexes.get(0));
            for (int i = 1; i < size; i++) {
                sb.append('.').append(partIndexes.get(i));
            }
            ret = sb.toString();
        }
        return ret;
    }
}
