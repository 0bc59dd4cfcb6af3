package com.eldaren.email.sync.model;

import com.eldaren.email.task.TaskListener;

/**
 * Observable summary of one attachment of an email. As an Entity2 it carries an id that can serve as a cache key.
 */
public interface EmailSummary extends Observable2 {
    boolean isInline();

    byte[] getContentBytes();

    boolean isPartial();

    EmailSummary getSource();

    MessageItem getMessageItem();

    void setSize(long size);

    /**
     * Observers added here are detached through removeListener.
     */
    void addListener(TaskListener listener);

    void setName(String serverId);

    void download(boolean force);

    /**
     * Tests one flag from the set written by setFlag.
     */
    boolean hasFlag(int flag);

    void setFlag(int flag);

    void removeListener(TaskListener listener);

    void setContentUri(String uri);

    MessageItem getMessage();

    Folder getFolder();

    void setMimeType(String mimeType);

    void cancelDownload();

    String getSubject();

    EmailSummary copy();

    void detach();

    void deleteContent();

    boolean isDownloaded();

    boolean isImage();

    boolean isAudio();

    Long getId();

    String getContentId();

    boolean hasAttachments();

    boolean isDownloadAllowed();

    boolean canDownload();

    boolean isDownloading();

    boolean isContentAvailable();

    boolean isEml();

    boolean isDeleted();

    boolean isLoaded();

    boolean isHidden();

    String getName();

    long getSize();

    EmailSummary getFallbackAttachment();

    void save();

    boolean isFailed();

    boolean isDeniedByPolicy();

    boolean isMalware();

    long getDownloadedSize();

    void setDownloadedSize(long size);

    String getContentUri();

    String getFileName();

    String getMimeType();

    /**
     * True for an attachment taken from a decrypted message.
     */
    boolean isDecrypted();
}
