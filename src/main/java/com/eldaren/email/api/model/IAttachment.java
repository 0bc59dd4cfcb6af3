/*
 * Declares what the reader and download code ask of an attachment: its type tests (image, audio,
 * video, inline, eml, signed), its download state and progress, and where its content lives, as a
 * URI, a content id or raw bytes.
 */
package com.eldaren.email.api.model;

/**
 * A file attached to a message: type, size, download state and content.
 */
public interface IAttachment {
    /**
     * The getter returns a boxed Long while the setter takes a primitive long.
     */
    Long getEntityId();

    void setEntityId(long id);

    boolean hasFlag(int flag);

    void addFlag(int flag);

    String getMimeType();

    void setMimeType(String mimeType);

    void setPending(boolean force);

    void cancelDownload();

    boolean hasJob();

    boolean canDownload();

    boolean isDownloadAllowed();

    boolean isBlocked();

    boolean isPending();

    long getSize();

    String getFileName();

    boolean isImage();

    boolean isSignedAttachment();

    boolean isVoiceMessage();

    boolean isAudio();

    boolean isVideo();

    boolean isContentAvailable();

    String getFileUri();

    void setContentUri(String uri);

    long getProgressValue();

    /**
     * Progress is a long and is read back through getProgressValue.
     */
    void setProgress(long progress);

    void deleteContent();

    boolean isUnavailable();

    String getContentId();

    void setContentId(String cid);

    boolean isInline();

    byte[] getContentBytes();

    boolean isEml();
}
