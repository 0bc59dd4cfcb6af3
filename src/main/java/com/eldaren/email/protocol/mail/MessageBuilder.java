/*
 * Parses a raw MIME message stream with mime4j and fills a MessageData and its EmailBean from it,
 * acting as the parser's ContentHandler. The callbacks share a stack that holds "MESSAGE" or
 * "BODYPART" markers and HeaderFieldContainer objects, so they depend on mime4j's event order:
 * startHeader pushes a container, startMultipart or body pops it, and endBodyPart pops the marker.
 * The top-level header goes through parseEnvelope into message fields. In bean mode each body is
 * either read as text into the bean body or copied to a temp file as an AttachmentData.
 * OverHearingInputStream records the raw input so that, for clear-signed messages, endMessage can
 * hash it before handing S/MIME parts to SmimeBuilder.
 */
package com.eldaren.email.protocol.mail;

import android.text.TextUtils;
import com.eldaren.email.chardetector.CharsetDetector;
import com.eldaren.email.common.FileUtils;
import com.eldaren.email.common.FileUtils$CopyInputStreamResult;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.platform.environment.DirectoryUtils;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.mime.MimeUtility;
import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.HashUtility;
import com.eldaren.email.utils.common.TextUtilities;
import com.eldaren.email.utils.email.EOLConvertingInputStream;
import com.eldaren.email.utils.email.ProgressCallback;
import com.eldaren.email.utils.io.CountingInputStream;
import com.eldaren.email.utils.io.FixedLengthInputStream;
import com.eldaren.email.utils.io.SafeEolInputStream;
import com.eldaren.email.utils.model.SMIMEUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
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
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.OutputStream;

public class MessageBuilder implements ContentHandler {

    public static final String TAG = MessageBuilder.class.getSimpleName();
    /**
     * Matches a value with optional surrounding angle brackets and captures what is inside, so
     * "<img1@host>" and "img1@host" both yield "img1@host"; createAttachmentData uses it to strip
     * Content-ID brackets.
     */
    public static final Pattern ADDRESS_PATTERN = Pattern.compile("^<?([^>]+)>?$");
    /**
     * Captures the text between a pair of double quotes, shortest match first: in "\"A B\" <a@b>"
     * group 1 is "A B".
     */
    public static final Pattern QUOTED_PATTERN = Pattern.compile("\"([^\"]*?)\"");

    // message header
    private static final List<String> MESSAGE_HEADERS = Arrays.asList("From", "To", "Cc", "Bcc",
            "Date", "In-Reply-To", "Message-ID", "References", "Subject", "Sender", "Reply-To",
            "Content-Disposition", "Content-Transfer-Encoding", "Content-Type", "Received",
            "List-Subscribe", "List-Unsubscribe", "Importance");

    // part header
    private static final List<String> PART_HEADERS = Arrays.asList("Content-ID",
            "Content-Disposition", "Content-Transfer-Encoding", "Content-Type",
            "Content-Description");

    /**
     * Parse-state stack shared by the callbacks: the String markers "MESSAGE" and "BODYPART" sit
     * below the HeaderFieldContainer of the header being read, and endMessage clears the stack.
     */
    private Stack<Object> stack = new Stack<Object>();
    /**
     * When false, saveAttachment returns at once and parseBodyPart's drain consumes the part
     * unread.
     */
    private boolean storeAttachments = true;
    /**
     * Set by setClearSigned or by parseEnvelope on a clear-signed top-level Content-Type;
     * endMessage needs it together with the clear-signed flag before it hashes the message.
     */
    private boolean clearSigned = false;
    /**
     * Recorder of the raw input for the current parse; parseEnvelope sets it to null unless the
     * clear-signed flag is set, and endMessage uses it only in the case where it was kept.
     */
    private MessageBuilder.OverHearingInputStream overHearingStream = null;
    /**
     * Sequence number for the next AttachmentData; parseStream resets it to 0, so the first part
     * of each parse gets 0.
     */
    private int attachmentIndex = -1;
    protected EmailBean emailBean;
    private MessageData messageData;
    /**
     * Package-visible so MessageBuilder$1 can read it; it stays null when the builder is made from
     * a MessageData alone.
     */
    ProgressCallback progressCallback;
    /**
     * True for the EmailBean constructor, where bodies are parsed into the bean; false for the
     * MessageData constructor, where only the headers are used and every body is drained.
     */
    private final boolean beanMode;

    public MessageBuilder(EmailBean emailBean, ProgressCallback progressCallback) {
        this.emailBean = emailBean;
        messageData = this.emailBean.getMessage();
        this.progressCallback = progressCallback;
        beanMode = true;
    }

    /**
     * Wraps the given MessageData in a new EmailBean, so code that reads emailBean works in both
     * modes.
     */
    public MessageBuilder(MessageData messageData) {
        this.messageData = messageData;
        emailBean = new EmailBean(messageData);
        beanMode = false;
    }

    private void parseStream(InputStream inputStream) throws IOException {
        // Reset here so attachment sequences restart at 0 for every parse.
        attachmentIndex = 0;
        // The recorder wraps the raw input before EOL conversion, so its temp file holds the bytes
        // exactly as received. The file is created here and deleted in parseEnvelope, in b() or
        // when the parse ends.
        overHearingStream = new MessageBuilder.OverHearingInputStream(this, inputStream);
        EOLConvertingInputStream in = new EOLConvertingInputStream(overHearingStream);

        MimeConfig configMine = new MimeConfig();
        // Negative limits turn off mime4j's line-length and header-count checks, so long folded
        // headers or many Received lines do not abort the parse.
        configMine.setMaxLineLen(-1);
        configMine.setMaxHeaderCount(-1);
        MimeTokenStream tokenStream = new MimeTokenStream(configMine, null, null);
        // With M_NO_RECURSE an embedded message/rfc822 part is handed to body() as one part; a
        // nested startMessage would throw here because the stack is not empty.
        tokenStream.setRecursionMode(RecursionMode.M_NO_RECURSE);
        MimeStreamParser parser = new MimeStreamParser(tokenStream);
        parser.setContentHandler(this);
        // A MimeException is only logged, so a malformed message yields whatever fields were
        // filled before the failure, while an IOException propagates to the caller.
        try {
            parser.parse(in);
        } catch (MimeException e) {
            if (LogUtils.DEBUG) {
                LogUtils.e(TAG, "MimeException detected while parsing message stream. %s"
                        + e.toString());
                e.printStackTrace();
            }
        } finally {
            // The finally block removes the recorder's temp file whether or not the parse
            // succeeded; overHearingStream may already be null after parseEnvelope.
            if (overHearingStream != null && overHearingStream.tempFile.exists()) {
                overHearingStream.deleteTempFile();
            }
        }
    }

    /**
     * Parses the stream and returns the MessageData the builder writes into: the constructor's
     * object, or the bean's message.
     */
    public MessageData buildMessageData(InputStream inputStream) throws IOException {
        parseStream(inputStream);
        return messageData;
    }

    /**
     * The body text and attachments are filled only in bean mode; otherwise only the header fields
     * are set.
     */
    public EmailBean buildEmailBean(InputStream inputStream) throws IOException {
        parseStream(inputStream);
        return emailBean;
    }

    /**
     * Parses the message, reading at most the given length from the stream.
     */
    public EmailBean buildFixedLengthEmailBean(InputStream inputStream, int lengthLimit)
            throws IOException {
        // Caps the parse at lengthLimit bytes; progressCallback is also handed to
        // FixedLengthInputStream.
        FixedLengthInputStream fixedLengthInputStream = new FixedLengthInputStream(inputStream,
                lengthLimit, progressCallback);
        return buildEmailBean(fixedLengthInputStream);
    }

    /**
     * Checks the stack top before a pop or cast; on an empty stack, peek throws
     * EmptyStackException instead.
     */
    private void assertStackTop(Class<?> type) {
        if (!type.isInstance(stack.peek())) {
            throw new IllegalStateException("Internal stack error: Expected '" + type.getName()
                    + "' found '" + stack.peek().getClass().getName() + "'");
        }
    }

    @Override
    public void startMessage() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "startMessage");
        }
        // Only endMessage clears the stack, so reusing a builder whose previous parse stopped
        // before endMessage throws here.
        if (!stack.isEmpty()) {
            throw new RuntimeException("Start Message should only be called on start");
        }
        stack.push("MESSAGE");
    }

    @Override
    public void endMessage() throws MimeException {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "endMessage");
        }
        // For a single-part message only the "MESSAGE" marker is left at this point, because body
        // already popped the header container.
        stack.clear();

        // The hash is computed only when setClearSigned(true) was called, the clear-signed flag is
        // set and parseEnvelope or saveAttachment stored an algorithm in replyTo. In every other
        // case the recorder is discarded in parseEnvelope or when the parse ends.
        if (clearSigned && hasFlag(67108864)
                && !TextUtils.isEmpty(messageData.getReplyTo())) {
            // Calculate the hash of the recorded raw message for a clear-signed message.
            String algorithm = SMIMEUtilities.getDigestAlgorithm(messageData.getReplyTo());
            InputStream inputStream = null;
            // Reads the rest of the input through the recorder and closes its output, so the
            // buffered bytes reach the file before it is reopened for hashing.
            overHearingStream.drainToTempFile();
            try {
                inputStream = overHearingStream.openTempFileStream();
                ClearSignedMesssageHashValueCalculator calculator = new ClearSignedMesssageHashValueCalculator();
                // The computed hash is stored as the message's raw data.
                messageData.setRawData(calculator.calculateHash(algorithm, inputStream));
            } catch (FileNotFoundException e) {
                throw new MimeException(e);
            } finally {
                IOUtils.closeQuietly(inputStream);
                // The temp file is deleted even if hashing fails.
                overHearingStream.deleteTempFile();
            }
        }
        // Process the S/MIME parts of opaque and clear-signed messages.
        if (hasFlag(268435456)
                || clearSigned && hasFlag(67108864)) {
            // This runs for opaque S/MIME messages and for clear-signed ones; a missing file is
            // rethrown as a MimeException.
            try {
                final SmimeBuilder smimeBuilder = new SmimeBuilder(this);
                smimeBuilder.processAttachments();
            } catch (FileNotFoundException e) {
                throw new MimeException(e);
            }
        }

    }

    /**
     * get attachment for opaque or encrypted message
     * 
     * @return null if there is no attachment or multiple attachments
     */
    protected AttachmentData getSingleAttachment() {
        // Exactly one attachment is required: two attachments return null with a warning, and none
        // returns null silently.
        int attachmentCount = emailBean.getAttachments().size();
        if (attachmentCount == 0) {
            return null;
        }
        if (attachmentCount > 1) {
            LogUtils.w(TAG, "opaque or encrypted message,multiple attachments");
            return null;
        }
        return emailBean.getAttachments().get(0);
    }

    @Override
    public void startHeader() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "startHeader");
        }

        // A header follows a String marker: "MESSAGE" gives a message-header container and
        // "BODYPART" a part-header one; if the top is not a String, nothing is pushed.
        if (stack.peek() instanceof String) {
            HeaderFieldContainer.HeaderType headerType = ((String) stack.peek())
                    .equals("MESSAGE") ? HeaderFieldContainer.HeaderType.MessageHeader
                    : HeaderFieldContainer.HeaderType.BodyPartHeader;
            HeaderFieldContainer headerFieldContainer = new HeaderFieldContainer(headerType);
            stack.push(headerFieldContainer);
        }
    }

    @Override
    public void field(Field field) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "Field:" + field);
        }
        // Fields arrive only between startHeader and endHeader, so the top must be the container
        // that startHeader pushed.
        assertStackTop(HeaderFieldContainer.class);
        String fieldName = field.getName();
        HeaderFieldContainer headerFieldContainer = (HeaderFieldContainer) stack.peek();
        // Only whitelisted names are kept, compared without regard to case: "content-type" passes
        // for both kinds, "Subject" only for the message header, and "X-Mailer" is dropped.
        final boolean isHeaderFieldApproved = headerFieldContainer.getHeaderType() == HeaderFieldContainer.HeaderType.MessageHeader
                && containsIgnoreCase(fieldName, MESSAGE_HEADERS)
                || headerFieldContainer.getHeaderType() == HeaderFieldContainer.HeaderType.BodyPartHeader
                && containsIgnoreCase(fieldName, PART_HEADERS);
        if (isHeaderFieldApproved) {
            // The raw bytes are decoded by decodeRawField, which can detect a charset for
            // non-ASCII header values.
            String decodedValue = decodeRawField((RawField) field);
            headerFieldContainer.addHeader(fieldName.trim(), decodedValue);
        } else {
            if (LogUtils.DEBUG) {
                LogUtils.e(TAG, "Found unused field: %s %s", fieldName, field.getBody());
            }
        }
    }

    @Override
    public void endHeader() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "endHeader");
        }
        // The container stays on the stack until startMultipart or body pops it; only the
        // top-level header fills the envelope.
        HeaderFieldContainer headerFieldContainer = (HeaderFieldContainer) stack.peek();
        if (headerFieldContainer.getHeaderType() == HeaderFieldContainer.HeaderType.MessageHeader) {
            parseEnvelope(headerFieldContainer);
        }

    }

    @Override
    public void startMultipart(BodyDescriptor bd) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "startMultipart");
        }
        assertStackTop(HeaderFieldContainer.class);
        // A multipart's own header has nothing further to use, so its container is dropped, and
        // the marker below it stays for endBodyPart.
        stack.pop();
    }

    @Override
    public void preamble(InputStream is) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "preamble");
        }
    }

    @Override
    public void startBodyPart() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "startBodyPart");
        }
        // This marker makes the next startHeader build a BodyPartHeader container, and endBodyPart
        // pops it.
        stack.push("BODYPART");
    }

    @Override
    public void body(BodyDescriptor bd, InputStream is) throws IOException {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "body");
        }
        assertStackTop(HeaderFieldContainer.class);
        // Each leaf part pops its header container, which leaves the marker for endBodyPart.
        HeaderFieldContainer headerFieldContainer = (HeaderFieldContainer) stack.pop();
        SafeEolInputStream in = new SafeEolInputStream(is);
        if (beanMode) {
            // The part's container is passed as both parent and part header, so parseBodyPart
            // takes its header branch for every part parsed here.
            parseBodyPart(bd, headerFieldContainer, in, headerFieldContainer);
        } else {
            // Consume the unused body stream.
            drainStream(in);
        }
    }

    @Override
    public void endBodyPart() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "endBodyPart");
        }
        // After body or startMultipart has removed the container, a "BODYPART" marker must be on
        // top.
        assertStackTop(String.class);
        stack.pop();
    }

    @Override
    public void epilogue(InputStream is) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "epilogue");
        }
    }

    @Override
    public void endMultipart() {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "endMultipart");
        }
    }

    @Override
    public void raw(InputStream is) {
        if (LogUtils.DEBUG) {
            LogUtils.d(TAG, "raw");
        }
        // parseStream does not switch the parser to raw mode; a raw event throws here.
        throw new UnsupportedOperationException("Not supported");
    }

    public void parseBodyPart(BodyDescriptor bd, HeaderFieldContainer parentHeaderFieldContainer,
            InputStream in, HeaderFieldContainer partHeaderFieldContainer) throws IOException {
        String mimeType = bd.getMimeType();
        String transferEncoding = bd.getTransferEncoding();
        String contentId = null;
        String fileName = null;
        String contentDisposition = null;
        String contentDescription = null;
        String charset = null;
        long estimateSize = -1L;
        // Without a header container, only the descriptor's MIME type and transfer encoding are
        // used, and the part is classified with every other value null.
        if (parentHeaderFieldContainer != null) {
            MessageHeaderParser.BodyParser bodyParser = new MessageHeaderParser.BodyParser(parentHeaderFieldContainer);

            // Values from the BodyDescriptor win; the header parser fills them only when the
            // descriptor gives an empty value.
            transferEncoding = TextUtils.isEmpty(transferEncoding) ? bodyParser.getTransferEncoding()
                    : transferEncoding;
            mimeType = TextUtils.isEmpty(mimeType) ? bodyParser.getMimeType() : mimeType;
            contentId = bodyParser.getContentId();
            contentDisposition = bodyParser.getContentDisposition();
            fileName = bodyParser.getFileName();
            contentDescription = bodyParser.getContentDescription();
            estimateSize = bodyParser.getSize();
            charset = bodyParser.getCharset();
        }
        // The tests run in order: attachment first, then text or HTML as body text, otherwise a
        // stored part. For example, image/png with a Content-ID is saved with store type 1,
        // text/plain with an inline disposition and a filename becomes body text, and text/plain
        // with only a filename is an attachment.
        if (isAttachmentPart(contentDisposition, fileName, contentId)) {
            saveAttachment(mimeType, fileName, (short) 0, contentId,
                    transferEncoding, in, estimateSize, partHeaderFieldContainer);
        } else if (isSmimeType(mimeType)) { // do not save raw mimetype data
            readTextPart(mimeType, transferEncoding, charset, in);
        } else {
            // A part with no filename takes its Content-Description as its name.
            saveAttachment(mimeType, TextUtils.isEmpty(fileName) ? contentDescription : fileName,
                    isInlinePart(contentDisposition, contentId) ? (short) 1
                            : (short) 0, contentId, transferEncoding, in,
                    estimateSize, partHeaderFieldContainer);
        }
        // Consumes whatever the handlers left unread, for example the whole body when
        // storeAttachments is false, before the parser moves on.
        drainStream(in);
    }

    private void drainStream(InputStream in) throws IOException {
        // The buffer comes from the shared pool and is returned even if read throws.
        byte[] buf = ByteBufferPool.acquire();
        try {
            while (in.read(buf) != -1) {
            }
        } finally {
            ByteBufferPool.release(buf);
        }
    }

    private boolean isAttachmentPart(String contentDisposition, String fileName, String contentId) {
        boolean hasFileName = !TextUtils.isEmpty(fileName);
        boolean isInlinePart = isInlinePart(contentDisposition, contentId);
        // The disposition "attachment" always wins; a filename counts only when the part is not
        // inline, meaning it has no "inline" disposition and no Content-ID.
        return "attachment".equalsIgnoreCase(contentDisposition)
                || !isInlinePart && hasFileName;
    }

    private boolean isInlinePart(String contentDisposition, String contentId) {
        // Any Content-ID marks a part as inline, even without a disposition.
        return "inline".equalsIgnoreCase(contentDisposition)
                || !TextUtils.isEmpty(contentId);
    }

    private boolean isSmimeType(String mimeType) {
        // HTML and text types are read into the body instead of being stored as attachments.
        return MimeUtility.isHtmlType(mimeType) ||
                MimeUtility.isTextType(mimeType);
    }

    private boolean hasFlag(int flag) {
        // Flags are kept in the message's size field, and a null size counts as 0.
        return FlagChecker
                .isFlagSet(FlagChecker.valueOrDefault(emailBean.getMessage().getSize(), 0), flag);
    }

    private void addFlag(int flag) {
        Integer originalFlag = FlagChecker.valueOrDefault(emailBean.getMessage().getSize(), 0);
        // The flag is ORed in, so adding it twice changes nothing: a size of 4 with flag 8 becomes
        // 12, and adding 8 again still gives 12.
        emailBean.getMessage().setSize(originalFlag | flag);
    }

    private void saveAttachment(String mimetype, String fileName, short storeType,
            String contentId, String transferEncoding, InputStream in, long estimateSize,
            HeaderFieldContainer partHeaderFieldContainer) throws IOException {

        if (!storeAttachments) {
            return;
        }

        AttachmentData attachmentData = createAttachmentData(mimetype, fileName, storeType,
                contentId, transferEncoding, estimateSize, partHeaderFieldContainer);
        // The attachment is added before its data is copied, so if the copy throws, it stays in
        // the bean without a URI.
        emailBean.addAttachment(attachmentData);

        // MessageBuilder$1, which also forwards progress, is chosen only when the callback is an
        // AttachmentProgressCallBack; otherwise MessageBuilder$2 just records counts. The counting
        // wraps the still-encoded stream, so progress counts transfer-encoded bytes.
        CountingInputStream.CountingCallback callback = (progressCallback instanceof AttachmentProgressCallBack)
                ? new MessageBuilder$1(this, attachmentData, estimateSize)
                : new MessageBuilder$2(this, attachmentData);

        in = new CountingInputStream(in, callback);
        in = MimeUtility.decodeStream(in, transferEncoding);

        // The decoded data goes to a new temp file in the app files directory, and that file's
        // path becomes the attachment URI.
        File attachmentFile = File.createTempFile("messageBuilder", "tmp",
                new File(DirectoryUtils.getInstance().getFilesDir()));
        FileUtils$CopyInputStreamResult copyResult = FileUtils.copyStreamToFile(in, attachmentFile, false);
        attachmentData.setUri(attachmentFile.getAbsolutePath());

        // The completion callback runs before setContentLength, so the listener sees the
        // attachment before its final length is set.
        if (progressCallback instanceof AttachmentProgressCallBack) {
            ((AttachmentProgressCallBack) progressCallback).onAttachmentComplete(attachmentData);
        }

        // This is the number of bytes written to the file, which is after transfer decoding.
        attachmentData.setContentLength(copyResult.bytesCopied);

        // For S/MIME parts the digest algorithm is stored in replyTo unless it is already set:
        // first from the micalg parameter, then from the saved data.
        if (SMIMEUtilities.isSmimeMimeType(attachmentData.getMimeType())) {
            // detect smime micalg
            if (TextUtils.isEmpty(messageData.getReplyTo())) {
                String micalg = partHeaderFieldContainer.getFirstHeader(
                        "Content-Type").getParameter("micalg");
                if (micalg != null) {
                    // micalg is lower-cased and trimmed before the lookup; an unknown value leaves
                    // replyTo empty for the next step.
                    String algorithm = SMIMEUtilities.getAlgorithmFromMicalg(micalg.toLowerCase().trim());
                    if (algorithm != null) {
                        messageData.setReplyTo(algorithm);
                    }
                }
            }

            // detect algorithm from encrypted data
            if (TextUtils.isEmpty(messageData.getReplyTo())) {
                InputStream smimeStream = null;
                try {
                    smimeStream = SmimeBuilder.openSmimeStream(new File(attachmentData
                            .getUri()));
                    // The algorithm is read from the saved file itself, and the stream is closed
                    // even if this throws.
                    String algorithm = SecurityUtility.getInstance().getAlgorithm(smimeStream);
                    messageData.setReplyTo(algorithm);
                } finally {
                    IOUtils.closeQuietly(smimeStream);
                }
            }
        }
    }

    private void readTextPart(String mimetype, String transferEncoding, String charset,
            InputStream in) {
        // Transfer decoding and charset handling happen in MimeUtility.readText.
        String text = MimeUtility.readText(in, transferEncoding, charset);
        boolean isHtmlText = MimeUtility.isHtmlType(mimetype);
        // Only the first text or HTML part sets the snippet stored in remoteKey.
        if (TextUtils.isEmpty(messageData.getRemoteKey())) {
            messageData.setRemoteKey(TextUtilities.makeSnippet(text, isHtmlText));
        }
        // Each text part is handed to the body by its type, so a later part of the same type is
        // set again after an earlier one.
        if (isHtmlText) {
            emailBean.getBody().setHtmlContent(text);
        } else {
            emailBean.getBody().setTextContent(text);
        }
    }

    protected AttachmentData createAttachmentData(String mimeType, String fileName,
            short storeType, String contentId, String transferEncoding, long estimateSize,
            HeaderFieldContainer partHeaderFieldContainer) {

        AttachmentData attachment = new AttachmentData();
        // Quotes around the name are stripped before decoding, so "\"report.pdf\"" becomes
        // report.pdf, while a name with only a leading quote keeps it.
        if (!TextUtils.isEmpty(fileName)) {
            String decodedfileName = fileName.trim();
            if (decodedfileName.startsWith("\"") && decodedfileName.endsWith("\"")) {
                decodedfileName = decodedfileName.substring(1, decodedfileName.length() - 1);
            }
            decodedfileName = MimeUtility.decodeText(decodedfileName);
            attachment.setName(decodedfileName);
        }
        attachment.setMimeType(mimeType);
        // The store type (0 or 1 from parseBodyPart) goes into the encoding field, and the
        // transfer encoding goes into location.
        attachment.setEncoding(storeType);
        if (!TextUtils.isEmpty(contentId)) {
            // strip angle brackets
            attachment.setContentId(ADDRESS_PATTERN.matcher(contentId).replaceAll("$1"));
        }
        attachment.setLocation(transferEncoding);

        if (partHeaderFieldContainer != null) {
            HeaderField contentTypeHeaderField = partHeaderFieldContainer
                    .getFirstHeader("Content-Type");
            if (contentTypeHeaderField != null) {
                // The Content-Type smime-type parameter, when present, is kept in the checksum
                // field.
                String smime = contentTypeHeaderField.getParameter("smime-type");
                if (!TextUtils.isEmpty(smime)) {
                    attachment.setChecksum(smime);
                }
            }
        }

        // Sequences follow creation order within one parse: 0, 1, 2 and so on.
        attachment.setSequence(attachmentIndex);
        attachmentIndex++;
        return attachment;
    }

    private void parseEnvelope(HeaderFieldContainer headerFieldContainer) {
        MessageHeaderParser.EnvelopeParser envelopeParser = new MessageHeaderParser.EnvelopeParser(headerFieldContainer);

        Address[] from = envelopeParser.getFrom();
        if (from != null && from.length > 0) {
            // Only the first From address goes into the to field, while the full list is encoded
            // into from.
            messageData.setTo(from[0].getAddress());
            messageData.setFrom(Address.toEncodedString(from));
        }

        Address[] messageId = envelopeParser.getMessageId();
        Address[] inReplyTo = envelopeParser.getInReplyTo();
        Address[] references = envelopeParser.getReferences();
        messageData.setMessageId(Address.toEncodedString(messageId));
        messageData.setInReplyTo(Address.toEncodedString(inReplyTo));
        messageData.setReferences(Address.toEncodedString(references));
        Address[] threadIds = envelopeParser.getThreadIds();
        messageData.setThreadId(Address.toEncodedString(threadIds));

        // preview message content
        String previewLabels = envelopeParser.getPreview();
        messageData.setPreview(previewLabels != null ? previewLabels : ""); // its should not be
                                                                            // null

        // labels
        String labels = envelopeParser.getLabels();
        messageData.setCategory(labels != null ? labels : "");

        // internal date, falling back to the sent date
        Date setInternalDate = envelopeParser.getInternalDate();
        // The internal date falls back to the sent date; if neither is present, the date is left
        // unchanged.
        if (setInternalDate == null) {
            // if no internal date, use sent date.
            setInternalDate = envelopeParser.getSentDate();
        }
        if (setInternalDate != null) {
            messageData.setDate(setInternalDate.getTime());
        }

        // handling subject
        String subject = envelopeParser.getSubject();
        messageData.setLocation(subject != null ? subject : ""); // initially make
                                                                                // it not be null
        // modified time derived from a hash of the subject
        long modTime = HashUtility.hashToLong(TextUtilities.normalize(messageData.getLocation()));
        // Derived from the normalized subject stored in location, so subjects that normalize to
        // the same text give the same value.
        messageData.setModifiedTime(modTime);

        String serverId = envelopeParser.getServerId();
        // Without a server id, the date in milliseconds is used as text: a date of 1500 ms gives
        // "1500". With no date at all, the server id stays unset.
        if (serverId != null) {
            messageData.setServerId(serverId);
        } else if (setInternalDate != null) {
            messageData.setServerId(Long.toString(messageData.getDate()));
        }

        // handling digital signature
        String normalizedContentType = envelopeParser.getNormalizedContentType();
        // The flag checks stop the flag and the algorithm from being set again when the message
        // already carries them.
        if (SMIMEUtilities.isClearSignedContentType(normalizedContentType)
                && !hasFlag(67108864)) {
            // singed message
            addFlag(67108864);
            // save the hash algorithm in the replyTo field
            String micalg = headerFieldContainer.getFirstHeader("Content-Type")
                    .getParameter("micalg");
            if (micalg != null) {
                String algorithm = SMIMEUtilities.getAlgorithmFromMicalg(micalg.toLowerCase().trim());
                if (algorithm != null) {
                    messageData.setReplyTo(algorithm);
                }
            }
            // Setting clearSigned here lets endMessage hash the message even when setClearSigned
            // was never called.
            clearSigned = true;
        } else if (SMIMEUtilities.isOpaqueSmimeContentType(normalizedContentType)
                && !hasFlag(268435456)) {
            addFlag(268435456);
        }

        // Extended headers are stored as JSON in the bcc field.
        messageData.setBcc(ExtendedHeaderFieldUtils.toJson(envelopeParser.getExtendedHeaders()));
        // Importance
        messageData.setImportance(envelopeParser.getImportance());
        // Only messages with the clear-signed flag keep recording; otherwise the recorder is
        // stopped and its file deleted now, so the rest of the message is not copied to disk.
        if (!hasFlag(67108864)) {
            overHearingStream.stopRecording();
            overHearingStream.deleteTempFile();
            overHearingStream = null;
        }
    }

    /**
     * A linear lookup that ignores case; a null target matches nothing.
     */
    private boolean containsIgnoreCase(String target, List<String> keys) {
        boolean contains = false;
        for (String key : keys) {
            if (key.equalsIgnoreCase(target)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Read in saveAttachment, so it has to be set before a build call to take effect.
     */
    public void setStoreAttachments(boolean storeAttachments) {
        this.storeAttachments = storeAttachments;
    }

    /**
     * Marks the message as clear-signed, so the hash of the raw message is calculated when the
     * message ends.
     */
    public void setClearSigned(boolean clearSigned) {
        this.clearSigned = clearSigned;
    }

    /**
     * Pick up the right CharSet and decode sequence to String.
     */
    private String decodeRawField(RawField field) {
        ByteSequence value = field.getRaw();
        int length = value.length();
        // The value starts one past the delimiter index.
        int offset = field.getDelimiterIdx() + 1;

        // Skip the whitespace after the delimiter.
        if (length > offset + 1
            && CharsetUtil.isWhitespace((char) (value.byteAt(offset) & 0xff))) {
            // For the raw field "Subject: Hi" the delimiter is at 7, so offset becomes 8, then 9
            // after the space, and the result is "Hi".
            offset += 1;
        }
        byte[] data;
        // A ByteArrayBuffer exposes its backing array directly, which avoids a copy.
        if (value instanceof ByteArrayBuffer) {
            data = ((ByteArrayBuffer) value).buffer();
        } else {
            data = value.toByteArray();
        }

        boolean isNeedDetect = false;
        int count = data.length;
        // Java bytes are signed, so any byte of 0x80 or above is negative and passes the b < 32
        // test; CR and LF are allowed, but a tab or any other control byte also triggers
        // detection.
        for (int i = 0; i < count; i++) {
            byte b = data[i];
            if ((b < 32 || b > 126) && (b != 10) && (b != 13)) {
                isNeedDetect = true;
                break;
            }
        }
        // Pure printable ASCII is decoded with the platform default charset.
        Charset charset = Charset.defaultCharset();
        if (isNeedDetect) {
            charset = CharsetDetector.detectFromBytes(data);
        }
        // Only the value, from offset up to length, is turned into text.
        return new String(data, offset, length - offset, charset);
    }

    /**
     * Records the raw message stream into a temp file, so the hash of a clear-signed message can be
     * calculated from it.
     */
    static class OverHearingInputStream extends
            FilterInputStream {
        /**
         * While true, every byte read is copied into tempOutput; stopRecording turns this off, and
         * nothing in this class turns it back on.
         */
        boolean recording;
        File tempFile;
        /**
         * The output is buffered with 4096 bytes, so the file is complete only after the output is
         * closed.
         */
        OutputStream tempOutput;

        protected OverHearingInputStream(MessageBuilder mb, InputStream in) throws IOException {
            super(in);
            recording = true;
            // The temp file is created in the app files directory as soon as the recorder is
            // built, which happens on every parse.
            tempFile = File.createTempFile("overhearing", "tmp",
                    new File(DirectoryUtils.getInstance()
                            .getFilesDir()));
            tempOutput = new BufferedOutputStream(
                    new FileOutputStream(tempFile), 4096);
        }

        public void stopRecording() {
            recording = false;
        }

        public void deleteTempFile() {
            // The output is closed before the delete; a failed delete is only logged.
            IOUtils.closeQuietly(tempOutput);
            if(!tempFile.delete()){
                LogUtils.e("AppLog","Delete over hearing temp file failed. ");
            }
        }

        @Override
        public int read() throws IOException {
            int byteIn = super.read();
            if (recording) {
                if (byteIn != -1) {
                    tempOutput.write(byteIn);
                } else {
                    // Closing at end of input flushes the buffered bytes to the file.
                    IOUtils.closeQuietly(tempOutput);
                }
            }
            return byteIn;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            // Routes through the three-argument read, so bytes are recorded in one place.
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int length)
                throws IOException {
            int bytesRead = super.read(buffer, offset, length);
            if (recording) {
                if (bytesRead!=-1) {
                    tempOutput.write(buffer, offset, bytesRead);
                } else {
                    IOUtils.closeQuietly(tempOutput);
                }
            }
            return bytesRead;
        }

        public void drainToTempFile() {
            byte[] localBuffer = ByteBufferPool.acquire();
            try {
                // Reads through this stream's own read, so the remaining bytes are recorded while
                // recording is on; an IOException only ends the drain with a log.
                while (read(localBuffer) != -1) {
                    // Do nothing
                }
            } catch (IOException e) {
                LogUtils.e(MessageBuilder.TAG,
                        "MessageBuilder %s,drain(),IOException",
                        getClass().getSimpleName());
            } finally {
                // The output is closed even on failure, so openTempFileStream sees flushed data.
                IOUtils.closeQuietly(tempOutput);
                ByteBufferPool.release(localBuffer);
            }
        }

        /**
         * Call after drainToTempFile; opening earlier can miss bytes still held in the output
         * buffer.
         */
        public InputStream openTempFileStream()
                throws FileNotFoundException {
            return new FileInputStream(tempFile);
        }
    }
}
