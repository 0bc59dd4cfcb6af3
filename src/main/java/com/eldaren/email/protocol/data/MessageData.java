/*
 * Holds one message's headers, addresses, identifiers, timestamps, status markers and raw bytes in
 * a mutable holder with paired accessors. Most accessors read and write the field that shares
 * their name, but getRemoteKey and setRemoteKey use remoteKeyText, while getSnippet and setSnippet
 * use the field named remoteKey. Every field is a wrapper or reference starting at null, and no
 * setter checks or converts its input.
 */
package com.eldaren.email.protocol.data;

public class MessageData{

    private Boolean read;
    /**
     * cc, bcc, to, from and replyTo are each a single String, and this class does not split or
     * parse them into separate addresses.
     */
    private String cc;
    private String bcc;
    private Integer importance;
    /**
     * Within this class, this field is read and written only through getSnippet and setSnippet,
     * not through getRemoteKey or setRemoteKey.
     */
    private String remoteKey;
    /**
     * rawData is held by reference: setRawData keeps the caller's array and getRawData returns the
     * same one, so a change to its bytes shows up on both sides.
     */
    private byte[] rawData;
    private String replyTo;
    private String to;
    private String from;
    private String messageId;
    private String inReplyTo;
    private String references;
    private String threadId;
    private String preview;
    private String category;
    /**
     * date, modifiedTime, sentTime and uid are Long, so unset values are null, and unboxing them
     * for comparison or arithmetic throws NullPointerException.
     */
    private Long date;
    private String location;
    private Long modifiedTime;
    private String serverId;
    /**
     * This field backs getRemoteKey and setRemoteKey.
     */
    private String remoteKeyText;
    private String subject;
    private Long sentTime;
    private Long uid;
    private String meetingId;
    private String sourceFolder;
    /**
     * size is kept apart from BodyData's own size, and nothing here keeps the two in step.
     */
    private Integer size;
    private String summary;

    /**
     * flagged and answered are Boolean, and isFlagged and isAnswered return the wrapper, so they
     * can return null; check for that before using them in a condition.
     */
    private Boolean flagged;
    private Integer priority;
    private Boolean answered;
    private String replyText;

    /**
     * flags is a plain Integer with no bit meanings defined in this class, and importance and
     * priority are kept as separate fields with no link between them.
     */
    private Integer flags;
    private Long mailboxId;

    public Long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(Long mailboxId) {
        this.mailboxId = mailboxId;
    }

    public String getReplyText()
    {
        return replyText;
    }

    public void setReplyText(String replyText)
    {
        this.replyText = replyText;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged(Boolean flagged)
    {
        this.flagged = flagged;
    }

    public Integer getPriority()
    {
        return priority;
    }

    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    public Boolean isAnswered()
    {
        return answered;
    }

    public void setAnswered(Boolean answered)
    {
        this.answered = answered;
    }

    public String getSourceFolder()
    {
        return sourceFolder;
    }

    public void setSourceFolder(String sourceFolder)
    {
        this.sourceFolder = sourceFolder;
    }

    public Integer getSize()
    {
        return size;
    }

    public void setSize(Integer size)
    {
        this.size = size;
    }

    public Long getUid()
    {
        return uid;
    }

    public void setUid(Long uid)
    {
        this.uid = uid;
    }

    public String getMeetingId()
    {
        return meetingId;
    }

    public void setMeetingId(String meetingId)
    {
        this.meetingId = meetingId;
    }

    public Long getSentTime()
    {
        return sentTime;
    }

    public void setSentTime(Long sentTime)
    {
        this.sentTime = sentTime;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo)
    {
        this.inReplyTo = inReplyTo;
    }

    public String getReferences()
    {
        return references;
    }

    public void setReferences(String references)
    {
        this.references = references;
    }

    public String getThreadId()
    {
        return threadId;
    }

    public void setThreadId(String threadId)
    {
        this.threadId = threadId;
    }

    public String getPreview()
    {
        return preview;
    }

    public void setPreview(String preview)
    {
        this.preview = preview;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public Long getDate()
    {
        return date;
    }

    public void setDate(Long date)
    {
        this.date = date;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public Long getModifiedTime()
    {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime)
    {
        this.modifiedTime = modifiedTime;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    /**
     * Reads remoteKeyText, so a value given to setSnippet is not seen here, and a value given to
     * setRemoteKey is not seen by getSnippet.
     */
    public String getRemoteKey()
    {
        return remoteKeyText;
    }

    public void setRemoteKey(String remoteKey)
    {
        this.remoteKeyText = remoteKey;
    }

    public byte[] getRawData()
    {
        return rawData;
    }

    public void setRawData(byte[] rawData)
    {
        this.rawData = rawData;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    /**
     * getRead returns the Boolean wrapper, so an unset read state comes back as null rather than
     * false.
     */
    public Boolean getRead()
    {
        return read;
    }

    public void setRead(Boolean read)
    {
        this.read = read;
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public void setBcc(String bcc)
    {
        this.bcc = bcc;
    }

    public Integer getImportance()
    {
        return importance;
    }

    public void setImportance(Integer importance)
    {
        this.importance = importance;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Returns the remoteKey field, which setSnippet writes; its value is independent of
     * getRemoteKey.
     */
    public String getSnippet() {
        return remoteKey;
    }

    public void setSnippet(String snippet) {
        this.remoteKey = snippet;
    }
}
