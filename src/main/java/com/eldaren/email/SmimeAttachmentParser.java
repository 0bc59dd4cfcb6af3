/*
 * Turns an S/MIME attachment into an EmailBean and merges the result into the target message.
 * parseAttachment builds a base bean from the message data. parseSmime picks the enveloped,
 * certificate or signed-data parser by attachment kind and hands it a stream from openStream.
 * collectFlags then derives the flags to set and to clear, which go to updateSmimeFields before
 * applyEmailBean. openStream prefers the attachment file, decrypted through SecurityUtility, and
 * falls back to in-memory content; failures surface as ParseSmimeException through @SneakyThrows.
 */
package com.eldaren.email;

import com.eldaren.email.api.exception.ParseSmimeException;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.model.Message;
import com.eldaren.email.model.SmimeMessage;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.smime.SmimeStreamParser;
import com.eldaren.email.utils.model.AttachmentUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class SmimeAttachmentParser {

    /**
     * Takes the simple name of SmimeStreamParser, so log lines from this class appear under that
     * name.
     */
    private static final String TAG = SmimeStreamParser.class.getSimpleName();

    /**
     * Each listed value set in size is appended to flags. 268435456 is appended to flagsFalse when
     * the message already has 134217728 or 33554432, or when size has either, so it can appear
     * more than once and in both lists. Example: size = 134217728 + 4096 on a message with neither
     * flag gives flags [134217728, 4096] and flagsFalse [268435456]. The lists are only appended
     * to, never cleared.
     */
    public static void collectFlags(Integer size, List<Integer> flags, List<Integer> flagsFalse, Message message) {
        if(message.hasFlag(134217728) || message.hasFlag(33554432)) {
            flagsFalse.add(268435456);
        }
        if(FlagChecker.isSet(size, 67108864)) {
            flags.add(67108864);
        }
        if(FlagChecker.isSet(size, 134217728)) {
            flags.add(134217728);
            flagsFalse.add(268435456);
        }
        if(FlagChecker.isSet(size, 33554432)) {
            flags.add(33554432);
            flagsFalse.add(268435456);
        }
        if(FlagChecker.isSet(size, 268435456)) {
            flags.add(268435456);
        }
        if(FlagChecker.isSet(size, 4096)) {
            flags.add(4096);
        }
    }

    /**
     * A non-S/MIME attachment raises IllegalArgumentException, which the catch below turns into an
     * UNKNOWN ParseSmimeException. The given bean is filled in place and returned.
     */
    @SneakyThrows
    private static EmailBean parseSmime(Attachment smime, EmailBean emailBean) {
        InputStream smimeStream = null;
        try {
            if (!smime.isSmimeEnveloped() && !smime.isSmimeCertificate() && !smime.isSmimeSignedData()) {
                throw new IllegalArgumentException("not smime attachment file");
            }
            emailBean = emailBean == null ? new EmailBean() : emailBean;
            smimeStream = openStream(smime);
            if (smime.isSmimeEnveloped()) {
                SmimeStreamParser.parseEnveloped(smimeStream, emailBean);
            } else if (smime.isSmimeCertificate()) {
                // The certificate branch needs both values from the bean's message. If either is
                // null it fails with DIGEST_NOT_FOUND before any parsing.
                String messageId = emailBean.getMessage().getReplyTo();
                byte[] digest = emailBean.getMessage().getRawData();
                Map<String, byte[]> messageIdWithDigest = null;
                if (messageId != null && digest != null) {
                    messageIdWithDigest = new HashMap<String, byte[]>();
                    messageIdWithDigest.put(messageId, digest);
                }
                if (messageIdWithDigest == null) {
                    throw new ParseSmimeException(ISmime.ResolveSmimeResult.DIGEST_NOT_FOUND);
                }
                SmimeStreamParser.parseCertificate(smimeStream, messageIdWithDigest, emailBean);
            } else if (smime.isSmimeSignedData()) {
                SmimeStreamParser.parseSignedData(smimeStream, emailBean);
            } else {
                throw new ParseSmimeException(ISmime.ResolveSmimeResult.UNSUPPORTED_SMIME_TYPE);
            }
        } catch (Throwable e) {
            // Any other throwable is wrapped with UNKNOWN and kept as the cause, so callers see
            // one exception type.
            throw e instanceof ParseSmimeException ? (ParseSmimeException)e : new ParseSmimeException(ISmime.ResolveSmimeResult.UNKNOWN, e);
        } finally {
            // Closes the stream on every path; closeQuietly also accepts the null left when
            // openStream threw.
            IOUtils.closeQuietly(smimeStream);
        }
        return emailBean;
    }

    /**
     * The base bean built from the message data is what parseSmime fills, so the parsed fields and
     * the original data travel together.
     */
    public static void parseAttachment(Attachment attachment, SmimeMessage targetMessage) {
        MessageData messageData = targetMessage.getMessageData();
        EmailBean base = new EmailBean(messageData);
        EmailBean smime = parseSmime(attachment, base);
        // A null size becomes 0, so collectFlags then adds only what the message's existing flags
        // call for.
        Integer oldFlag = ModelConstants.firstNonNull(smime.getMessage().getSize(), 0);
        ArrayList<Integer> toFalse = new ArrayList<Integer>();
        ArrayList<Integer> toFlags = new ArrayList<Integer>();
        collectFlags(oldFlag, toFlags, toFalse, targetMessage);
        // The S/MIME fields and flag lists are applied before the whole bean is merged by
        // applyEmailBean.
        targetMessage.updateSmimeFields(smime.getMessage().getReplyTo(), smime.getMessage().getRawData(), smime.getMessage().getRead(),
                smime.getMessage().getCc(), toFlags, toFalse);
        targetMessage.applyEmailBean(smime);
    }

    /**
     * Uses the file location when one is set and falls back to the content bytes if that file
     * cannot be opened. With no location, the content bytes are used, and an empty array counts as
     * absent.
     */
    @SneakyThrows
    private static InputStream openStream(Attachment smime) {
        InputStream smimeStream;

        if (smime.getLocation() != null) {
            try {
                File file = AttachmentUtils.toAttachmentFile(smime.getLocation());
                // A null file is raised as FileNotFoundException so the catch below can fall back
                // to the content bytes.
                if (file == null) {
                    throw new FileNotFoundException("Attachment file not found or its uri is not content uri. uri = " + smime.getLocation());
                } else {
                    FileInputStream fileStream = new FileInputStream(file);
                    // If wrapping fails, the raw file stream is closed before rethrowing. On
                    // success the wrapped stream owns it and the caller closes it.
                    try {
                        smimeStream = SecurityUtility.getInstance().wrapDecryptInput(fileStream);
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(fileStream);
                        throw t;
                    }
                }
            } catch (FileNotFoundException e) {
                // With neither a usable file nor content, FILE_NOT_FOUND is raised with the file
                // error as its cause.
                if (smime.getContent() != null && smime.getContent().length > 0) {
                    smimeStream = new ByteArrayInputStream(smime.getContent());
                } else {
                    if(LogUtils.D) LogUtils.e(TAG, "contentBytes is null and contentUri is also null :%s");
                    throw new ParseSmimeException(ISmime.ResolveSmimeResult.FILE_NOT_FOUND, e);
                }
            }
        } else if (smime.getContent() != null && smime.getContent().length > 0) {
            smimeStream = new ByteArrayInputStream(smime.getContent());
        } else {
            if(LogUtils.D) LogUtils.f(TAG, "smime attachment uri is null and contentBytes null :%s");
            throw new ParseSmimeException(ISmime.ResolveSmimeResult.FILE_NOT_FOUND);
        }
        return smimeStream;
    }

    /**
     * Accepts only enveloped attachments. The stream from getVerifiedStream is not kept, so only
     * an exception from that call changes the outcome.
     */
    @SneakyThrows
    public static void verifySmime(Attachment smime) {
        if(smime.isSmimeEnveloped() == false) {
            throw new IllegalArgumentException("not smime attachment file");
        }
        // Opened before the try, so a failure to open skips the wrapping catch and leaves no
        // stream to close.
        InputStream smimeStream = openStream(smime);
        try {
            SecurityUtility.getInstance().getVerifiedStream(smimeStream);
        } catch (Throwable e) {
             throw e instanceof ParseSmimeException ? (ParseSmimeException)e : new ParseSmimeException(ISmime.ResolveSmimeResult.UNKNOWN, e);
        } finally {
            IOUtils.closeQuietly(smimeStream);
        }

    }
}
