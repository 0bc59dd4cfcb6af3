package com.eldaren.email.model;

/**
 * Policy values such as password rules, sync window and allowed features. Not every setter has a
 * matching getter, so add both when a value must be read back.
 */
public interface IPolicy extends IEntityBase {

    void setRequireEncryption(boolean requireEncryption);

    void setMaxSyncDays(int maxSyncDays);

    int getMinPasswordLength();

    void setAllowCamera(boolean allowCamera);

    void setMinPasswordLength(int minPasswordLength);

    void setRequireDeviceEncryption(boolean requireDeviceEncryption);

    void setMaxFailedAttempts(int maxFailedAttempts);

    void setAllowHtml(boolean allowHtml);

    void setPasswordExpiration(int passwordExpiration);

    void setIdleTimeout(int idleTimeout);

    void setHistoryLength(int historyLength);

    void setMaxCalendarAge(int maxCalendarAge);

    int getMaxAttachmentSize();

    int getSyncWindow();

    int getRetryCount();

    int getPasswordHistory();

    int getMaxFailedAttempts();

    int getIdleTimeout();

    int getPasswordLength();

    boolean isAllowCamera();

    boolean isRequireEncryption();

    boolean isAllowHtml();

    long getUpdateTime();

    int getSyncInterval();
}
