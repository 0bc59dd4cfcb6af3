package com.eldaren.email.sync.model;

import com.eldaren.email.exception.ConfigException;
import com.eldaren.email.exception.LoginException;
import com.eldaren.email.exception.MailException;
import com.eldaren.email.exception.ProtocolException2;
import com.eldaren.email.exception.RemoteException2;
import com.eldaren.email.exception.StorageException;
import com.eldaren.email.imap.exception.ImapException;
import com.eldaren.email.pop.error.PopParseException;
import com.eldaren.email.pop.error.PopServerException;
import com.eldaren.email.smtp.error.LoginSecurityException;
import com.eldaren.email.task.TaskStatusChecker;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A Message2 is also an Account3, so it inherits the message-item and counting API together with
 * Observable2.
 */
public interface Message2 extends Account3, Observable2<FolderListenerAdapter> {

    boolean isSyncEnabled();

    Collection<? extends Message2> getChildren();

    List<? extends Message2> getAllChildren();

    boolean hasChildren();

    Message2 getParentMessage();

    /**
     * StringResources.getLabel returns this when no string resolves for the message.
     */
    String getDisplayName();

    String getSummary();

    /**
     * Callers must handle or declare every listed checked exception, including IOException.
     */
    boolean fetchBody()
            throws LoginException, MailException, StorageException, RemoteException2, ConfigException,
            ProtocolException2, ImapException, PopServerException, PopParseException, LoginSecurityException, IOException;

    boolean isDraft();

    /**
     * A system folder (inbox, drafts, sent, trash, ...): it can't be renamed or deleted.
     */
    boolean isSystemFolder();

    /**
     * Timestamp of the newest message announced as new mail.
     */
    long getLastNotifiedTime();

    boolean isDeleted();

    boolean isOutgoing();

    /**
     * Whether the mailbox exists only on the device (no server id).
     */
    boolean isLocal();

    /**
     * Whether the mailbox holds messages waiting to be sent.
     */
    boolean isSending();

    /**
     * Each load variant returns a TaskStatusChecker and reports FolderError through the loadable.
     */
    TaskStatusChecker load(Loadable<Folder.FolderError> folder);

    TaskStatusChecker loadFrom(Message2 other,
                               Loadable<Folder.FolderError> folder);

    TaskStatusChecker loadByKey(String name,
                                Loadable<Folder.FolderError> folder);

    boolean containsItem(MessageItem item);

    void setRead(boolean read);

    String getSubject();

    int getConversationCount();

    boolean addMessage(MessageItem message);

    /**
     * The sync window (a range code: 1 day up to 9 = all), the next wider one, and whether it can
     * still be widened (the list footer's load-more label).
     */
    int getSyncWindow();

    int getNextSyncWindow();

    boolean canExtendSyncWindow();

    /**
     * True for a local mailbox that has no counterpart on the server (its server id is empty).
     */
    boolean isServerIdEmpty();

    /**
     * Applies a sync window and queues the refresh that reports window status (load-more).
     */
    void startSync(int newWindow);

}
