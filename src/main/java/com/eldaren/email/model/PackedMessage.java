/*
 * Wraps a message whose content travels in S/MIME form, and sends body, attachment and status
 * queries through a version check before the superclass handles them. changeVersion is the gate: a
 * null result lets getReplyToText, isDraft2 and getSignatureCertificates take their normal path,
 * and any other result makes them return an empty string, false or null. The message flags pick
 * one of three cached Type strategies in copyStateAndType, and that strategy decides which
 * attachments and versions are accepted. When the message lacks flag 8192 and its account is not
 * downloaded, body fetching and fetch-state queries act on a single S/MIME attachment instead of
 * the message itself.
 */
package com.eldaren.email.model;

import com.eldaren.email.SmimeAttachmentParser;
import com.eldaren.email.api.exception.ParseSmimeException;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.meta.MessageMeta;
import com.eldaren.email.platform.security.SecurityUtility;

import java.security.cert.X509Certificate;
import java.util.List;

public class PackedMessage extends SmimeMessage {
    /**
     * Tag for the debug logs written when no S/MIME attachment can be found.
     */
    private static final String TAG = PackedMessage.class.getSimpleName();
    /**
     * Starts at 0; within this class it is only read and written through isState and setState,
     * which compare and assign the exact int.
     */
    private int state = 0;
    /**
     * Null until copyStateAndType first runs; after that it holds the Type that matches the
     * current flags, and it is replaced when the flags select another kind.
     */
    private Type type;
    /**
     * Stays false until canOperateOnServer verifies the S/MIME content successfully.
     */
    private boolean smimeParsed = false;

    public PackedMessage(Message message) {
        super(message);
    }

    public PackedMessage(MessageMeta messageMeta) {
        super(messageMeta);
    }

    @Override
    public IBody getBody() {
        // Goes through resolveBody, so the version check runs before any body is returned.
        return resolveBody();
    }

    @Override
    protected boolean isAttachmentUnparsed(Attachment attachment) {
        // The Type is asked first; because of short-circuiting, the superclass check only runs
        // when the Type accepts the attachment. copyStateAndType throws if none of the three type
        // flags is set.
        return copyStateAndType().acceptsAttachment(attachment) && super.isAttachmentUnparsed(attachment);
    }

    @Override
    protected ISmime.ResolveSmimeResult changeVersion(boolean resolveNow) {
        // A non-null result from the superclass is returned unchanged, and the checks below are
        // skipped.
        ISmime.ResolveSmimeResult resolveSmimeResult = super.changeVersion(resolveNow);
        if (resolveSmimeResult == null) {
            Integer ver = SecurityUtility.getInstance().getCurrentVersion();
            // A version the current Type rejects gives NO_PROPER_ID without any attempt to
            // resolve.
            if (!copyStateAndType().acceptsFlags(ver)) {
                resolveSmimeResult = ISmime.ResolveSmimeResult.NO_PROPER_ID;
            } else if (!unindexMessage()) {
                resolveSmimeResult = resolveSmime(resolveNow);
            }
        }
        return resolveSmimeResult;
    }

    @Override
    protected void purgeLocal() {
        super.purgeLocal();
        // The flag is tested before setFlags(3) runs, so the test sees the flags as
        // super.purgeLocal() left them.
        if(hasFlag(1048576))
            setStatus(1048576);
        setFlags(3);
    }

    @Override
    public String getReplyToText() {
        ISmime.ResolveSmimeResult resolveSmimeResult = changeVersion(false);
        // Any non-null version result yields an empty string rather than the superclass reply-to
        // text.
        return resolveSmimeResult == null ? super.getReplyToText() : "";
    }

    @Override
    protected void markPersisted() {
        //do nothing
    }

    @Override
    public Body resolveBody() {
        // changeVersion is called only for its side effects, and its result is ignored, so the
        // body resolves even when the check fails.
        changeVersion(false);
        return super.resolveBody();
    }

    @Override
    public void loadBodyAsync(IMessage.BodyLoadCallback callback) {
        changeVersion(false);
        super.loadBodyAsync(callback);
    }

    @Override
    public boolean isDraft2() {
        // True exactly when changeVersion(false) returns null.
        return changeVersion(false) == null;
    }

    @Override
    public Body getCurrentBody() {
        return resolveBody();
    }

    @Override
    public IBody getHtmlBody() {
        // Chains getHtmlBody to getCurrentBody and then to resolveBody, so all three return the
        // same object.
        return getCurrentBody();
    }

    private Attachment markSmimeEncrypted() {
        Attachment attachment = null;
        // With exactly one attachment, it is chosen only if it lacks flag 2048 and is pending or
        // already S/MIME-processed; otherwise the result stays null.
        if (attachments.size() == 1) {
            Attachment smimeAttachment = attachments.get(0);
            if (!smimeAttachment.hasFlag(2048) && (smimeAttachment.isPending() || smimeAttachment.isSmimeProcessed())) {
                attachment = smimeAttachment;
            }
        } else {
            // With zero or several attachments, the choice is left to indexMessage(), which may
            // also return null.
            attachment = indexMessage();
        }
        return attachment;
    }

    @Override
    public void fetchBody2() {
        // Flag 8192 or a downloaded account keeps the normal message path. Note that
        // resolveAccount() is called twice here.
        if (hasFlag(8192) || (resolveAccount() != null && resolveAccount().isDownloaded())) {
            super.fetchBody2();
        } else {
            Attachment attachment = markSmimeEncrypted();
            if (attachment != null) {
                // Links the attachment to the wrapped message and makes it visible so that its
                // content can be fetched.
                attachment.setMessage(message);
                attachment.setHidden(false);
            } else if (LogUtils.D) {
                LogUtils.logDebug(TAG, "fetchBody() fail , no smime attachment which contain body :%s", getSubject());
            }
        }
    }

    @Override
    public void setSent(boolean sent) {
        if (hasFlag(8192) || (resolveAccount() != null && resolveAccount().isDownloaded())) {
            super.setSent(sent);
        } else {
            Attachment attachment = markSmimeEncrypted();
            if (attachment != null) {
                attachment.setMessage(message);
                // Unlike fetchBody2, visibility follows the argument: sent=true hides the
                // attachment.
                attachment.setHidden(sent);
            } else if (LogUtils.D) {
                LogUtils.logDebug(TAG, "fetchBody() fail , no smime attachment which contain body :%s", getSubject());
            }
        }
    }

    @Override
    public boolean isSigned2() {
        if (hasFlag(8192) || (resolveAccount() != null && resolveAccount().isDownloaded())) {
            return super.isSigned2();
        } else {
            Attachment attachment = markSmimeEncrypted();
            if (attachment != null) {
                // Asks the worker about the attachment's key rather than the message's; false when
                // no attachment qualifies.
                return getWorker().isFetching(attachment.getKey());
            } else if (LogUtils.D) {
                LogUtils.logDebug(TAG, "isFetchingBody() fail , no smime attachment which contain body");
            }
            return false;
        }
    }

    @Override
    public boolean isEncrypted2() {
        if (hasFlag(8192) || (resolveAccount() != null && resolveAccount().isDownloaded())) {
            return super.isEncrypted2();
        } else {
            Attachment attachment = markSmimeEncrypted();
            if (attachment != null) {
                return getWorker().isFetchingByUi(attachment.getKey());
            } else if (LogUtils.D) {
                LogUtils.logDebug(TAG, "isFetchingBodyByUi() fail , no smime attachment which contain body");
            }
            return false;
        }
    }

    @Override
    public boolean isDeleted2() {
        // indexMessage() is called twice, once for the null check and once for the read-only test.
        return indexMessage() != null && indexMessage().isReadOnly();
    }

    @Override
    public List<Attachment> getAttachments() {
        changeVersion(false);
        return super.getAttachments();
    }

    boolean collectAllRecipients() {
        return smimeParsed;
    }

    void canOperateOnServer() {
        try {
            // Only ParseSmimeException is caught; any other exception leaves smimeParsed unchanged
            // and propagates.
            SmimeAttachmentParser.verifySmime(indexMessage());
            smimeParsed = true;
        } catch (ParseSmimeException e) {
            smimeParsed = false;
        }
    }

    Type copyStateAndType() {
        Type copyType;
        // Checks flags in a fixed priority: 268435456, then 33554432, then 134217728. The cached
        // instance is reused while its class still matches; otherwise a new one replaces it.
        if (hasFlag(268435456)) {
            if (type instanceof UndecideType) {
                copyType = type;
            } else {
                copyType = new UndecideType(this);
                this.type = copyType;
            }
        } else if (hasFlag(33554432)) {
            if (type instanceof EncryptionType) {
                copyType = type;
            } else {
                copyType = new EncryptionType(this);
                this.type = copyType;
            }
        } else if (hasFlag(134217728)) {
            if (type instanceof OpaqueSignedType) {
                copyType = type;
            } else {
                copyType = new OpaqueSignedType(this);
                this.type = copyType;
            }
        } else {
            // Reached when none of the three flags is set, so every caller of copyStateAndType can
            // throw here.
            throw new IllegalStateException("impossible state");
        }
        return copyType;
    }

    void setState(int state) {
        this.state = state;
    }

    boolean isState(int state) {
        return this.state == state;
    }

    @Override
    public boolean isAnswered2() {
        return copyStateAndType().isPlain();
    }

    @Override
    public boolean isStarred() {
        return copyStateAndType().isSmime();
    }

    @Override
    public X509Certificate[] getSignatureCertificates() {
        // Returns super.getReadTime() only when the version check passes and the Type reports
        // plain; otherwise returns null.
        return changeVersion(false) == null && isAnswered2() ? super.getReadTime() : null;
    }
}
