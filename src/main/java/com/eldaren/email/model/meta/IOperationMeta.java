/*
 * Declares paired getters and setters for one operation record, on top of the entity operations
 * inherited from IEntityMeta. Every value is boxed or a String, so any of them may be null.
 */
package com.eldaren.email.model.meta;

/**
 * Accessors of one pending server operation row, as OperationMeta stores them.
 */
public interface IOperationMeta extends IEntityMeta {

    public Long getId();

    public void setId(Long id);

    /**
     * The message is referenced both by a local row id and by server id strings; the setters are
     * independent, so nothing here keeps them in step.
     */
    public Long getAccountRowId();

    public void setAccountRowId(Long accountRowId);

    public Long getMessageRowId();

    public void setMessageRowId(Long messageRowId);

    public String getMessageServerId();

    public void setMessageServerId(String messageServerId);

    public String getMailboxServerId();

    public void setMailboxServerId(String mailboxServerId);

    public Integer getOperator();

    public void setOperator(Integer operator);

    public Boolean getMarkValue();

    public void setMarkValue(Boolean markValue);

    public String getTargetServerId();

    public void setTargetServerId(String targetServerId);

    public Long getTimestamp();

    public void setTimestamp(Long timestamp);

    public Integer getFailureCount();

    public void setFailureCount(Integer failureCount);

    public Integer getUidNext();

    public void setUidNext(Integer uidNext);

    public String getFollowUp();

    public void setFollowUp(String followUp);

    public String getFollowUpOrigin();

    public void setFollowUpOrigin(String followUpOrigin);

    public String getGmailMessageId();

    public void setGmailMessageId(String gmailMessageId);
}
