/*
 * Defines the full message contract of the model layer. It adds flags, body, attachments,
 * addressing and sending to the base message, entity and S/MIME views. Observers come in three
 * kinds: MessageObserver through the entity base, and RequestObserver and SendObserver, each
 * managed by paired add and remove methods. Body access runs through isBodyLoaded, loadBody,
 * requestBodyLoad and cancelBodyLoad. Sending involves createSendJob or getSendJob,
 * buildSendParams, isPendingSend and cancelSend. Downloads start per folder with startDownload and
 * are tracked through getDownloadHandler.
 */
package com.eldaren.email.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.api.job.RequestObserver;
import com.eldaren.email.api.protocol.IAddress;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.protocol.SendMailParams;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.model.JobHandler;
import com.eldaren.email.model.MessageObserver;
import com.eldaren.email.model.SendObserver;

import java.util.List;

public interface IMessage extends IBaseMessage, IEntityBase<MessageObserver>, ISmime {
    int getFlags();

    String getSubject2();

    boolean isDraft2();

    String getMessageId2();

    boolean isFlagged2();

    IBody getBody();

    boolean isHtmlBody();

    IBody getHtmlBody();

    List<? extends IAttachment> getAttachments();

    boolean isBodyLoaded();

    void loadBody();

    void cancelBodyLoad();

    boolean isSendable();

    boolean isDeleted();

    void setEmailInformation(EmailInformation emailInformation);

    void addRequestObserver(RequestObserver requestObserver);

    void addAttachment(IAttachment attachment);

    void setBody(IBody body);

    /**
     * Unlike loadBody, this takes a BodyLoadCallback whose two methods stand for the successful
     * and the failed outcome of the load.
     */
    void requestBodyLoad(BodyLoadCallback loadCallback);

    void setReferenceMessage(IMessage referenceMessage);

    void addSendObserver(SendObserver sendObserver);

    void setSummary(String summary);

    void setFlags(boolean flag, boolean value);

    boolean hasFlag(int flag);

    boolean isFromContact(IContact contact);

    boolean isInMailbox(IMailbox mailbox);

    void markAsRead();

    JobHandler getSendJob();

    String getDisplayName();

    FilterTag getFilterTag();

    /**
     * Annotated nullable, so callers must handle a message that has no parent.
     */
    @Nullable
    IMessage getParentMessage();

    /**
     * Annotated non-null, so callers may iterate the returned array without a null check.
     */
    @NonNull
    EmailAddress[] getRecipients();

    String getCcAddress();

    String getBccAddress();

    boolean isPendingSend();

    void cancelSend();

    boolean isSent2();

    boolean isImportant2();

    boolean isSelected();

    boolean isReadOnly();

    /**
     * Takes the id of the folder to download into and returns a JobHandler for the started job.
     */
    JobHandler startDownload(long folderId);

    void setPriority(int priority);

    void updateEmailInformation(EmailInformation emailInformation);

    void removeRequestObserver(RequestObserver requestObserver);

    void removeSendObserver(SendObserver sendObserver);

    void setCc(String cc);

    void setRead(boolean read);

    void setAnswered(boolean answered, boolean isForward);

    boolean isDirty();

    JobHandler createSendJob(boolean shouldNotifyEvent);

    void setRetryCount(int retryCount);

    void setMailboxId(long targetMailboxId);

    void setBcc(String bcc);

    void setStarred(boolean starred, boolean shouldSave);

    void setFrom(String from);

    void setState(int state);

    void setConversationId(long conversationId);

    void setFlagState(boolean answered, boolean isForward);

    void setTo(String to);

    void setSendState(int sendState);

    SendMailParams buildSendParams(boolean removeSmime, boolean forceAck);

    void setInReplyTo(String inReplyTo);

    /**
     * The display email, account, mailbox and server id getters are all annotated nullable and
     * need a null check before use.
     */
    @Nullable
    String getDisplayEmail();

    @Nullable
    IAccount getAccount();

    @Nullable
    IMailbox getMailbox();

    @Nullable
    String getServerId();

    boolean isAnswered2();

    boolean isDeleted2();

    boolean isStarred();

    boolean isSigned();

    boolean isImportant();

    boolean isLocal();

    boolean isLoading();

    long getDateSent();

    String getMimeId();

    String getFrom();

    IAddress getSender();

    ServerConfig[] getReplyTo();

    /**
     * Null when no download has been started for this message.
     */
    @Nullable
    JobHandler getDownloadHandler();

    /**
     * Passed to requestBodyLoad; onBodyLoaded carries the loaded IBody, while onLoadFailed signals
     * failure with no detail.
     */
    interface BodyLoadCallback {
        void onLoadFailed();

        void onBodyLoaded(IBody body);
    }
}
