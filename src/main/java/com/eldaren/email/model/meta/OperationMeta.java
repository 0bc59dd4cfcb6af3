/*
 * Holds one operation record as nullable boxed fields with getters and setters, and stores,
 * updates or deletes itself through the operation repository of the provider that MetaManager
 * returns at call time. copy rebuilds an equal instance through the full constructor. The class
 * keeps its own followUp and gmailMessageId fields, and nothing here syncs them with message
 * objects.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * All fields are wrapper or String types, so unset values read back as null.
 */
public class OperationMeta implements IOperationMeta {
    private Long id;
    /**
     * accountRowId and messageRowId are Long, while messageServerId and mailboxServerId are
     * String; each is set and read on its own, and no setter updates its counterpart.
     */
    private Long accountRowId;
    private Long messageRowId;
    private String messageServerId;
    private String mailboxServerId;
    /**
     * An Integer code, not an enum, so any int value can be stored; nothing here checks its range.
     */
    private Integer operator;
    private Boolean markValue;
    private String targetServerId;
    private Long timestamp;
    /**
     * Starts as null, not 0, after either short constructor, so a caller that adds one to it must
     * handle null first.
     */
    private Integer failureCount;
    private Integer uidNext;
    private String followUp;
    private String followUpOrigin;
    private String gmailMessageId;

    public OperationMeta() {
    }

    public OperationMeta(Long id) {
        this.id = id;
    }

    /**
     * The parameter order must match copy's argument list. Several String parameters sit side by
     * side, so swapping, for example, messageServerId and mailboxServerId would still compile.
     */
    public OperationMeta(Long id, Long accountRowId, Long messageRowId, String messageServerId, String mailboxServerId, Integer operator, Boolean markValue, String targetServerId, Long timestamp, Integer failureCount, Integer uidNext, String followUp, String followUpOrigin, String gmailMessageId) {
        this.id = id;
        this.accountRowId = accountRowId;
        this.messageRowId = messageRowId;
        this.messageServerId = messageServerId;
        this.mailboxServerId = mailboxServerId;
        this.operator = operator;
        this.markValue = markValue;
        this.targetServerId = targetServerId;
        this.timestamp = timestamp;
        this.failureCount = failureCount;
        this.uidNext = uidNext;
        this.followUp = followUp;
        this.followUpOrigin = followUpOrigin;
        this.gmailMessageId = gmailMessageId;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getAccountRowId() {
        return accountRowId;
    }

    @Override
    public void setAccountRowId(Long accountRowId) {
        this.accountRowId = accountRowId;
    }

    @Override
    public Long getMessageRowId() {
        return messageRowId;
    }

    @Override
    public void setMessageRowId(Long messageRowId) {
        this.messageRowId = messageRowId;
    }

    @Override
    public String getMessageServerId() {
        return messageServerId;
    }

    @Override
    public void setMessageServerId(String messageServerId) {
        this.messageServerId = messageServerId;
    }

    @Override
    public String getMailboxServerId() {
        return mailboxServerId;
    }

    @Override
    public void setMailboxServerId(String mailboxServerId) {
        this.mailboxServerId = mailboxServerId;
    }

    @Override
    public Integer getOperator() {
        return operator;
    }

    @Override
    public void setOperator(Integer operator) {
        this.operator = operator;
    }

    @Override
    public Boolean getMarkValue() {
        return markValue;
    }

    @Override
    public void setMarkValue(Boolean markValue) {
        this.markValue = markValue;
    }

    @Override
    public String getTargetServerId() {
        return targetServerId;
    }

    @Override
    public void setTargetServerId(String targetServerId) {
        this.targetServerId = targetServerId;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Can return null; unboxing it into an int throws NullPointerException when it was never set.
     */
    @Override
    public Integer getFailureCount() {
        return failureCount;
    }

    @Override
    public void setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
    }

    @Override
    public Integer getUidNext() {
        return uidNext;
    }

    @Override
    public void setUidNext(Integer uidNext) {
        this.uidNext = uidNext;
    }

    @Override
    public String getFollowUp() {
        return followUp;
    }

    @Override
    public void setFollowUp(String followUp) {
        this.followUp = followUp;
    }

    @Override
    public String getFollowUpOrigin() {
        return followUpOrigin;
    }

    @Override
    public void setFollowUpOrigin(String followUpOrigin) {
        this.followUpOrigin = followUpOrigin;
    }

    @Override
    public String getGmailMessageId() {
        return gmailMessageId;
    }

    @Override
    public void setGmailMessageId(String gmailMessageId) {
        this.gmailMessageId = gmailMessageId;
    }

    /**
     * Uses getOperationRepository(), not the message repository. Operation records and message
     * records go to different repositories.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getOperationRepository().save(this);
    }

    /**
     * Fetches the provider again and passes this object with no check of id.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getOperationRepository().update(this);
    }

    /**
     * Passes the whole object to the operation repository's delete, not just its id.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getOperationRepository().delete(this);
    }

    /**
     * Every field is a String or wrapper value, which are immutable, so the copy shares no mutable
     * state with this object.
     */
    @Override
    public IEntityMeta copy() {
        return new OperationMeta(
            this.id, this.accountRowId, this.messageRowId, this.messageServerId, this.mailboxServerId, this.operator, this.markValue, this.targetServerId, this.timestamp,
                this.failureCount, this.uidNext, this.followUp, this.followUpOrigin, this.gmailMessageId
        );
    }
}
