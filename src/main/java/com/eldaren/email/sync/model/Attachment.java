package com.eldaren.email.sync.model;

/**
 * Observed through FolderListenerAdapter2; size, offset and length are longs, so values past 2 GB
 * fit.
 */
public interface Attachment extends Observable2<FolderListenerAdapter2>{
    String getName();
    void setName(String name);
    String getContentType();
    void setContentType(String contentType);
    void setInline(boolean isInline);
    boolean isInline();
    void setSize(long size);
    long getSize();
    void setParent(Attachment source);
    void setEnd(long end);
    void setOffset(long offset);
    long getOffset();
    void setLength(long length);
    long getLength();
    String getContentId();
    Attachment getParent();
    void reset();
}
