package com.eldaren.email.sync.model;

/**
 * Security policy that an account's server imposes (device password, device features, S/MIME and
 * lookback limits). model.SecurityPolicy implements it; Folder.getServerPolicy returns it.
 */
public interface Account2 extends Entity2 {
    boolean isDevicePasswordEnabled();

    int getPasswordMinLength();

    int getPasswordExpirationDays();

    int getPasswordHistory();

    int getPasswordComplexChars();

    int getPasswordMaxFails();

    int getMaxScreenLockTime();

    boolean isRequireEncryption();

    boolean isRequireManualSyncRoaming();

    boolean isDontAllowCamera();

    boolean isDontAllowAttachments();

    int getAllowBluetooth();

    boolean isAllowBrowser();

    boolean isAllowPopImapEmail();

    boolean isAllowSimpleDevicePassword();

    boolean isAllowStorageCard();

    boolean isAllowTextMessage();

    boolean isAllowWifi();

    boolean isAlphanumericPassword();

    int getMaxAttachmentSize();

    /**
     * Email lookback limit as an index (0 = no limit); SyncOptions caps the offered choices by it.
     */
    int getMaxEmailLookback();

    /**
     * Calendar lookback limit as an index (0 = no limit).
     */
    int getMaxCalendarLookback();

    boolean isRequireEncryptedSmimeMessages();

    boolean isRequireSignedSmimeMessages();

    /**
     * The policy key the server returned on provisioning; present once the account is provisioned.
     */
    String getSecuritySyncKey();
}
