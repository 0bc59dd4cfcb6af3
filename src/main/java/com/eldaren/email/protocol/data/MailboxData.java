/*
 * Describes one mailbox: its local and server ids, name, parent id, path, type, counts, display
 * and sync switches, position and last sync time. Setters store values exactly as given and
 * getters return them. No relation between fields is checked here, such as unreadCount against
 * totalCount.
 */
package com.eldaren.email.protocol.data;

public class MailboxData
{
    private Long mailboxId;
    private String name;
    private String serverId;
    private String parentId;
    private Integer type;
    /**
     * totalCount, unreadCount and position accept any Integer, including negatives and null.
     */
    private Integer totalCount;
    private String path;
    private Integer flags;
    /**
     * visible and syncEnabled are Boolean, not boolean, so getVisible and getSyncEnabled can
     * return null, and using either one directly in an if throws NullPointerException when it is
     * unset.
     */
    private Boolean visible;
    private Integer unreadCount;
    private Boolean syncEnabled;
    private Integer position;
    /**
     * lastSyncTime is a Long with no unit or time zone fixed by this class; it is stored and
     * returned as given.
     */
    private Long lastSyncTime;

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(Long mailboxId) {
        this.mailboxId = mailboxId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public Integer getType()
    {
        return type;
    }

    public void setType(Integer type)
    {
        this.type = type;
    }

    public Integer getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount)
    {
        this.totalCount = totalCount;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Integer getFlags()
    {
        return flags;
    }

    public void setFlags(Integer flags)
    {
        this.flags = flags;
    }

    public Boolean getVisible()
    {
        return visible;
    }

    public void setVisible(Boolean visible)
    {
        this.visible = visible;
    }

    public Integer getUnreadCount()
    {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount)
    {
        this.unreadCount = unreadCount;
    }

    public Boolean getSyncEnabled()
    {
        return syncEnabled;
    }

    public void setSyncEnabled(Boolean syncEnabled)
    {
        this.syncEnabled = syncEnabled;
    }

    public Integer getPosition()
    {
        return position;
    }

    public void setPosition(Integer position)
    {
        this.position = position;
    }
}
