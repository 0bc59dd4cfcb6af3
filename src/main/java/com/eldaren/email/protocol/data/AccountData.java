/*
 * Holds an account's settings as strings and boxed numbers that start as null and change only
 * through plain setters, with no checks or defaults. Only displayName and emailAddress have
 * getters, so every other value here can be written but not read back through this class.
 */
package com.eldaren.email.protocol.data;

public class AccountData{

    private Long accountId;
    private String displayName;
    private String emailAddress;
    private String signature;
    /**
     * syncInterval and flags are Integer, so an unset value is null, and unboxing it into an int
     * throws NullPointerException.
     */
    private Integer syncInterval;
    private Integer flags;
    private String serverType;
    private String serverAddress;
    private String remoteId;
    private String remark;

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSyncInterval(Integer syncInterval) {
        this.syncInterval = syncInterval;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
