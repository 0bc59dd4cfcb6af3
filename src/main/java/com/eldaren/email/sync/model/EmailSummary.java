package com.eldaren.email.sync.model;

import com.eldaren.email.task.TaskListener;

/**
 * Observable summary of one email. As an Entity2 it carries an id that can serve as a cache key.
 */
public interface EmailSummary extends Observable2 {
    boolean isFlagged();

    byte[] getRawData();

    boolean isDraft();

    EmailSummary getSource();

    MessageItem getMessageItem();

    void setTimestamp(long timestamp);

    /**
     * Observers set here are detached through removeObserver.
     */
    void setObserver(TaskListener diffObserver);

    void setName(String serverId);

    void setRead(boolean read);

    /**
     * Tests one flag from the set written by setFlags.
     */
    boolean hasFlag(int flag);

    void setFlags(int flags);

    void removeObserver(TaskListener sessionCache);

    void setSender(String sender);

    Message2 getMessage();

    Folder getFolder();

    void setSnippet(String parseAndDecodeByteArray);

    void reset();

    String getSubject();

    EmailSummary duplicate();

    void refreshState();

    boolean isDownloaded();

    boolean isComplete();

    long getUid();

    String getUniqueKey();

    boolean hasAttachments();

    boolean isEncrypted();

    boolean isForwarded();

    boolean isAnswered();

    boolean isImportant();

    boolean isStarred();

    boolean isDeleted();

    boolean isSigned();

    boolean isLocked();

    String getFolderName();

    long getTimestamp();

    EmailSummary getNext();

    void markAsRead();

    boolean isSelected();

    String getSnippet();

    String getFileName();

    String getMimeType();

}
