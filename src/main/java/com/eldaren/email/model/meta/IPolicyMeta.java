/*
 * Declares paired getters and setters for one policy record, on top of the entity operations
 * inherited from IEntityMeta. Values are Boolean, Integer or String and all may be null. The
 * interface sets no ranges or defaults, so any checking is left to the implementation or the
 * caller. Code that unboxes a getter into boolean or int throws NullPointerException when the
 * value was never set.
 */
package com.eldaren.email.model.meta;

/**
 * Accessors of one set of policy values, as PolicyMeta stores them.
 */
public interface IPolicyMeta extends IEntityMeta {

    public Long getId();

    public void setId(Long id);

    public String getSecuritySyncKey();

    public void setSecuritySyncKey(String securitySyncKey);

    /**
     * An Integer rather than a Boolean, so it can hold more than two states; nothing in this
     * interface limits which numbers are allowed.
     */
    public Integer getPasswordMode();

    public void setPasswordMode(Integer passwordMode);

    public Boolean getDevicePasswordEnabled();

    public void setDevicePasswordEnabled(Boolean devicePasswordEnabled);

    /**
     * The length, day, history and fail limits are plain Integers, and nothing in this interface
     * rejects zero or negative values.
     */
    public Integer getPasswordMinLength();

    public void setPasswordMinLength(Integer passwordMinLength);

    public Integer getPasswordExpirationDays();

    public void setPasswordExpirationDays(Integer passwordExpirationDays);

    public Integer getPasswordHistory();

    public void setPasswordHistory(Integer passwordHistory);

    public Integer getPasswordComplexChars();

    public void setPasswordComplexChars(Integer passwordComplexChars);

    public Integer getPasswordMaxFails();

    public void setPasswordMaxFails(Integer passwordMaxFails);

    /**
     * Named as a time but typed Integer, with no unit stated in this interface; check the
     * implementation and the callers before changing how it is filled.
     */
    public Integer getMaxScreenLockTime();

    public void setMaxScreenLockTime(Integer maxScreenLockTime);

    public Boolean getRequireRemoteWipe();

    public void setRequireRemoteWipe(Boolean requireRemoteWipe);

    public Boolean getRequireEncryption();

    public void setRequireEncryption(Boolean requireEncryption);

    public Boolean getRequireEncryptionExternal();

    public void setRequireEncryptionExternal(Boolean requireEncryptionExternal);

    public Boolean getRequireManualSyncRoaming();

    public void setRequireManualSyncRoaming(Boolean requireManualSyncRoaming);

    public Boolean getDontAllowCamera();

    public void setDontAllowCamera(Boolean dontAllowCamera);

    public Boolean getDontAllowAttachments();

    public void setDontAllowAttachments(Boolean dontAllowAttachments);

    public Boolean getDontAllowHtml();

    public void setDontAllowHtml(Boolean dontAllowHtml);

    /**
     * Unlike the neighbouring allow values, which are Boolean, this one is an Integer, so code
     * that treats all allow values alike must handle it separately; the same holds for
     * getAllowSmimeAlgorithmNegotiation.
     */
    public Integer getAllowBluetooth();

    public void setAllowBluetooth(Integer allowBluetooth);

    public Boolean getAllowBrowser();

    public void setAllowBrowser(Boolean allowBrowser);

    public Boolean getAllowConsumerEmail();

    public void setAllowConsumerEmail(Boolean allowConsumerEmail);

    public Boolean getAllowDesktopSync();

    public void setAllowDesktopSync(Boolean allowDesktopSync);

    public Boolean getAllowInternetSharing();

    public void setAllowInternetSharing(Boolean allowInternetSharing);

    public Boolean getAllowIrDA();

    public void setAllowIrDA(Boolean allowIrDA);

    public Boolean getAllowPopImapEmail();

    public void setAllowPopImapEmail(Boolean allowPopImapEmail);

    public Boolean getAllowRemoteDesktop();

    public void setAllowRemoteDesktop(Boolean allowRemoteDesktop);

    public Boolean getAllowSimpleDevicePassword();

    public void setAllowSimpleDevicePassword(Boolean allowSimpleDevicePassword);

    public Integer getAllowSmimeAlgorithmNegotiation();

    public void setAllowSmimeAlgorithmNegotiation(Integer allowSmimeAlgorithmNegotiation);

    public Boolean getAllowSmimeSoftCerts();

    public void setAllowSmimeSoftCerts(Boolean allowSmimeSoftCerts);

    public Boolean getAllowStorageCard();

    public void setAllowStorageCard(Boolean allowStorageCard);

    public Boolean getAllowTextMessage();

    public void setAllowTextMessage(Boolean allowTextMessage);

    public Boolean getAllowUnsignedApplications();

    public void setAllowUnsignedApplications(Boolean allowUnsignedApplications);

    public Boolean getAllowUnsignedInstallationPackages();

    public void setAllowUnsignedInstallationPackages(Boolean
                                                             allowUnsignedInstallationPackages);

    public Boolean getAllowWifi();

    public void setAllowWifi(Boolean allowWifi);

    public Boolean getAlphanumericPassword();

    public void setAlphanumericPassword(Boolean alphanumericPassword);

    /**
     * The application lists are single Strings, not collections; any separator or format they use
     * is decided outside this interface.
     */
    public String getApprovedApplicationList();

    public void setApprovedApplicationList(String approvedApplicationList);

    /**
     * The size and lookback limits are Integer, so a null limit is distinct from 0 and callers
     * must tell the two apart.
     */
    public Integer getMaxAttachmentSize();

    public void setMaxAttachmentSize(Integer maxAttachmentSize);

    public Integer getMaxTextTruncationSize();

    public void setMaxTextTruncationSize(Integer maxTextTruncationSize);

    public Integer getMaxHtmlTruncationSize();

    public void setMaxHtmlTruncationSize(Integer maxHtmlTruncationSize);

    public Integer getMaxEmailLookback();

    public void setMaxEmailLookback(Integer maxEmailLookback);

    public Integer getMaxCalendarLookback();

    public void setMaxCalendarLookback(Integer maxCalendarLookback);

    public Boolean getPasswordRecoveryEnabled();

    public void setPasswordRecoveryEnabled(Boolean passwordRecoveryEnabled);

    public Boolean getRequireEncryptedSmimeMessages();

    public void setRequireEncryptedSmimeMessages(Boolean requireEncryptedSmimeMessages);

    /**
     * The S/MIME algorithm values are Integer codes, while the matching require-messages values
     * are Boolean; the two are set independently.
     */
    public Integer getRequireEncryptionSmimeAlgorithm();

    public void setRequireEncryptionSmimeAlgorithm(Integer requireEncryptionSmimeAlgorithm);

    public Integer getRequireSignedSmimeAlgorithm();

    public void setRequireSignedSmimeAlgorithm(Integer requireSignedSmimeAlgorithm);

    public Boolean getRequireSignedSmimeMessages();

    public void setRequireSignedSmimeMessages(Boolean requireSignedSmimeMessages);

    public Boolean getRequireStorageCardEncryption();

    public void setRequireStorageCardEncryption(Boolean requireStorageCardEncryption);

    public String getUnapprovedInRomApplicationList();

    public void setUnapprovedInRomApplicationList(String unapprovedInRomApplicationList);

    public Integer getCodewordFrequency();

    public void setCodewordFrequency(Integer codewordFrequency);

    /**
     * Enforced and unsupported policy descriptions are kept as Strings alongside the typed values;
     * nothing here keeps them consistent with those values.
     */
    public String getProtocolPoliciesEnforced();

    public void setProtocolPoliciesEnforced(String protocolPoliciesEnforced);

    public String getProtocolPoliciesUnsupported();

    public void setProtocolPoliciesUnsupported(String protocolPoliciesUnsupported);
}
