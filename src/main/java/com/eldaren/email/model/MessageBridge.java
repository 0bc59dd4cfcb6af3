/*
 * Wraps a raw Message in a secure-message subtype chosen from its flags and exposes a fixed set of
 * operations on it. create picks PackedMessage when any of three flag bits is set, and otherwise
 * ClearSignedMessage when a fourth bit is set; it returns null when none is set, so callers must
 * check the result. Every other method forwards to exactly one method of the wrapped SmimeMessage,
 * often under a different name, so the wrapped method decides each result.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.ISmime;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.model.meta.BodyMeta;

import java.security.cert.X509Certificate;
import java.util.List;

public class MessageBridge {
    /**
     * Either a PackedMessage or a ClearSignedMessage, fixed at construction; the private
     * constructor makes create the only way to build a bridge.
     */
    private final SmimeMessage message;

    private MessageBridge(SmimeMessage message) {
        this.message = message;
    }

    public static MessageBridge create(Message rawMessage) {
        MessageBridge messageDecorator = null;
        // The three packed flags are tested first, so a message carrying one of them together with
        // the clear-signed flag becomes a PackedMessage.
        if (rawMessage.hasFlag(134217728)
                || rawMessage.hasFlag(33554432)
                || rawMessage.hasFlag(268435456)) {
            PackedMessage packedMessage = new PackedMessage(rawMessage);
            messageDecorator = new MessageBridge(packedMessage);
        } else if (rawMessage.hasFlag(67108864)) {
            ClearSignedMessage clearSignedMessage = new ClearSignedMessage(rawMessage);
            messageDecorator = new MessageBridge(clearSignedMessage);
        }

        // Null when none of the four flags is set.
        return messageDecorator;
    }


    public void loadBody(IMessage.BodyLoadCallback cb) {
        message.loadBodyAsync(cb);
    }

    /**
     * Synchronized on the bridge while the other forwarding methods are not, so concurrent getBody
     * calls resolve the body one at a time.
     */
    public synchronized Body getBody() {
        return message.resolveBody();
    }

    public String getSummary() {
        return message.getReplyToText();
    }

    public boolean isBodyLoaded() {
        return message.isDraft2();
    }

    public void setBodyMeta(BodyMeta bodyMeta) {
        message.updateBodyMeta(bodyMeta);
    }

    public Body getDisplayBody() {
        return message.getCurrentBody();
    }

    public void prepareBody() {
        message.fetchBody2();
    }

    public void setProcessed(boolean processed) {
        message.setSent(processed);
    }

    public boolean isSigned() {
        return message.isSigned2();
    }

    public boolean isEncrypted() {
        return message.isEncrypted2();
    }

    public boolean isDraft() {
        return message.isDeleted2();
    }

    public List<Attachment> getAttachments() {
        return message.getAttachments();

    }

    public boolean isEditable() {
        return message.isAnswered2();
    }

    public boolean isSecure() {
        return message.isOutgoing();
    }

    public boolean isSmime() {
        return message.isStarred();
    }

    public ISmime.ResolveSmimeResult getSmimeResult() {
        return message.getResolveResult();
    }

    public X509Certificate[] getCertificates() {
        return message.getSignatureCertificates();
    }

    public boolean isSignatureValid() {
        return message.isSignatureValid();
    }

    public boolean isEncryptionValid() {
        return message.isSignatureTrusted();
    }

    public void moveToMailbox(Mailbox mailbox) {
        message.setMailbox(mailbox);
    }

    /**
     * Runs resolveSmime on the wrapped message rather than loading the body again.
     */
    public void reload() {
        message.resolveSmime();
    }

    public void clearCache() {
        message.releaseBody();
    }

    public void addObserver(final MessageObserver observer) {
        message.addObserver(observer);
    }

    public void removeObserver(final MessageObserver observer) {
        message.removeObserver(observer);
    }
}
