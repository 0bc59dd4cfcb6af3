/*
 * Post-processes the attachments of a MessageBuilder's EmailBean to detect and unpack S/MIME
 * content. processAttachments is the entry point. It marks each S/MIME-looking attachment as
 * enveloped, signed or S/MIME MIME by probing freshly opened streams, then takes one of two paths
 * chosen by bits held in the message's size value. handleEncryptedAttachment parses the builder's
 * single attachment, and handleSignAttachment parses the one S/MIME attachment using the stored
 * reply-to address and raw data. Both paths fold the parsed EmailBean back in through mergeEmail,
 * and the bit edits go through hasFlag, addFlag and removeFlag.
 */
package com.eldaren.email.protocol.mail;

import android.text.TextUtils;
import com.eldaren.email.api.exception.ParseSmimeException;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.platform.security.SecurityUtility;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.protocol.data.MessageData;
import com.eldaren.email.protocol.smime.SmimeStreamParser;
import com.eldaren.email.utils.model.SMIMEUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SmimeBuilder {
    private static final String TAG = SmimeBuilder.class.getSimpleName();
    private EmailBean email;
    private final MessageBuilder messageBuilder;

    public SmimeBuilder(final MessageBuilder messageBuilder) {
        this.messageBuilder = messageBuilder;
        // The bean reference is taken once, so this builder keeps editing that bean even if the
        // MessageBuilder's field changes later.
        this.email = messageBuilder.emailBean;
    }
    
    private boolean hasFlag(int flag) {
        boolean ret = false;
        // Flags live in the message's size value, which is read with 0 as the default and tested
        // bit by bit through FlagChecker.
        Integer size = FlagChecker.valueOrDefault(email.getMessage().getSize(), Integer.valueOf(0));
        if (FlagChecker.isFlagSet(size, flag)) {
            ret = true;
        }
        else {
            ret = false;
        }
        return ret;
    }
    
    private void addFlag(int flag) {
        Integer size = FlagChecker.valueOrDefault(email.getMessage().getSize(), Integer.valueOf(0));
        // ORing keeps the existing bits: size 4096 with flag 33554432 becomes 33558528.
        size  |= flag;
        email.getMessage().setSize(size);
    }
    
    private void removeFlag(int flag) {
        // Clears the bit only when it is set: 33558528 with flag 33554432 leaves 4096. Otherwise
        // the size is not rewritten.
        if (hasFlag(flag)) {
            Integer size = FlagChecker.valueOrDefault(email.getMessage().getSize(), Integer.valueOf(0));
            size  &= ~flag;
            email.getMessage().setSize(size);
        }
    }
    
    public void processAttachments() throws FileNotFoundException {

        for (AttachmentData attachment : email.getAttachments()) {
            // Attachments without a URI have no file to probe, so they are only logged.
            if (!TextUtils.isEmpty(attachment.getUri())) {
                File attachContentFile = new File(attachment.getUri());
                boolean isSmimeAttachmentFile = false;
                String name = attachment.getName();
                String mimeType = attachment.getMimeType();
                String checksum = attachment.getChecksum();
                isSmimeAttachmentFile = SMIMEUtilities.isSmimeAttachmentFile(mimeType, checksum, name)
                        || SMIMEUtilities.isOctetStreamP7m(mimeType, checksum, name);
                if (isSmimeAttachmentFile) {
                    // content type 1: enveloped, 2: signed, 3: S/MIME mime
                    InputStream in = openSmimeStream(attachContentFile);
                    // The checks run enveloped, then signed, then S/MIME MIME, and stop at the
                    // first hit. Each check gets a newly opened stream because the previous one
                    // was closed after its probe.
                    boolean enveloped = SecurityUtility.getInstance().checkContentType(1, in);
                    closeQuietly(in);
                    if (enveloped) {
                        SMIMEUtilities.markAsEnveloped(attachment);
                    } else {
                        in = openSmimeStream(attachContentFile);
                        boolean signed = SecurityUtility.getInstance().checkContentType(2, in);
                        closeQuietly(in);
                        if (signed) {
                            SMIMEUtilities.markAsSigned(attachment);
                        } else {
                            in = openSmimeStream(attachContentFile);
                            boolean smimeMime = SecurityUtility.getInstance().checkContentType(3, in);
                            closeQuietly(in);
                            if (smimeMime) {
                                SMIMEUtilities.markAsSmimeMime(attachment);
                            }
                        }
                    }
                }
            } else {
                LogUtils.e(TAG, "a attachment with no content file name :%s", email.getMessage().getLocation());
            }
        }
        // The encrypted bit is tested first, so when both bits are set only the encrypted path
        // runs.
        if (hasFlag(268435456)) {
            handleEncryptedAttachment();
        } else if (hasFlag(67108864)) {
            handleSignAttachment();
        }
    }

    /**
     * Wraps the raw file stream with SecurityUtility's decrypt wrapper. A missing file throws
     * FileNotFoundException, and callers close the returned stream.
     */
    static InputStream openSmimeStream(final File smimeFile) throws FileNotFoundException {
        InputStream in = new FileInputStream(smimeFile);
        return SecurityUtility.getInstance().wrapDecryptInput(in);
    }

    private static void closeQuietly(final InputStream in) {
        // Accepts null and logs an IOException instead of throwing it, so it can run in finally
        // blocks without hiding an earlier exception.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LogUtils.logException(TAG, e, "closeQuietly() error");
            }
        }
    }

    private void handleSignAttachment() throws FileNotFoundException {
        if (hasFlag(67108864)) {
            String smimeFileUrl = null;
            int smimeFileCount = 0;
            // Counts attachments with an S/MIME MIME type and remembers the URI of the last one
            // found.
            for (AttachmentData attachment : email.getAttachments()) {
                String mimeType = attachment.getMimeType();
                if (SMIMEUtilities.isSmimeMimeType(mimeType)) {
                    smimeFileCount++;
                    smimeFileUrl = attachment.getUri();
                }
            }
            // When attachments exist, anything other than exactly one S/MIME attachment clears the
            // sign bit. With no attachments, smimeFileUrl stays null and nothing is parsed.
            if (email.getAttachments().size() > 0 && smimeFileCount != 1) {
                removeFlag(67108864);
            } else if (email.getMessage().getReplyTo() == null || email.getMessage().getRawData() == null) {
                LogUtils.e(TAG, "handleSmimeAttachment() error there is no sign algorithm or sign data :%s", email.getMessage().getLocation());
            } else {
                if (smimeFileUrl != null) {
                    File smimeFile = new File(smimeFileUrl);
                    Map<String, byte[]> signAddressToBodyMap = new HashMap<String, byte[]>();
                    signAddressToBodyMap.put(email.getMessage().getReplyTo(), email.getMessage().getRawData());
                    InputStream in = null;
                    try {
                        in = openSmimeStream(smimeFile);
                        EmailBean newEmail = SmimeStreamParser.parseWithAttachments(in, signAddressToBodyMap);
                        mergeEmail(newEmail);
                        // Bit 4096 is added only after a successful parse and merge; a
                        // ParseSmimeException is logged and leaves it unset.
                        addFlag(4096);
                    } catch (ParseSmimeException e) {
                        LogUtils.logException(TAG, e, "handleSmimeAttachment() error");
                    } finally {
                        closeQuietly(in);
                    }
                }
            }
        }
    }

    private void mergeEmail(final EmailBean newEmail) {
        MessageData oldMessage = email.getMessage();

        MessageData newMessage = newEmail.getMessage();
        // Flag bits are combined, not replaced: old 67108864 and new 4096 give 67112960.
        Integer oldFlag = FlagChecker.valueOrDefault(oldMessage.getSize(), Integer.valueOf(0));
        Integer newFlag = FlagChecker.valueOrDefault(newMessage.getSize(), Integer.valueOf(0));
        Integer flag = oldFlag | newFlag; 
        oldMessage.setSize(flag);
        // Each field is overwritten only when the parsed message has a non-empty or non-null
        // value, so gaps in the parsed message keep the old data.
        if (!TextUtils.isEmpty(newMessage.getCc())) {
            oldMessage.setCc(newMessage.getCc());
        }

        if (newMessage.getRead() != null) {
            oldMessage.setRead(newMessage.getRead());
        }
        
        if (!TextUtils.isEmpty(newMessage.getReplyTo())) {
            oldMessage.setReplyTo(newMessage.getReplyTo());            
        }
        
        if (newMessage.getRawData() != null && newMessage.getRawData().length > 0) {
            oldMessage.setRawData(newMessage.getRawData());
        }
        
        if (!TextUtils.isEmpty(newMessage.getRemoteKey())) {
            oldMessage.setRemoteKey(newMessage.getRemoteKey());
        }
        // The body is merged and new attachments are appended, so the existing attachments,
        // including the S/MIME file, remain.
        email.getBody().merge(newEmail.getBody());

        for (AttachmentData newAttachment : newEmail.getAttachments()) {
            email.addAttachment(newAttachment);
        }
    }

    private void handleEncryptedAttachment() throws FileNotFoundException {
        if (hasFlag(268435456)) {
            // Only the builder's single attachment is handled; when it is null the encrypted bit
            // stays set and nothing else happens.
            AttachmentData smimeAttachment = messageBuilder.getSingleAttachment();

            if (smimeAttachment != null) {
                // The encrypted bit is cleared before the subtype check, so it is dropped even
                // when the attachment is neither enveloped nor signed data.
                removeFlag(268435456);
                File smimeFile = new File(smimeAttachment.getUri());
                String mimeType = smimeAttachment.getMimeType();
                String checksum = smimeAttachment.getChecksum();
                if (SMIMEUtilities.isEnvelopedContentType(mimeType, checksum)) {
                    // Subtype bits are set before parsing and stay set if parsing fails; only 4096
                    // depends on success.
                    addFlag(33554432);
                    InputStream in = null;
                    try {
                        in = openSmimeStream(smimeFile);
                        EmailBean newEmail = SmimeStreamParser.buildMessage(in);
                        mergeEmail(newEmail);
                        addFlag(4096);
                    } catch (ParseSmimeException e) {
                        // NO_PROPER_ID failures are silenced; a ParseSmimeException with any other
                        // result is logged.
                        if (e.getResult() != ISmime.ResolveSmimeResult.NO_PROPER_ID) {
                            LogUtils.logException(TAG, e, "handleSmimeAttachment() error");
                        }
                    } finally {
                        closeQuietly(in);
                    }
                } else if (SMIMEUtilities.isSignedDataContentType(mimeType, checksum)) {
                    addFlag(134217728);
                    InputStream in = null;
                    try {
                        in = openSmimeStream(smimeFile);
                        // Signed data goes through SmimeStreamParser.parse instead of
                        // buildMessage.
                        EmailBean newEmail = SmimeStreamParser.parse(in);
                        mergeEmail(newEmail);
                        addFlag(4096);
                    } catch (ParseSmimeException e) {
                        LogUtils.logException(TAG, e, "handleSmimeAttachment() error");
                    } finally {
                        closeQuietly(in);
                    }
                }
            }
        }
    }
}
