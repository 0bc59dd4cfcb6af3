/*
 * Gathers the values of one policy: a key, numeric limits on passwords, inactivity, message and
 * attachment sizes, ages and counts, plus many allow and require switches and some text. It only
 * stores these values; nothing in it compares a setting with device state or acts on it. Every
 * field is a wrapper type or String starting at null, so a setting that was never given (null)
 * stays distinct from false or 0. Each setter stores its argument unchanged, with no range check.
 */
package com.eldaren.email.protocol.data;

public class PolicyData{

    /**
     * policyKey is an opaque String here; this class neither parses it nor compares it with
     * anything.
     */
    private String policyKey;
    /**
     * The password limits that follow are independent Integers. Nothing here keeps minPasswordAge
     * below passwordExpirationDays or keeps passwordHistory non-negative, so a caller that relies
     * on such relations has to check them itself.
     */
    private Integer minPasswordLength;
    /**
     * maxInactivityTime has no unit fixed by this class, unlike timeoutSeconds, whose name states
     * seconds; a caller comparing the two must convert between them.
     */
    private Integer maxInactivityTime;
    private Integer maxFailedAttempts;
    private Integer passwordHistory;
    private Integer passwordExpirationDays;
    private Integer minComplexChars;
    /**
     * For every Boolean switch, the getter returns the wrapper, so null means the switch was not
     * given. Writing if (getRequireDeviceEncryption()) throws NullPointerException when the value
     * is null, so compare with Boolean.TRUE or check for null first.
     */
    private Boolean requireDeviceEncryption;
    private Boolean allowCamera;
    private Boolean allowBrowser;
    private Boolean allowBluetooth;
    /**
     * allowWifi, allowBluetooth, allowBrowser and allowCamera are each set on their own, and
     * setting one to false does not affect the others.
     */
    private Boolean allowWifi;
    /**
     * maxEmailAgeDays and maxCalendarAge are separate limits; setting one leaves the other
     * unchanged, and neither has a default.
     */
    private Integer maxEmailAgeDays;
    private Integer minPasswordAge;
    /**
     * maxTextSize, maxHtmlSize, truncationSize and maxAttachmentSize are stored independently. No
     * code here checks that truncationSize fits under the other limits, and 0 or a negative value
     * is kept as given.
     */
    private Integer maxTextSize;
    private Integer maxHtmlSize;
    private Integer truncationSize;
    /**
     * allowPersonalAccounts and allowConsumerEmail are separate Booleans, and nothing here keeps
     * them equal.
     */
    private Boolean allowPersonalAccounts;
    private Integer maxAttachmentSize;
    private Boolean allowHtmlEmail;
    private Boolean requireSignedMessages;
    private Boolean allowStorageCard;
    /**
     * allowSimplePassword and requireAlphanumeric are separate fields, so both can be true at
     * once, and resolving such a pair is left to whatever code reads this object.
     */
    private Boolean allowSimplePassword;
    private Boolean requireAlphanumeric;
    private Boolean allowRemoteWipe;
    private Boolean allowUnsignedApps;
    private Boolean allowUnsignedInstall;
    private Integer maxCalendarAge;
    private Boolean allowConsumerEmail;
    private Boolean allowDesktopSync;
    private Boolean allowInternetSharing;
    private Boolean requireEncryptedSmime;
    private Boolean allowIrDA;
    private Boolean requireManualSync;
    private Boolean allowPopImap;
    private String unlockMessage;
    private Boolean allowExternalRecipients;
    /**
     * maxRecipients and maxEmailCount accept any Integer, null included, with no upper or lower
     * bound applied.
     */
    private Integer maxRecipients;
    private Integer maxEmailCount;
    /**
     * requireEncryptedStorage is a field of its own, apart from requireDeviceEncryption, so
     * setting one does not set the other.
     */
    private Boolean requireEncryptedStorage;
    private Boolean allowRemovableMedia;
    private String policyVersion;
    /**
     * enabled is a Boolean wrapper like the switches above, so getEnabled can return null.
     */
    private Boolean enabled;
    /**
     * timeoutSeconds is an Integer, and multiplying it by 1000 in int arithmetic overflows above
     * 2147483 seconds. For example, 3000000 * 1000 = 3000000000, which exceeds 2147483647, so
     * widen to long first when converting to milliseconds.
     */
    private Integer timeoutSeconds;
    private String serverUrl;
    private String description;

    public String getPolicyKey() {
        return policyKey;
    }

    /**
     * Replaces the key outright; the other policy fields are not reset when the key changes.
     */
    public void setPolicyKey(String policyKey) {
        this.policyKey = policyKey;
    }

    public Integer getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setMinPasswordLength(Integer minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public Integer getMaxInactivityTime() {
        return maxInactivityTime;
    }

    public void setMaxInactivityTime(Integer maxInactivityTime) {
        this.maxInactivityTime = maxInactivityTime;
    }

    public Integer getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public void setMaxFailedAttempts(Integer maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }

    public Integer getPasswordHistory() {
        return passwordHistory;
    }

    /**
     * Accepts any Integer; a value of 0 is stored as 0 and stays distinct from null.
     */
    public void setPasswordHistory(Integer passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    public Integer getPasswordExpirationDays() {
        return passwordExpirationDays;
    }

    public void setPasswordExpirationDays(Integer passwordExpirationDays) {
        this.passwordExpirationDays = passwordExpirationDays;
    }

    public Integer getMinComplexChars() {
        return minComplexChars;
    }

    public void setMinComplexChars(Integer minComplexChars) {
        this.minComplexChars = minComplexChars;
    }

    public Boolean getRequireDeviceEncryption() {
        return requireDeviceEncryption;
    }

    public void setRequireDeviceEncryption(Boolean requireDeviceEncryption) {
        this.requireDeviceEncryption = requireDeviceEncryption;
    }

    public Boolean getAllowCamera() {
        return allowCamera;
    }

    public void setAllowCamera(Boolean allowCamera) {
        this.allowCamera = allowCamera;
    }

    public Boolean getAllowBrowser() {
        return allowBrowser;
    }

    public void setAllowBrowser(Boolean allowBrowser) {
        this.allowBrowser = allowBrowser;
    }

    public Boolean getAllowBluetooth() {
        return allowBluetooth;
    }

    public void setAllowBluetooth(Boolean allowBluetooth) {
        this.allowBluetooth = allowBluetooth;
    }

    public Boolean getAllowWifi() {
        return allowWifi;
    }

    public void setAllowWifi(Boolean allowWifi) {
        this.allowWifi = allowWifi;
    }

    public Integer getMaxEmailAgeDays() {
        return maxEmailAgeDays;
    }

    /**
     * Keeps the number exactly as passed; no conversion from days to any other unit is done here.
     */
    public void setMaxEmailAgeDays(Integer maxEmailAgeDays) {
        this.maxEmailAgeDays = maxEmailAgeDays;
    }

    public Integer getMinPasswordAge() {
        return minPasswordAge;
    }

    public void setMinPasswordAge(Integer minPasswordAge) {
        this.minPasswordAge = minPasswordAge;
    }

    public Integer getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(Integer maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public Integer getMaxHtmlSize() {
        return maxHtmlSize;
    }

    public void setMaxHtmlSize(Integer maxHtmlSize) {
        this.maxHtmlSize = maxHtmlSize;
    }

    public Integer getTruncationSize() {
        return truncationSize;
    }

    public void setTruncationSize(Integer truncationSize) {
        this.truncationSize = truncationSize;
    }

    public Boolean getAllowPersonalAccounts() {
        return allowPersonalAccounts;
    }

    public void setAllowPersonalAccounts(Boolean allowPersonalAccounts) {
        this.allowPersonalAccounts = allowPersonalAccounts;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Stores the given text as is, so passing null sets the description back to null.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the stored Integer, so a limit set to 0 comes back as 0, not null, which lets
     * callers tell an explicit zero from an unset limit.
     */
    public Integer getMaxAttachmentSize()
    {
        return maxAttachmentSize;
    }

    public void setMaxAttachmentSize(Integer maxAttachmentSize)
    {
        this.maxAttachmentSize = maxAttachmentSize;
    }

    public Boolean getAllowHtmlEmail()
    {
        return allowHtmlEmail;
    }

    public void setAllowHtmlEmail(Boolean allowHtmlEmail)
    {
        this.allowHtmlEmail = allowHtmlEmail;
    }

    public Boolean getRequireSignedMessages()
    {
        return requireSignedMessages;
    }

    public void setRequireSignedMessages(Boolean requireSignedMessages)
    {
        this.requireSignedMessages = requireSignedMessages;
    }

    public Boolean getAllowStorageCard()
    {
        return allowStorageCard;
    }

    public void setAllowStorageCard(Boolean allowStorageCard)
    {
        this.allowStorageCard = allowStorageCard;
    }

    public Boolean getAllowSimplePassword()
    {
        return allowSimplePassword;
    }

    public void setAllowSimplePassword(Boolean allowSimplePassword)
    {
        this.allowSimplePassword = allowSimplePassword;
    }

    public Boolean getRequireAlphanumeric()
    {
        return requireAlphanumeric;
    }

    public void setRequireAlphanumeric(Boolean requireAlphanumeric)
    {
        this.requireAlphanumeric = requireAlphanumeric;
    }

    public Boolean getAllowRemoteWipe()
    {
        return allowRemoteWipe;
    }

    public void setAllowRemoteWipe(Boolean allowRemoteWipe)
    {
        this.allowRemoteWipe = allowRemoteWipe;
    }

    public Boolean getAllowUnsignedApps()
    {
        return allowUnsignedApps;
    }

    public void setAllowUnsignedApps(Boolean allowUnsignedApps)
    {
        this.allowUnsignedApps = allowUnsignedApps;
    }

    public Boolean getAllowUnsignedInstall()
    {
        return allowUnsignedInstall;
    }

    public void setAllowUnsignedInstall(Boolean allowUnsignedInstall)
    {
        this.allowUnsignedInstall = allowUnsignedInstall;
    }

    public Integer getMaxCalendarAge()
    {
        return maxCalendarAge;
    }

    public void setMaxCalendarAge(Integer maxCalendarAge)
    {
        this.maxCalendarAge = maxCalendarAge;
    }

    public Boolean getAllowConsumerEmail()
    {
        return allowConsumerEmail;
    }

    public void setAllowConsumerEmail(Boolean allowConsumerEmail)
    {
        this.allowConsumerEmail = allowConsumerEmail;
    }

    public Boolean getAllowDesktopSync()
    {
        return allowDesktopSync;
    }

    public void setAllowDesktopSync(Boolean allowDesktopSync)
    {
        this.allowDesktopSync = allowDesktopSync;
    }

    public Boolean getAllowInternetSharing()
    {
        return allowInternetSharing;
    }

    public void setAllowInternetSharing(Boolean allowInternetSharing)
    {
        this.allowInternetSharing = allowInternetSharing;
    }

    public Boolean getRequireEncryptedSmime()
    {
        return requireEncryptedSmime;
    }

    public void setRequireEncryptedSmime(Boolean requireEncryptedSmime)
    {
        this.requireEncryptedSmime = requireEncryptedSmime;
    }

    public Boolean getAllowIrDA()
    {
        return allowIrDA;
    }

    public void setAllowIrDA(Boolean allowIrDA)
    {
        this.allowIrDA = allowIrDA;
    }

    public Boolean getRequireManualSync()
    {
        return requireManualSync;
    }

    public void setRequireManualSync(Boolean requireManualSync)
    {
        this.requireManualSync = requireManualSync;
    }

    public Boolean getAllowPopImap()
    {
        return allowPopImap;
    }

    public void setAllowPopImap(Boolean allowPopImap)
    {
        this.allowPopImap = allowPopImap;
    }

    public String getUnlockMessage()
    {
        return unlockMessage;
    }

    public Boolean getAllowExternalRecipients()
    {
        return allowExternalRecipients;
    }

    public void setAllowExternalRecipients(Boolean allowExternalRecipients)
    {
        this.allowExternalRecipients = allowExternalRecipients;
    }

    public Integer getMaxRecipients()
    {
        return maxRecipients;
    }

    public void setMaxRecipients(Integer maxRecipients)
    {
        this.maxRecipients = maxRecipients;
    }

    public Integer getMaxEmailCount()
    {
        return maxEmailCount;
    }

    public void setMaxEmailCount(Integer maxEmailCount)
    {
        this.maxEmailCount = maxEmailCount;
    }

    public Boolean getRequireEncryptedStorage()
    {
        return requireEncryptedStorage;
    }

    public void setRequireEncryptedStorage(Boolean requireEncryptedStorage)
    {
        this.requireEncryptedStorage = requireEncryptedStorage;
    }

    public Boolean getAllowRemovableMedia()
    {
        return allowRemovableMedia;
    }

    public void setAllowRemovableMedia(Boolean allowRemovableMedia)
    {
        this.allowRemovableMedia = allowRemovableMedia;
    }

    public String getPolicyVersion()
    {
        return policyVersion;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Does not clear or change the other fields, so turning enabled off keeps every stored limit
     * as it was.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(Integer timeoutSeconds)
    {
        this.timeoutSeconds = timeoutSeconds;
    }
}
