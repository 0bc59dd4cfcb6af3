/*
 * Checks whether a message's attachments are S/MIME enveloped, signed or detached-signed, and
 * parses S/MIME payloads into SendContext objects through SecurityFacade callbacks. Each parse
 * method creates a fresh SendContext, hands SecurityFacade a listener that writes into it, and
 * returns it after the facade call; onMessage fills the plain body and onResult the html-enabled
 * flag. parseOpaqueStream parses with the private SmimeMessageBuilder, which calls parseMimeStream
 * for parts under one builder flag and parseSignedStream for a signature attachment under another,
 * folding each result into the outer context with mergeParsed. The verify methods open the file
 * named by an attachment's content id and pass it to SecurityFacade.checkFormat.
 */
package com.eldaren.email.smime;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.send.dto.MailMessage;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.encoding.AttachmentDecoder;
import com.eldaren.email.mime.BodyPartData;
import com.eldaren.email.mime.MessageBuilder;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.security.SmimeProcessor;
import com.eldaren.email.exception.ExchangeException;
import com.eldaren.email.sync.model.SignedMessage;
import com.eldaren.email.mailutil.SmimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmimeMessages {

    /**
     * Parses signed data against a caller-supplied map of certificate bytes; the listener ignores
     * the content stream, so the returned context carries only the callback message as plain body
     * and the success flag as html-enabled, with no attachments.
     */
    public static SendContext parseSignedStream(InputStream in, Map<String, byte[]> certs) throws ExchangeException {
        final SendContext context = new SendContext();
        SmimeProcessor.SmimeResultListener listener = new SmimeProcessor.SmimeResultListener() {
            @Override
            public void onStream(InputStream stream) {
            }

            @Override
            public void onMessage(String msg) {
                context.getMessage().setPlainBody(msg);
            }

            @Override
            public void onResult(boolean success) {
                context.getMessage().setHtmlEnabled(success);
            }
        };

        SecurityFacade.getInstance().decryptWithCertificates(in, certs, listener);
        return context;
    }

    /**
     * Reads opaque-signed data (SecurityFacade.decrypt verifies its signature) and parses the
     * signed MIME content into a fresh context, with the signer's certificates as the plain body
     * and the signature's validity as setHtmlEnabled.
     */
    public static SendContext parseMimeStream(InputStream in) throws ExchangeException {
        final SendContext context = new SendContext();
        SmimeProcessor.SmimeResultListener listener = new SmimeProcessor.SmimeResultListener() {
            @Override
            public void onStream(InputStream stream) throws ExchangeException {
                MessageBuilder messageBuilder = new MessageBuilder(context, false);
                try {
                    messageBuilder.parseMessage(stream);
                } catch (Exception e) {
                    // Any parse failure, checked or not, is reported as FETCH_CONTENT_FAILED,
                    // which keeps the listener within its ExchangeException throws clause.
                    throw new ExchangeException(SignedMessage.SignatureError.FETCH_CONTENT_FAILED, e);
                }
            }

            @Override
            public void onMessage(String msg) {
                context.getMessage().setPlainBody(msg);
            }

            @Override
            public void onResult(boolean success) {
                context.getMessage().setHtmlEnabled(success);
            }
        };

        SecurityFacade.getInstance().decrypt(in, listener);
        return context;
    }

    /**
     * Decrypts enveloped data for an installed identity (SecurityFacade.verifySignature) and parses
     * the content with SmimeMessageBuilder, which also merges nested signed p7m parts into the same
     * context.
     */
    public static SendContext parseOpaqueStream(InputStream in) throws ExchangeException {
        final SendContext context = new SendContext();
        SmimeProcessor.StreamCallback callback = new SmimeProcessor.StreamCallback() {
            @Override
            public void onStream(InputStream stream) throws ExchangeException {
                // This builder lets nested p7m and signature parts be parsed and merged during the
                // same pass; see saveAttachment and handleSignAttachment.
                MessageBuilder messageBuilder = new SmimeMessageBuilder(context);
                messageBuilder.setClearSigned(true);
                try {
                    messageBuilder.parseMessage(stream);
                } catch (Exception e) {
                    // SmimeMessageBuilder.endMessage nests a FILE_NOT_FOUND ExchangeException
                    // inside a MimeException; unwrapping it here passes that reason on instead of
                    // replacing it with FETCH_CONTENT_FAILED.
                    if (e.getCause() instanceof ExchangeException) {
                        throw (ExchangeException) e.getCause();
                    } else {
                        throw new ExchangeException(SignedMessage.SignatureError.FETCH_CONTENT_FAILED, e);
                    }
                }
            }
        };
        SecurityFacade.getInstance().verifySignature(in, callback);
        return context;
    }

    /**
     * Returns true only when the context holds exactly one attachment whose parent key and item
     * key pass isOctetStreamEnveloped and whose file passes checkFormat with argument 1. Zero or
     * several attachments, another type or a missing file give false. verifyEncrypted matches this
     * apart from passing 2.
     */
    public static boolean verifySignature (SendContext context) {
        boolean ret = false;
        List<MessageDetail> attachments = context.getAttachments();
        if (attachments.size() == 1) {
            MessageDetail attachment = attachments.get(0);
            String type = attachment.getParentKey();
            String subtype = attachment.getItemKey();
            File file = new File(attachment.getContentId());
            if (SmimeTypes.isOctetStreamEnveloped(type, subtype)) {
                InputStream stream = null;
                try {
                    stream = openFileStream(file);
                    ret = SecurityFacade.getInstance().checkFormat(1, stream);
                } catch (FileNotFoundException e) {
                    // A missing file counts as a failed check; other exceptions from checkFormat
                    // are not caught here.
                    ret = false;
                } finally {
                    // Also runs when opening failed and the stream is still null, which is why
                    // closeQuietly accepts null.
                    closeQuietly(stream);
                }
            }
        }
        return ret;
    }

    public static boolean verifyEncrypted (SendContext context) {
        boolean ret = false;
        List<MessageDetail> attachments = context.getAttachments();
        if (attachments.size() == 1) {
            MessageDetail attachment = attachments.get(0);
            String type = attachment.getParentKey();
            String subtype = attachment.getItemKey();
            File file = new File(attachment.getContentId());
            if (SmimeTypes.isOctetStreamEnveloped(type, subtype)) {
                InputStream stream = null;
                try {
                    stream = openFileStream(file);
                    ret = SecurityFacade.getInstance().checkFormat(2, stream);
                } catch (FileNotFoundException e) {
                    ret = false;
                } finally {
                    closeQuietly(stream);
                }
            }
        }
        return ret;
    }

    /**
     * Any number of attachments is allowed, but exactly one may have an item key ending in ".p7s",
     * compared in lower case; with "a.p7s" and "b.P7S" the count is 2 and the result is false.
     * That one must also pass isOctetStreamSigned and then checkFormat with argument 3.
     */
    public static boolean verifyDetached (SendContext context) {
        boolean ret = false;
        List<MessageDetail> attachments = context.getAttachments();
        if (attachments.size() != 0) {
            MessageDetail signAttachment = null;
            int mathedCount = 0;
            for (MessageDetail attachment : attachments) {
                if (attachment.getItemKey().toLowerCase().endsWith(".p7s")) {
                    mathedCount++;
                    // Keeps the last match; it is read only when the count is 1, so it is then the
                    // single match.
                    signAttachment = attachment;
                }
            }
            if (mathedCount == 1) {
                String type = signAttachment.getParentKey();
                String subtype = signAttachment.getItemKey();
                File file = new File(signAttachment.getContentId());
                if (SmimeTypes.isOctetStreamSigned(type, subtype)) {
                    InputStream stream = null;
                    try {
                        stream = openFileStream(file);
                        ret = SecurityFacade.getInstance().checkFormat(3, stream);
                    } catch (FileNotFoundException e) {
                        ret = false;
                    } finally {
                        closeQuietly(stream);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Every verify method and handleSignAttachment reads attachment files through this, so each
     * gets the stream returned by SecurityFacade.wrapInput rather than the bare file stream.
     */
    private static InputStream openFileStream(File file) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(file);
        return SecurityFacade.getInstance().wrapInput(inputStream);
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            // nothing more can be done with the stream
        }
    }

    /**
     * MessageBuilder used by parseOpaqueStream, adding S/MIME handling driven by two builder
     * flags: 134217728 while saving attachments and 67108864 at the end of the message.
     */
    private static class SmimeMessageBuilder extends MessageBuilder {
        SmimeMessageBuilder(SendContext context) {
            super(context, false);
        }

        @Override
        public void endMessage() throws org.apache.james.mime4j.MimeException {
            // The signature part is handled after the whole message is parsed, since
            // handleSignAttachment reads the full attachment list and the message's transfer
            // encoding and body bytes.
            super.endMessage();
            if (hasFlag(67108864)) {
                try {
                    handleSignAttachment();
                } catch (FileNotFoundException e) {
                    // The ExchangeException rides as the cause of the MimeException;
                    // parseOpaqueStream unwraps it to keep the FILE_NOT_FOUND reason.
                    throw new org.apache.james.mime4j.MimeException(new ExchangeException(SignedMessage.SignatureError.FILE_NOT_FOUND, e));
                }
            }
        }

        @Override
        protected MessageDetail saveAttachment(MessageDetail attachment, InputStream in, BodyPartData bodyPartData) throws IOException {
            // With this flag the part is not stored: its bytes are decoded with the part's
            // transfer encoding, parsed by parseMimeStream, merged into this context, and null is
            // returned in place of a saved attachment.
            if (hasFlag(134217728)) {
                InputStream decoded = AttachmentDecoder.decodeStream(in, bodyPartData.getEncoding());
                try {
                    mergeParsed(parseMimeStream(decoded));
                } catch (ExchangeException e) {
                    Logger2.error("MessageBuilder", "parse opaque message from p7m attachment got error! :%s", e.getReason());
                    throw new IOException(e);
                }
                return null;
            }

            if (hasFlag(67108864)) {
                return super.saveAttachment(attachment, in, bodyPartData);
            } else {
                return super.saveAttachment(attachment, in, bodyPartData);
            }
        }

        /**
         * If the message has attachments but not exactly one of signature type by parent key, flag
         * 67108864 is cleared. Otherwise, given both a transfer encoding and body bytes and a
         * found signature file, that file is parsed with a one-entry map from transfer encoding to
         * body bytes and merged. With no attachments the first branch is skipped and, with no file
         * name found, nothing is parsed.
         */
        private void handleSignAttachment() throws FileNotFoundException {
            if (hasFlag(67108864)) {
                int signatureCount = 0;
                String fileName = null;
                List<MessageDetail> attachments = message.getAttachments();
                for (MessageDetail attachment : attachments) {
                    if (SmimeTypes.isSignedType(attachment.getParentKey())) {
                        signatureCount++;
                        fileName = attachment.getContentId();
                    }
                }
                if (message.getAttachments().size() > 0 && signatureCount != 1) {
                    clearFlag(67108864);
                } else if (message.getMessage().getTransferEncoding() == null
                        || message.getMessage().getBodyBytes() == null) {
                    Logger2.error("MessageBuilder", "handleSmimeAttachment() error there is no sign algorithm or sign data :%s", message
                            .getMessage().getConversationId());
                } else {
                    if (fileName != null) {
                        File file = new File(fileName);
                        final Map<String, byte[]> certs = new HashMap<String, byte[]>();
                        certs.put(message.getMessage().getTransferEncoding(), message.getMessage().getBodyBytes());
                        // Opened outside the try, so a FileNotFoundException leaves this method
                        // and reaches endMessage, while parse errors are only logged.
                        InputStream stream = openFileStream(file);
                        try {
                            mergeParsed(parseSignedStream(stream, certs));
                        } catch (ExchangeException e) {
                            Logger2.error("MessageBuilder", "parse clear signed message error : %s", e.getReason());
                        } finally {
                            closeQuietly(stream);
                        }
                    }
                }
            }
        }

        /**
         * Attachment counts are combined with bitwise OR, null counting as 0, so 2 and 1 give 3
         * but 2 and 2 give 2. Plain body, html-enabled flag, transfer encoding, body bytes and
         * folder path are overwritten only when the nested value is non-null and non-empty.
         * Mailbox data is merged and nested attachments are appended after the existing ones.
         */
        private void mergeParsed(SendContext context) {
            MailMessage mailMessage = message.getMessage();
            MailMessage newMailMessage = context.getMessage();
            mailMessage.setAttachmentCount(ValueUtils.firstNonNull(mailMessage.getAttachmentCount(), 0)
                    | ValueUtils.firstNonNull(newMailMessage.getAttachmentCount(), 0));
            if (!TextUtils2.isEmpty(newMailMessage.getPlainBody())) {
                mailMessage.setPlainBody(newMailMessage.getPlainBody());
            }
            if (newMailMessage.getHtmlEnabled() != null) {
                mailMessage.setHtmlEnabled(newMailMessage.getHtmlEnabled());
            }
            if (!TextUtils2.isEmpty(newMailMessage.getTransferEncoding())) {
                mailMessage.setTransferEncoding(newMailMessage.getTransferEncoding());
            }

            if (newMailMessage.getBodyBytes() != null
                    && newMailMessage.getBodyBytes().length > 0) {
                mailMessage.setBodyBytes(newMailMessage.getBodyBytes());
            }

            if (!TextUtils2.isEmpty(newMailMessage.getFolderPath())) {
                mailMessage.setFolderPath(newMailMessage.getFolderPath());
            }

            message.getMailbox().mergeFrom(context.getMailbox());
            List<MessageDetail> newAttachments = context.getAttachments();
            for (MessageDetail newAttachment : newAttachments) {
                message.addAttachment(newAttachment);
            }
        }
    }
}
