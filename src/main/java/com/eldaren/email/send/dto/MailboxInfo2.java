/*
 * Carries one mailbox's data: an account id, a display name, a path, a count, a sync flag, a
 * parent key, a last-sync time, two TaskFlag references and a summary. Every field is a boxed or
 * reference type that starts as null and is stored exactly as passed in.
 */
package com.eldaren.email.send.dto;

public class MailboxInfo2 {
    private Long accountId;
    private String displayName;
    private String path;
    private Integer count;
    private Boolean syncable;
    /**
     * Set apart from parentFolder; nothing here keeps the string key and that object consistent
     * with each other.
     */
    private String parentKey;
    private Long lastSync;

    /**
     * Both TaskFlag values are kept by reference, so changes made to those objects after a setter
     * call show through this holder.
     */
    private TaskFlag parentFolder;
    private TaskFlag defaultFolder;
    private String summary;

    public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Boolean isSyncable() {
		return syncable;
	}

	public void setSyncable(Boolean syncable) {
		this.syncable = syncable;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void setLastSync(Long lastSync) {
		this.lastSync = lastSync;
	}

    public TaskFlag getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(TaskFlag parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setDefaultFolder(TaskFlag defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
