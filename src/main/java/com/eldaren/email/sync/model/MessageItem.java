package com.eldaren.email.sync.model;

import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.mime.HeaderField;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.task.BaseTaskListener;

import java.io.File;
import java.util.List;

/**
 * A message with its signing details, observable through MessageListenerAdapter listeners.
 */
public interface MessageItem extends SignedMessage, MessageDetails, Observable2<MessageListenerAdapter> {
    Message2 getMailbox();

    String getSender();
    String getSenderName();
    Recipient getRecipient();
    List<? extends EmailSummary> getRecipients();

    String getThreadTopic();
    int getImportance();
    boolean hasAttachments();
    String getMessageClass();

    boolean isRead();
    boolean isFlagged();
    boolean isDeleted();

    String getMessageId();

    FilterTag getFilterTag();

    void markRead();

    /**
     * save, setRead, delete and setReplied declare SimpleException, so callers must catch it or
     * rethrow it.
     */
    void save() throws SimpleException;
    boolean isDirty();

    void refresh();

    HeaderField getHeader(String name);

    /**
     * Once registered through setCallback, it receives recipient changes and a completion signal.
     */
    interface MessageItemCallback {
        void onRecipientChanged(Recipient recipient);
        void onComplete();
    }

    /**
     * Pair each call with removeTaskListener, passing the same listener.
     */
    void addTaskListener(BaseTaskListener listener);

    void setCallback(MessageItemCallback calllback);

    void setSource(MessageItem source);

    /**
     * Pair with removeRangeSink when the sink should stop receiving.
     */
    void setRangeSink(RangeSink sink);

    void setHashAlgorithm(HashAlgorithm hashAlgorithm);

    void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm);

    /**
     * Pair with removeSummary, and setInformation with removeInformation.
     */
    void addSummary(EmailSummary summary);

    void setMessage(Message2 message);

    void setInformation(EmailInformation information);

    boolean supports(Tag tag);

    boolean saveAttachment(File cacheFile, String fileId, boolean isInlineImage);

    void clear();

    String getPreviewText();

    MessageItem copy();

    ServerConfig[] getServerConfigs();

    String getBodyText();

    String getCharset();

    void reset();

    boolean isDraft();

    void setExpiry(long expiry);

    boolean isHtml();

    boolean isLoaded();

    boolean isPartial();

    boolean isForwarded();

    boolean isReplied();

    void setImportance(int importance);

    void setMessageClass(String messageClass);

    void setDeleted(boolean deleted);

    void setPriority(int priority);

    int getSensitivity();

    void setSensitivity(int sensitivity);

    void setHeader(String header);

    void setFlagged(boolean flagged);

    void setSize(int size);

    void setCharset(String charset);

    /**
     * Three lookups return a TaskHolder: the default task, one by id, and one chosen by the flag.
     */
    TaskHolder getTask();

    TaskHolder getTask(long id);

    TaskHolder getTaskFor(boolean isToLoadNextPage);

    EncryptionAlgorithm getEncryptionAlgorithm();

    String getSignature();

    void setSender(String sender);

    void setAttachmentCount(int attachmentCount);

    void setFileName(String fileName);

    void setSigned(boolean signed);

    boolean isSigned();

    /**
     * Written on this device (not received), so it is a message to send.
     */
    boolean isComposed();

    /**
     * Its last send attempt failed.
     */
    boolean hasSendError();

    void setState(int state);

    void setContentId(String fromContentId);

    HashAlgorithm getHashAlgorithm();

    void setMime(String mime);

    void setEncoding(String encoding);

    void setPreview(String preview);

    long getReceivedTime();

    long getSentTime();

    boolean isMarked();

    void setTimestamp(long when);

    void removeTaskListener(BaseTaskListener listener);

    boolean hasFlag(int flag);

    void addFlag(int flag);

    void setFlags(int flags);

    void setRead(boolean read) throws SimpleException;

    void removeRangeSink(RangeSink sink);

    void removeSummary(EmailSummary summary);

    void setSubject(String subject);

    void removeInformation(EmailInformation information);

    boolean isSent();

    void setReadTime(long timestamp);

    /**
     * Members that Draft and other callers use under these names, down to setReferenceItemId as
     * model.MailMessage declares them.
     */
    long getId();

    String getServerId();

    Folder getAccount();

    String getSubject();

    boolean isSmime();

    void clearFlag(int flag);

    List<? extends EmailSummary> getAttachments();

    boolean addAttachment(EmailSummary summary);

    void setTo(String to);

    void setMessageId(String messageId);

    void setReferenceItemId(String referenceItemId);

    void removeAttachment(EmailSummary summary);

    MessageItem getSourceMessage();

    void setCc(String cc);

    void setBcc(String bcc);

    void setDate(long date);

    String getEncryptionKey();

    void setEncryptionKey(String encryptionKey);

    String getSigner();

    void setSigner(String signer);

    void setEventTitle(String eventTitle);

    boolean isProtected();

    boolean isEncrypted();

    void loadBody(MessageItemCallback callback);

    void delete() throws SimpleException;

    void requestSync();

    void requestFullBody(boolean uiPriority);

    void setQueued(boolean queued);

    void setForwarded(boolean forwarded);

    void setReplied(boolean replied) throws SimpleException;

    /**
     * The From and To lists as stored, and the sender's address, under model.MailMessage's names
     * (filter and rule callers).
     */
    String getFrom();

    String getTo();

    String getDisplayEmailRef();

    /**
     * Moves the message into the target mailbox (rule MoveAction, Account2.moveMessages).
     */
    void moveTo(Message2 target) throws SimpleException;

    /**
     * The stored classification as "TAG:payload", read by FilterManager.parseTaggedInformation.
     */
    String getTaggedInformation();

    /**
     * Id of the message this one refers to; empty for an ordinary received message.
     */
    String getReferenceId();

    /**
     * Set when the sender is a VIP contact (Contact marks the messages from VIP addresses).
     */
    boolean isFromVip();

    /**
     * The due time of a scheduled send, and of the next retry of a failed send.
     */
    long getScheduledTime();

    void setScheduledTime(long time);

    long getNextRetryTime();

    /**
     * A send of this message is queued or running.
     */
    boolean isSending();

    /**
     * The draft that was saved from this message (its source), or null.
     */
    MessageItem getLinkedMessage();

    /**
     * A locked message stays collapsed in the reader, and its attachments are not offered for
     * sending (MultipleReaderFragment, AttachmentUtils.isReadyForSend).
     */
    boolean isLocked();

    /**
     * Remote content of this message was explicitly allowed, or explicitly blocked (ViewUtils
     * decides automatic loading from these and the network setting).
     */
    boolean isImageLoadAllowed();

    boolean isImageLoadBlocked();

    /**
     * Opaque-signed S/MIME content (reader menu and signature view), and, for encrypted
     * messages, whether the content has been decrypted (header and footer views).
     */
    boolean isSmimeSigned();

    boolean isDecrypted();

    /**
     * The body is at hand (for encrypted messages: decrypted).
     */
    boolean hasBody();

    /**
     * The reader shows the translation of the body instead of the original.
     */
    boolean isTranslated();

    void setTranslated(boolean translated);

    /**
     * The S/MIME content is resolved, so the signature state is known (MessageRenderer).
     */
    boolean isSignatureReady();

    /**
     * The sender's certificate is in the trusted store (MessageSignatureView).
     */
    boolean isCertificateInstalled();

    /**
     * The stored meeting invitation fields (MeetingInvitationView reads DTSTART from them).
     */
    String getMeetingInfo();

    /**
     * The reader opens the message expanded (set when it auto-expands a conversation's messages,
     * counted by ConversationAdapter).
     */
    void setExpanded(boolean expanded);

    boolean isExpandable();

    /**
     * Records the reply to a meeting request (1 accept, 2 tentative, 3 decline) in the message's
     * response bits (MeetingInvitationView, the list's meeting row).
     */
    void setMeetingResponse(int response);
}
