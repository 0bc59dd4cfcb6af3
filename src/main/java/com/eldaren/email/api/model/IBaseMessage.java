/*
 * Declares the stored state of a message for screens and jobs: header fields, recipients, flags,
 * delay, body loading, sync, moving and deleting. Recipients come two ways, as the text kept in
 * the message through get and set, and as EmailAddress arrays parsed by the resolve methods. Work
 * that runs as a job, such as requesting sync or loading a body with a delay, returns a JobHandler
 * that the caller can keep to follow it.
 */
package com.eldaren.email.api.model;

import com.eldaren.email.api.exception.OperationException;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.model.Account2;
import com.eldaren.email.model.BodyEntity;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.SendMessageHandler;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.mime.HeaderField;

import java.io.File;

/**
 * Header fields, flags, addresses and state of a stored message, as the model's Message keeps
 * them; IMessage adds body, attachments and sending.
 */
public interface IBaseMessage {
    boolean containsRecipient(IContact contact);

    boolean isForwarded2();

    /**
     * Reports through its boolean whether the message was saved into the given folder under the
     * given name.
     */
    boolean saveTo(File parent, String fileName, boolean largeFile);

    void setDirty(boolean dirty);

    String getNotifyTo();

    void setNotifyTo(String notifyTo);

    boolean hasNotifyTo();

    void setNotifyToEnabled(boolean enabled);

    String getSignature();

    void setSignature(String signature);

    Long getLocalId();

    void setLocalId(long id);

    Account2 resolveAccount();

    Mailbox getLocalMailbox();

    long getTimestamp();

    void setTimestamp(long timestamp);

    String getSubject();

    void setSubject(String subject);

    String getToText();

    void setToText(String to);

    /**
     * Only To has a findFirstToAddress shortcut; the other address kinds come as whole arrays.
     */
    EmailAddress[] resolveToAddresses();

    EmailAddress findFirstToAddress();

    String getSenderName();

    void setSenderName(String to);

    EmailAddress[] resolveCcAddresses();

    String getCcText();

    void setCcText(String bcc);

    EmailAddress[] resolveBccAddresses();

    String getBccText();

    void setBccText(String replyTo);

    EmailAddress[] resolveReplyToAddresses();

    int getSize2();

    void setSizeLimit(int flag);

    void setStatus(int flag);

    void setDeleted(boolean deleted);

    String getReplyToText();

    boolean isRead();

    boolean isFlagged();

    String getDisplayAddress();

    boolean isRead2();

    boolean isDraftPending();

    boolean isDraft();

    boolean isReplied();

    boolean isAnswered();

    HeaderField getHeaderField(String key);

    EmailInformation getInformation();

    void setInformation(EmailInformation newInfo);

    void setMessageType(int messageType);

    /**
     * Three ways to reach the body: resolveBody and getCurrentBody return a BodyEntity, and
     * loadBodyAsync hands the result to a callback.
     */
    BodyEntity resolveBody();

    void loadBodyAsync(IMessage.BodyLoadCallback callback);

    boolean isSecureMessage();

    boolean isSmime();

    boolean isEditable();

    BodyEntity getCurrentBody();

    void removeAttachment(IAttachment ia);

    boolean isSent();

    void markSynced();

    /**
     * Declares the checked OperationException, which callers must catch or pass on; delete below
     * declares none.
     */
    void deleteMessage() throws OperationException;

    void moveTo(IMailbox toMailbox);

    void fetchBody(boolean foreground);

    boolean isDownloading();

    boolean isForeground();

    /**
     * The JobHandler lets the caller follow the sync job; canCancel is passed on to it.
     */
    JobHandler requestSync(boolean canCancel);

    SendMessageHandler getSendHandler();

    void delete();

    void loadBodyWithPriority(int priority);

    long getSize();

    String getUid();

    void setUid(String source);

    void setServerTimestamp(long time);

    /**
     * getDelayUntil, setDelayUntil and hasDelay work on one delay time, which the outbox state
     * reads as well.
     */
    long getDelayUntil();

    void setDelayUntil(long until);

    boolean hasDelay();

    boolean isEncrypted();

    boolean isDelayedInOutbox();

    void updateInformation(EmailInformation info);

    String getFilterRule();

    IMessage getOriginal();

    void setOriginal(IMessage source);

    EmailAddress[] resolveExtraAddresses();

    String getFormattedTime();

    String getThreadTopic();

    String getLongId();

    boolean isForwarded();

    void upload();

    boolean isInOutgoingMailbox();

    /**
     * Declares OperationException like deleteMessage, while setAnswered declares none.
     */
    void setStarred(boolean starred) throws OperationException;

    void setAnswered(boolean answered);

    /**
     * Returns the JobHandler of the load, which takes a delayUntil time, unlike
     * loadBodyWithPriority, which returns nothing.
     */
    JobHandler loadBody(long delayUntil);
}
