package com.eldaren.email.sync.model;

/**
 * Observed through FolderListenerAdapter2; size, offset and length are longs, so values past 2 GB
 * fit.
 */
public interface Attachment extends Observable2<FolderListenerAdapter2>{
    // The task's own fields, as model.Task implements them.
    String getSubject();
    void setSubject(String subject);
    String getDescription();
    void setDescription(String description);
    boolean isComplete();
    void setComplete(boolean complete);
    /**
     * -1 when unset; the task list sorts newest first by it.
     */
    long getDateCompleted();
    long getDueDate();
    void setDueDate(long dueDate);
    long getStartDate();
    void setStartDate(long startDate);
    void setUtcDueDate(long utcDueDate);
    void setUtcStartDate(long utcStartDate);
    String getServerId();
    void copyFrom(Attachment source);
    void remove();
    Attachment duplicate();
}
