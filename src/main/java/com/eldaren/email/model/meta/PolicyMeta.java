/*
 * Holds one policy record as a mutable bean of nullable fields and hands itself to a policy
 * repository to be stored. Each field is a wrapper type or a String. It is set through a
 * constructor or its own setter and read back unchanged by its getter, and nothing here checks or
 * converts a value. The insert, update and delete methods each fetch the provider from MetaManager
 * when called and pass this object to the matching repository method. The copy method rebuilds a
 * new instance through the full constructor, so the argument order there must match that
 * constructor's parameter order.
 */
package com.eldaren.email.model.meta;

import com.eldaren.email.platform.database.MetaManager;

/**
 * Overrides the IPolicyMeta accessors one for one. copy is declared to return IEntityMeta, so the
 * static type of a copy is that interface rather than this class.
 */
public class PolicyMeta implements IPolicyMeta {

    /**
     * Boxed identity of the record. It is null after the no-argument constructor until setId is
     * called, and copy carries it over unchanged, so a copy and its source hold the same id.
     */
    private Long id;
    /**
     * Kept as an opaque String. This class only stores, returns and copies it, and never parses,
     * trims or compares it.
     */
    private String securitySyncKey;
    /**
     * The password settings below are boxed Integer and Boolean values, so each can be null when
     * no value was supplied or null was passed in. Unboxing such a null into an int or boolean at
     * a caller throws NullPointerException, so callers must test for null first.
     */
    private Integer passwordMode;
    private Boolean devicePasswordEnabled;
    private Integer passwordMinLength;
    private Integer passwordExpirationDays;
    private Integer passwordHistory;
    private Integer passwordComplexChars;
    private Integer passwordMaxFails;
    private Integer maxScreenLockTime;
    /**
     * The require flags are separate Booleans with nothing linking them here. Setting
     * requireEncryption, for example, leaves requireEncryptionExternal and
     * requireStorageCardEncryption as they were.
     */
    private Boolean requireRemoteWipe;
    private Boolean requireEncryption;
    private Boolean requireEncryptionExternal;
    private Boolean requireManualSyncRoaming;
    /**
     * These negatively named flags are stored independently of the allow fields that follow, and
     * no code in this class keeps any pair of them consistent.
     */
    private Boolean dontAllowCamera;
    private Boolean dontAllowAttachments;
    private Boolean dontAllowHtml;
    /**
     * This one is an Integer, unlike the Boolean allow fields around it, so it can hold more than
     * two states and must be compared as a number. This class gives no meaning to particular
     * values.
     */
    private Integer allowBluetooth;
    private Boolean allowBrowser;
    private Boolean allowConsumerEmail;
    private Boolean allowDesktopSync;
    private Boolean allowInternetSharing;
    private Boolean allowIrDA;
    private Boolean allowPopImapEmail;
    private Boolean allowRemoteDesktop;
    private Boolean allowSimpleDevicePassword;
    /**
     * Also an Integer among Booleans; like allowBluetooth, it is stored as given with no range
     * check.
     */
    private Integer allowSmimeAlgorithmNegotiation;
    private Boolean allowSmimeSoftCerts;
    private Boolean allowStorageCard;
    private Boolean allowTextMessage;
    private Boolean allowUnsignedApplications;
    private Boolean allowUnsignedInstallationPackages;
    private Boolean allowWifi;
    /**
     * Boolean held apart from the Integer passwordMode; nothing here derives one from the other.
     */
    private Boolean alphanumericPassword;
    /**
     * Each application list is stored as one String. This class never splits it into entries, and
     * an empty string and null stay distinct values.
     */
    private String approvedApplicationList;
    /**
     * Size and lookback limits are Integers with no range check, so zero, negative or null values
     * are kept exactly as passed.
     */
    private Integer maxAttachmentSize;
    private Integer maxTextTruncationSize;
    private Integer maxHtmlTruncationSize;
    private Integer maxEmailLookback;
    private Integer maxCalendarLookback;
    private Boolean passwordRecoveryEnabled;
    private Boolean requireEncryptedSmimeMessages;
    /**
     * The two S/MIME algorithm Integers are independent of the Booleans
     * requireEncryptedSmimeMessages and requireSignedSmimeMessages. A caller can set an algorithm
     * while the matching Boolean is false or null, and this class will not object.
     */
    private Integer requireEncryptionSmimeAlgorithm;
    private Integer requireSignedSmimeAlgorithm;
    private Boolean requireSignedSmimeMessages;
    private Boolean requireStorageCardEncryption;
    private String unapprovedInRomApplicationList;
    /**
     * Integer with no bounds; the setter accepts any value, including null.
     */
    private Integer codewordFrequency;
    /**
     * The two protocol policy strings are opaque text kept exactly as supplied.
     */
    private String protocolPoliciesEnforced;
    private String protocolPoliciesUnsupported;

    /**
     * Leaves every field null, including id, so an instance built this way carries no settings
     * until setters fill them.
     */
    public PolicyMeta() {
    }

    /**
     * Sets only the id and leaves every other field null. Calling insert, update or delete on such
     * an instance passes an object whose only non-null field is the id.
     */
    public PolicyMeta(Long id) {
        this.id = id;
    }

    /**
     * Takes all 50 fields in declaration order. Long runs of neighbouring parameters share a type,
     * mostly Boolean, so two swapped arguments still compile and silently land in the wrong
     * fields. copy depends on this exact order, so any change here must be mirrored there.
     */
    public PolicyMeta(Long id, String securitySyncKey, Integer passwordMode,
                      Boolean devicePasswordEnabled, Integer passwordMinLength,
                      Integer passwordExpirationDays, Integer passwordHistory,
                      Integer passwordComplexChars, Integer passwordMaxFails,
                      Integer maxScreenLockTime, Boolean requireRemoteWipe,
                      Boolean requireEncryption, Boolean requireEncryptionExternal,
                      Boolean requireManualSyncRoaming, Boolean dontAllowCamera,
                      Boolean dontAllowAttachments, Boolean dontAllowHtml,
                      Integer allowBluetooth, Boolean allowBrowser,
                      Boolean allowConsumerEmail, Boolean allowDesktopSync,
                      Boolean allowInternetSharing, Boolean allowIrDA,
                      Boolean allowPopImapEmail, Boolean allowRemoteDesktop,
                      Boolean allowSimpleDevicePassword, Integer allowSmimeAlgorithmNegotiation,
                      Boolean allowSmimeSoftCerts, Boolean allowStorageCard,
                      Boolean allowTextMessage, Boolean allowUnsignedApplications,
                      Boolean allowUnsignedInstallationPackages, Boolean allowWifi,
                      Boolean alphanumericPassword, String approvedApplicationList,
                      Integer maxAttachmentSize, Integer maxTextTruncationSize,
                      Integer maxHtmlTruncationSize, Integer maxEmailLookback,
                      Integer maxCalendarLookback, Boolean passwordRecoveryEnabled,
                      Boolean requireEncryptedSmimeMessages, Integer
                              requireEncryptionSmimeAlgorithm,
                      Integer requireSignedSmimeAlgorithm,
                      Boolean requireSignedSmimeMessages,
                      Boolean requireStorageCardEncryption,
                      String unapprovedInRomApplicationList,
                      Integer codewordFrequency, String protocolPoliciesEnforced,
                      String protocolPoliciesUnsupported) {
        // Assigns each parameter to the field of the same name with no null checks or defaults, so
        // a null argument leaves that field null.
        this.id = id;
        this.securitySyncKey = securitySyncKey;
        this.passwordMode = passwordMode;
        this.devicePasswordEnabled = devicePasswordEnabled;
        this.passwordMinLength = passwordMinLength;
        this.passwordExpirationDays = passwordExpirationDays;
        this.passwordHistory = passwordHistory;
        this.passwordComplexChars = passwordComplexChars;
        this.passwordMaxFails = passwordMaxFails;
        this.maxScreenLockTime = maxScreenLockTime;
        this.requireRemoteWipe = requireRemoteWipe;
        this.requireEncryption = requireEncryption;
        this.requireEncryptionExternal = requireEncryptionExternal;
        this.requireManualSyncRoaming = requireManualSyncRoaming;
        this.dontAllowCamera = dontAllowCamera;
        this.dontAllowAttachments = dontAllowAttachments;
        this.dontAllowHtml = dontAllowHtml;
        this.allowBluetooth = allowBluetooth;
        this.allowBrowser = allowBrowser;
        this.allowConsumerEmail = allowConsumerEmail;
        this.allowDesktopSync = allowDesktopSync;
        this.allowInternetSharing = allowInternetSharing;
        this.allowIrDA = allowIrDA;
        this.allowPopImapEmail = allowPopImapEmail;
        this.allowRemoteDesktop = allowRemoteDesktop;
        this.allowSimpleDevicePassword = allowSimpleDevicePassword;
        this.allowSmimeAlgorithmNegotiation = allowSmimeAlgorithmNegotiation;
        this.allowSmimeSoftCerts = allowSmimeSoftCerts;
        this.allowStorageCard = allowStorageCard;
        this.allowTextMessage = allowTextMessage;
        this.allowUnsignedApplications = allowUnsignedApplications;
        this.allowUnsignedInstallationPackages = allowUnsignedInstallationPackages;
        this.allowWifi = allowWifi;
        this.alphanumericPassword = alphanumericPassword;
        this.approvedApplicationList = approvedApplicationList;
        this.maxAttachmentSize = maxAttachmentSize;
        this.maxTextTruncationSize = maxTextTruncationSize;
        this.maxHtmlTruncationSize = maxHtmlTruncationSize;
        this.maxEmailLookback = maxEmailLookback;
        this.maxCalendarLookback = maxCalendarLookback;
        this.passwordRecoveryEnabled = passwordRecoveryEnabled;
        this.requireEncryptedSmimeMessages = requireEncryptedSmimeMessages;
        this.requireEncryptionSmimeAlgorithm = requireEncryptionSmimeAlgorithm;
        this.requireSignedSmimeAlgorithm = requireSignedSmimeAlgorithm;
        this.requireSignedSmimeMessages = requireSignedSmimeMessages;
        this.requireStorageCardEncryption = requireStorageCardEncryption;
        this.unapprovedInRomApplicationList = unapprovedInRomApplicationList;
        this.codewordFrequency = codewordFrequency;
        this.protocolPoliciesEnforced = protocolPoliciesEnforced;
        this.protocolPoliciesUnsupported = protocolPoliciesUnsupported;
    }

    /**
     * Returns the stored id as is, which is null for an instance from the no-argument constructor
     * until setId runs.
     */
    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * From here on, each getter returns its field exactly as stored, possibly null. Each setter
     * overwrites only its own field, with no validation and no effect on any other field.
     */
    @Override
    public String getSecuritySyncKey() {
        return securitySyncKey;
    }

    @Override
    public void setSecuritySyncKey(String securitySyncKey) {
        this.securitySyncKey = securitySyncKey;
    }

    @Override
    public Integer getPasswordMode() {
        return passwordMode;
    }

    @Override
    public void setPasswordMode(Integer passwordMode) {
        this.passwordMode = passwordMode;
    }

    @Override
    public Boolean getDevicePasswordEnabled() {
        return devicePasswordEnabled;
    }

    @Override
    public void setDevicePasswordEnabled(Boolean devicePasswordEnabled) {
        this.devicePasswordEnabled = devicePasswordEnabled;
    }

    @Override
    public Integer getPasswordMinLength() {
        return passwordMinLength;
    }

    @Override
    public void setPasswordMinLength(Integer passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    @Override
    public Integer getPasswordExpirationDays() {
        return passwordExpirationDays;
    }

    @Override
    public void setPasswordExpirationDays(Integer passwordExpirationDays) {
        this.passwordExpirationDays = passwordExpirationDays;
    }

    @Override
    public Integer getPasswordHistory() {
        return passwordHistory;
    }

    @Override
    public void setPasswordHistory(Integer passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    @Override
    public Integer getPasswordComplexChars() {
        return passwordComplexChars;
    }

    @Override
    public void setPasswordComplexChars(Integer passwordComplexChars) {
        this.passwordComplexChars = passwordComplexChars;
    }

    @Override
    public Integer getPasswordMaxFails() {
        return passwordMaxFails;
    }

    @Override
    public void setPasswordMaxFails(Integer passwordMaxFails) {
        this.passwordMaxFails = passwordMaxFails;
    }

    @Override
    public Integer getMaxScreenLockTime() {
        return maxScreenLockTime;
    }

    @Override
    public void setMaxScreenLockTime(Integer maxScreenLockTime) {
        this.maxScreenLockTime = maxScreenLockTime;
    }

    @Override
    public Boolean getRequireRemoteWipe() {
        return requireRemoteWipe;
    }

    @Override
    public void setRequireRemoteWipe(Boolean requireRemoteWipe) {
        this.requireRemoteWipe = requireRemoteWipe;
    }

    @Override
    public Boolean getRequireEncryption() {
        return requireEncryption;
    }

    @Override
    public void setRequireEncryption(Boolean requireEncryption) {
        this.requireEncryption = requireEncryption;
    }

    @Override
    public Boolean getRequireEncryptionExternal() {
        return requireEncryptionExternal;
    }

    @Override
    public void setRequireEncryptionExternal(Boolean requireEncryptionExternal) {
        this.requireEncryptionExternal = requireEncryptionExternal;
    }

    @Override
    public Boolean getRequireManualSyncRoaming() {
        return requireManualSyncRoaming;
    }

    @Override
    public void setRequireManualSyncRoaming(Boolean requireManualSyncRoaming) {
        this.requireManualSyncRoaming = requireManualSyncRoaming;
    }

    @Override
    public Boolean getDontAllowCamera() {
        return dontAllowCamera;
    }

    @Override
    public void setDontAllowCamera(Boolean dontAllowCamera) {
        this.dontAllowCamera = dontAllowCamera;
    }

    @Override
    public Boolean getDontAllowAttachments() {
        return dontAllowAttachments;
    }

    @Override
    public void setDontAllowAttachments(Boolean dontAllowAttachments) {
        this.dontAllowAttachments = dontAllowAttachments;
    }

    @Override
    public Boolean getDontAllowHtml() {
        return dontAllowHtml;
    }

    @Override
    public void setDontAllowHtml(Boolean dontAllowHtml) {
        this.dontAllowHtml = dontAllowHtml;
    }

    /**
     * Unlike the Boolean allow accessors around it, this pair uses Integer, so code that handles
     * all allow settings alike must treat this one separately.
     */
    @Override
    public Integer getAllowBluetooth() {
        return allowBluetooth;
    }

    @Override
    public void setAllowBluetooth(Integer allowBluetooth) {
        this.allowBluetooth = allowBluetooth;
    }

    @Override
    public Boolean getAllowBrowser() {
        return allowBrowser;
    }

    @Override
    public void setAllowBrowser(Boolean allowBrowser) {
        this.allowBrowser = allowBrowser;
    }

    @Override
    public Boolean getAllowConsumerEmail() {
        return allowConsumerEmail;
    }

    @Override
    public void setAllowConsumerEmail(Boolean allowConsumerEmail) {
        this.allowConsumerEmail = allowConsumerEmail;
    }

    @Override
    public Boolean getAllowDesktopSync() {
        return allowDesktopSync;
    }

    @Override
    public void setAllowDesktopSync(Boolean allowDesktopSync) {
        this.allowDesktopSync = allowDesktopSync;
    }

    @Override
    public Boolean getAllowInternetSharing() {
        return allowInternetSharing;
    }

    @Override
    public void setAllowInternetSharing(Boolean allowInternetSharing) {
        this.allowInternetSharing = allowInternetSharing;
    }

    @Override
    public Boolean getAllowIrDA() {
        return allowIrDA;
    }

    @Override
    public void setAllowIrDA(Boolean allowIrDA) {
        this.allowIrDA = allowIrDA;
    }

    @Override
    public Boolean getAllowPopImapEmail() {
        return allowPopImapEmail;
    }

    @Override
    public void setAllowPopImapEmail(Boolean allowPopImapEmail) {
        this.allowPopImapEmail = allowPopImapEmail;
    }

    @Override
    public Boolean getAllowRemoteDesktop() {
        return allowRemoteDesktop;
    }

    @Override
    public void setAllowRemoteDesktop(Boolean allowRemoteDesktop) {
        this.allowRemoteDesktop = allowRemoteDesktop;
    }

    @Override
    public Boolean getAllowSimpleDevicePassword() {
        return allowSimpleDevicePassword;
    }

    @Override
    public void setAllowSimpleDevicePassword(Boolean allowSimpleDevicePassword) {
        this.allowSimpleDevicePassword = allowSimpleDevicePassword;
    }

    /**
     * Integer pair, like the Bluetooth one. Values pass through without any mapping to a flag.
     */
    @Override
    public Integer getAllowSmimeAlgorithmNegotiation() {
        return allowSmimeAlgorithmNegotiation;
    }

    @Override
    public void setAllowSmimeAlgorithmNegotiation(Integer allowSmimeAlgorithmNegotiation) {
        this.allowSmimeAlgorithmNegotiation = allowSmimeAlgorithmNegotiation;
    }

    @Override
    public Boolean getAllowSmimeSoftCerts() {
        return allowSmimeSoftCerts;
    }

    @Override
    public void setAllowSmimeSoftCerts(Boolean allowSmimeSoftCerts) {
        this.allowSmimeSoftCerts = allowSmimeSoftCerts;
    }

    @Override
    public Boolean getAllowStorageCard() {
        return allowStorageCard;
    }

    @Override
    public void setAllowStorageCard(Boolean allowStorageCard) {
        this.allowStorageCard = allowStorageCard;
    }

    @Override
    public Boolean getAllowTextMessage() {
        return allowTextMessage;
    }

    @Override
    public void setAllowTextMessage(Boolean allowTextMessage) {
        this.allowTextMessage = allowTextMessage;
    }

    @Override
    public Boolean getAllowUnsignedApplications() {
        return allowUnsignedApplications;
    }

    @Override
    public void setAllowUnsignedApplications(Boolean allowUnsignedApplications) {
        this.allowUnsignedApplications = allowUnsignedApplications;
    }

    @Override
    public Boolean getAllowUnsignedInstallationPackages() {
        return allowUnsignedInstallationPackages;
    }

    @Override
    public void setAllowUnsignedInstallationPackages(Boolean
                                                             allowUnsignedInstallationPackages) {
        this.allowUnsignedInstallationPackages = allowUnsignedInstallationPackages;
    }

    @Override
    public Boolean getAllowWifi() {
        return allowWifi;
    }

    @Override
    public void setAllowWifi(Boolean allowWifi) {
        this.allowWifi = allowWifi;
    }

    @Override
    public Boolean getAlphanumericPassword() {
        return alphanumericPassword;
    }

    @Override
    public void setAlphanumericPassword(Boolean alphanumericPassword) {
        this.alphanumericPassword = alphanumericPassword;
    }

    @Override
    public String getApprovedApplicationList() {
        return approvedApplicationList;
    }

    @Override
    public void setApprovedApplicationList(String approvedApplicationList) {
        this.approvedApplicationList = approvedApplicationList;
    }

    @Override
    public Integer getMaxAttachmentSize() {
        return maxAttachmentSize;
    }

    @Override
    public void setMaxAttachmentSize(Integer maxAttachmentSize) {
        this.maxAttachmentSize = maxAttachmentSize;
    }

    @Override
    public Integer getMaxTextTruncationSize() {
        return maxTextTruncationSize;
    }

    @Override
    public void setMaxTextTruncationSize(Integer maxTextTruncationSize) {
        this.maxTextTruncationSize = maxTextTruncationSize;
    }

    @Override
    public Integer getMaxHtmlTruncationSize() {
        return maxHtmlTruncationSize;
    }

    @Override
    public void setMaxHtmlTruncationSize(Integer maxHtmlTruncationSize) {
        this.maxHtmlTruncationSize = maxHtmlTruncationSize;
    }

    @Override
    public Integer getMaxEmailLookback() {
        return maxEmailLookback;
    }

    @Override
    public void setMaxEmailLookback(Integer maxEmailLookback) {
        this.maxEmailLookback = maxEmailLookback;
    }

    @Override
    public Integer getMaxCalendarLookback() {
        return maxCalendarLookback;
    }

    @Override
    public void setMaxCalendarLookback(Integer maxCalendarLookback) {
        this.maxCalendarLookback = maxCalendarLookback;
    }

    @Override
    public Boolean getPasswordRecoveryEnabled() {
        return passwordRecoveryEnabled;
    }

    @Override
    public void setPasswordRecoveryEnabled(Boolean passwordRecoveryEnabled) {
        this.passwordRecoveryEnabled = passwordRecoveryEnabled;
    }

    @Override
    public Boolean getRequireEncryptedSmimeMessages() {
        return requireEncryptedSmimeMessages;
    }

    @Override
    public void setRequireEncryptedSmimeMessages(Boolean requireEncryptedSmimeMessages) {
        this.requireEncryptedSmimeMessages = requireEncryptedSmimeMessages;
    }

    /**
     * Returns the algorithm number alone; it does not consult requireEncryptedSmimeMessages, so
     * both must be read to know the full S/MIME encryption setting.
     */
    @Override
    public Integer getRequireEncryptionSmimeAlgorithm() {
        return requireEncryptionSmimeAlgorithm;
    }

    @Override
    public void setRequireEncryptionSmimeAlgorithm(Integer requireEncryptionSmimeAlgorithm) {
        this.requireEncryptionSmimeAlgorithm = requireEncryptionSmimeAlgorithm;
    }

    @Override
    public Integer getRequireSignedSmimeAlgorithm() {
        return requireSignedSmimeAlgorithm;
    }

    @Override
    public void setRequireSignedSmimeAlgorithm(Integer requireSignedSmimeAlgorithm) {
        this.requireSignedSmimeAlgorithm = requireSignedSmimeAlgorithm;
    }

    @Override
    public Boolean getRequireSignedSmimeMessages() {
        return requireSignedSmimeMessages;
    }

    @Override
    public void setRequireSignedSmimeMessages(Boolean requireSignedSmimeMessages) {
        this.requireSignedSmimeMessages = requireSignedSmimeMessages;
    }

    @Override
    public Boolean getRequireStorageCardEncryption() {
        return requireStorageCardEncryption;
    }

    @Override
    public void setRequireStorageCardEncryption(Boolean requireStorageCardEncryption) {
        this.requireStorageCardEncryption = requireStorageCardEncryption;
    }

    @Override
    public String getUnapprovedInRomApplicationList() {
        return unapprovedInRomApplicationList;
    }

    @Override
    public void setUnapprovedInRomApplicationList(String unapprovedInRomApplicationList) {
        this.unapprovedInRomApplicationList = unapprovedInRomApplicationList;
    }

    @Override
    public Integer getCodewordFrequency() {
        return codewordFrequency;
    }

    @Override
    public void setCodewordFrequency(Integer codewordFrequency) {
        this.codewordFrequency = codewordFrequency;
    }

    @Override
    public String getProtocolPoliciesEnforced() {
        return protocolPoliciesEnforced;
    }

    @Override
    public void setProtocolPoliciesEnforced(String protocolPoliciesEnforced) {
        this.protocolPoliciesEnforced = protocolPoliciesEnforced;
    }

    @Override
    public String getProtocolPoliciesUnsupported() {
        return protocolPoliciesUnsupported;
    }

    @Override
    public void setProtocolPoliciesUnsupported(String protocolPoliciesUnsupported) {
        this.protocolPoliciesUnsupported = protocolPoliciesUnsupported;
    }

    /**
     * Looks up MetaManager.getProvider() on every call instead of caching it, so the provider in
     * effect at call time is used. The repository's save receives a reference to this instance,
     * not a copy. To hand over a snapshot that later setter calls cannot change, call copy and
     * insert that instead. Nothing here catches exceptions, so any failure from the provider or
     * repository reaches the caller.
     */
    @Override
    public void insert() {
        MetaManager.getProvider().getPolicyRepository().save(this);
    }

    /**
     * Same per-call provider lookup and reference passing as insert, but it calls the repository's
     * update. This method reads no field itself, so how a null id is handled is left to the
     * repository.
     */
    @Override
    public void update() {
        MetaManager.getProvider().getPolicyRepository().update(this);
    }

    /**
     * Passes the whole object to the repository's delete, not just the id, so every field's
     * current value goes along with the call.
     */
    @Override
    public void delete() {
        MetaManager.getProvider().getPolicyRepository().delete(this);
    }

    /**
     * Builds a new PolicyMeta through the full constructor, passing each field's current
     * reference. The fields are Long, Integer, Boolean and String, which are immutable in Java, so
     * sharing the references is enough. A setter called on the copy replaces only the copy's field
     * and leaves the source unchanged. The copy keeps the same id as its source.
     */
    @Override
    public IEntityMeta copy() {
        // Arguments follow the constructor's parameter order field by field. A new field needs a
        // parameter there and an argument here in the same position, or the copy drops or
        // misplaces it. Swapping allowBrowser and allowConsumerEmail here would still compile,
        // since both are Boolean, and each copy would report the other's value.
        return new PolicyMeta(
                this.id,
                this.securitySyncKey,
                this.passwordMode,
                this.devicePasswordEnabled,
                this.passwordMinLength,
                this.passwordExpirationDays,
                this.passwordHistory,
                this.passwordComplexChars,
                this.passwordMaxFails,
                this.maxScreenLockTime,
                this.requireRemoteWipe,
                this.requireEncryption,
                this.requireEncryptionExternal,
                this.requireManualSyncRoaming,
                this.dontAllowCamera,
                this.dontAllowAttachments,
                this.dontAllowHtml,
                this.allowBluetooth,
                this.allowBrowser,
                this.allowConsumerEmail,
                this.allowDesktopSync,
                this.allowInternetSharing,
                this.allowIrDA,
                this.allowPopImapEmail,
                this.allowRemoteDesktop,
                this.allowSimpleDevicePassword,
                this.allowSmimeAlgorithmNegotiation,
                this.allowSmimeSoftCerts,
                this.allowStorageCard,
                this.allowTextMessage,
                this.allowUnsignedApplications,
                this.allowUnsignedInstallationPackages,
                this.allowWifi,
                this.alphanumericPassword,
                this.approvedApplicationList,
                this.maxAttachmentSize,
                this.maxTextTruncationSize,
                this.maxHtmlTruncationSize,
                this.maxEmailLookback,
                this.maxCalendarLookback,
                this.passwordRecoveryEnabled,
                this.requireEncryptedSmimeMessages,
                this.requireEncryptionSmimeAlgorithm,
                this.requireSignedSmimeAlgorithm,
                this.requireSignedSmimeMessages,
                this.requireStorageCardEncryption,
                this.unapprovedInRomApplicationList,
                this.codewordFrequency,
                this.protocolPoliciesEnforced,
                this.protocolPoliciesUnsupported
        );
    }
}
