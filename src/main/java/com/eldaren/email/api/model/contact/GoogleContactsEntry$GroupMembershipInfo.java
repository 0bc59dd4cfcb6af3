package com.eldaren.email.api.model.contact;

/**
 * deleted defaults to false, so a membership is treated as active unless the flag is set.
 */
public class GoogleContactsEntry$GroupMembershipInfo {
    @SerializedAttribute
    private String groupId;

    @SerializedAttribute
    private boolean deleted = false;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GroupMemberShip :").append("\n");
        builder.append("  deleted = ").append(this.deleted).append("\n");
        builder.append("  groupId = ").append(this.groupId).append("\n");
        return builder.toString();
    }
}
