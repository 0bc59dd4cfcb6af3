/*
 * Records one group a contact belongs to by its group id, plus a deleted flag that starts out
 * false.
 */
package com.eldaren.email.google.contacts.model;

/**
 * 联系人所属的分组
 */
public class GoogleContactsEntry$GroupMembershipInfo {
    @SerializedAttribute
    private String groupId;
    
    /**
     * The flag starts false, so a new membership reads as not deleted until setDeleted(true) is
     * called.
     */
    @SerializedAttribute
    private boolean deleted = false;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public boolean isDeleted() {
        return this.deleted;
    }
    
    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("GroupMemberShip :").append("\n");
        sb.append("  deleted = ").append(deleted).append("\n");
        sb.append("  groupId = ").append(groupId).append("\n");
        return sb.toString();
    }
}
