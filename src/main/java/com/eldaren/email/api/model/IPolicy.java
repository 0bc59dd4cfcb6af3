/*
 * Declares the security and sync policy an account applies. It covers password rules, encryption,
 * camera, bluetooth and sync permissions, sync windows and age limits, and message and attachment
 * size limits. Most values come as getter and setter pairs, and several are named twice, such as
 * the password length and the encryption-required getters.
 */
package com.eldaren.email.api.model;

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

    /**
     * Returns a boxed Long while setServerId takes a primitive, so callers that unbox the result
     * must allow for null.
     */
    Long getServerId();

    void setServerId(long id);

    int getMaxBodySize();

    long getMaxTruncationSize();

    int getMaxCalendarAge();

    void setMaxInactivityMinutes(int minutes);

    int getPolicyKey();

    void setMaxEmailAge(int days);

    int getPasswordExpirationDays();

    void setPasswordExpirationDays(int days);

    int getPasswordHistoryLength();

    void setPasswordHistoryLength(int value);

    int getMinComplexChars();

    void setMinComplexChars(int value);

    void setMaxAttachmentSize(int value);

    boolean isEncryptionRequired();

    void setRequirePassword(boolean value);

    void setAllowBluetooth(boolean value);

    void setAllowSync(boolean value);

    boolean isPasswordEnabled();

    int getMinPasswordLengthLimit();
}
