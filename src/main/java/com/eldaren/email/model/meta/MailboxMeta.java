/*
 * Holds one mailbox's settings and sync state in memory as boxed fields that stay null until set,
 * and passes itself to the mailbox repository for storage. Accessors are plain reads and writes
 * with no checks. insert, update and delete each look up the provider from MetaManager when called
 * and hand this object to the repository's save, update or delete. copy returns a new instance
 * with the same values, id included.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * One row of the Mailbox table: a folder of an account with its sync state.
 * Fields are boxed, so null means the column is NULL. copy() keeps the id.
 */
public class MailboxMeta implements IMailboxMeta {

    private Long id;
    private String displayName;
    /**
     * serverId and parentServerId are strings, while parentKey and accountKey are Long keys; the
     * parent can be held both ways, and no setter keeps the two in step.
     */
    private String serverId;
    private String parentServerId;
    private Long parentKey;
    private Long accountKey;
    private Integer type;
    /**
     * Stored as a boxed Integer, so it may be null; nothing here converts it.
     */
    private Integer delimiter;
    private String syncKey;
    private Integer flags;
    private Boolean flagVisible;
    private Boolean autoSync;
    /**
     * A stored count, not computed from messages here; it changes only through setUnreadCount or
     * the constructors.
     */
    private Integer unreadCount;
    private Integer syncWindow;
    private String syncStatus;
    /**
     * Long, so an unset time is null; comparing it with a number requires unboxing, which throws
     * NullPointerException on null.
     */
    private Long syncTime;

    /**
     * Leaves every field null, including id.
     */
    public MailboxMeta() {
    }

    /**
     * Sets only the id; every other field stays null.
     */
    public MailboxMeta(Long id) {
        this.id = id;
    }

    /**
     * Sixteen positional arguments, several of the same type, so swapping for example serverId and
     * parentServerId, or parentKey and accountKey, compiles without error; copy depends on this
     * order.
     */
    public MailboxMeta(Long id, String displayName, String serverId, String parentServerId, Long parentKey, Long accountKey, Integer type, Integer delimiter, String syncKey, Integer flags, Boolean flagVisible, Boolean autoSync, Integer unreadCount, Integer syncWindow, String syncStatus, Long syncTime) {
        this.id = id;
        this.displayName = displayName;
        this.serverId = serverId;
        this.parentServerId = parentServerId;
        this.parentKey = parentKey;
        this.accountKey = accountKey;
        this.type = type;
        this.delimiter = delimiter;
        this.syncKey = syncKey;
        this.flags = flags;
        this.flagVisible = flagVisible;
        this.autoSync = autoSync;
        this.unreadCount = unreadCount;
        this.syncWindow = syncWindow;
        this.syncStatus = syncStatus;
        this.syncTime = syncTime;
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
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public String getParentServerId() {
        return parentServerId;
    }

    @Override
    public void setParentServerId(String parentServerId) {
        this.parentServerId = parentServerId;
    }

    @Override
    public Long getParentKey() {
        return parentKey;
    }

    @Override
    public void setParentKey(Long parentKey) {
        this.parentKey = parentKey;
    }

    @Override
    public Long getAccountKey() {
        return accountKey;
    }

    @Override
    public void setAccountKey(Long accountKey) {
        this.accountKey = accountKey;
    }

    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public Integer getDelimiter() {
        return delimiter;
    }

    @Override
    public void setDelimiter(Integer delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public String getSyncKey() {
        return syncKey;
    }

    @Override
    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    @Override
    public Integer getFlags() {
        return flags;
    }

    @Override
    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    @Override
    public Boolean getFlagVisible() {
        return flagVisible;
    }

    @Override
    public void setFlagVisible(Boolean flagVisible) {
        this.flagVisible = flagVisible;
    }

    @Override
    public Boolean getAutoSync() {
        return autoSync;
    }

    @Override
    public void setAutoSync(Boolean autoSync) {
        this.autoSync = autoSync;
    }

    @Override
    public Integer getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public Integer getSyncWindow() {
        return syncWindow;
    }

    @Override
    public void setSyncWindow(Integer syncWindow) {
        this.syncWindow = syncWindow;
    }

    @Override
    public String getSyncStatus() {
        return syncStatus;
    }

    @Override
    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    @Override
    public Long getSyncTime() {
        return syncTime;
    }

    @Override
    public void setSyncTime(Long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * Looks up the provider on each call and passes this object to the repository's save.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getMailboxRepository().save(this);
    }

    /**
     * Same provider lookup as insert, but calls the repository's update.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getMailboxRepository().update(this);
    }

    /**
     * Same provider lookup as insert, but calls the repository's delete.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getMailboxRepository().delete(this);
    }

    /**
     * Every field is a String or a boxed value, and these are immutable, so the copy shares no
     * mutable state; the copy also carries the same id, and a new field must be added here and to
     * the full constructor or copies will lose it.
     */
    @Override
    public IEntityMeta copy() {
        return new MailboxMeta(id, displayName, serverId, parentServerId, parentKey, accountKey, type, delimiter, syncKey, flags, flagVisible, autoSync, unreadCount, syncWindow, syncStatus, syncTime);
    }
}
