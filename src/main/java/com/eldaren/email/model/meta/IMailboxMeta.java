/*
 * Declares get/set pairs for a mailbox: display name, server id and parent server id, local parent
 * and account keys, type, delimiter, sync key, flags, visibility, auto-sync, unread count, sync
 * window, and sync status and time.
 */
package com.eldaren.email.model.meta;

public interface IMailboxMeta extends IEntityMeta{

    public Long getId();

    public void setId(Long id);

    public String getDisplayName();

    @HeaderEncoder
    public void setDisplayName(String displayName);

    public String getServerId();

    public void setServerId(String serverId);

    public String getParentServerId();

    @HeaderEncoder
    public void setParentServerId(String parentServerId);

    /**
     * The parent is kept both as a String server id and as a local Long key, and this interface
     * does not keep the two in step.
     */
    public Long getParentKey();

    public void setParentKey(Long parentKey);

    public Long getAccountKey();

    public void setAccountKey(Long accountKey);

    public Integer getType();

    @HeaderEncoder
    public void setType(Integer type);

    /**
     * The delimiter is held as an Integer, not as a String or char.
     */
    public Integer getDelimiter();

    public void setDelimiter(Integer delimiter);

    public String getSyncKey();

    public void setSyncKey(String syncKey);

    public Integer getFlags();

    public void setFlags(Integer flags);

    public Boolean getFlagVisible();

    @HeaderEncoder
    public void setFlagVisible(Boolean flagVisible);

    public Boolean getAutoSync();

    public void setAutoSync(Boolean autoSync);

    public Integer getUnreadCount();

    @HeaderEncoder
    public void setUnreadCount(Integer unreadCount);

    public Integer getSyncWindow();

    public void setSyncWindow(Integer syncWindow);

    public String getSyncStatus();

    @HeaderEncoder
    public void setSyncStatus(String syncStatus);

    public Long getSyncTime();

    @HeaderEncoder
    public void setSyncTime(Long syncTime);
}
