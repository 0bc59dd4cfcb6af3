/*
 * Wraps a PolicyMeta record, exposes its fields through IPolicy, and stores it through the
 * persistence manager's policy store. The constructor that takes a meta passes the base class true
 * only when that meta has a server id above zero, and doSave uses isPersisted() to choose between
 * update and insert. Getters unwrap nullable meta values with firstNonNull, and the fallback
 * passed is 0, -1 or false depending on the getter. copyFrom overwrites the meta fields under this
 * object's lock, then saves and notifies. equals compares those same fields, while hashCode mixes
 * only a few of them.
 */
package com.eldaren.email.model;

import android.text.TextUtils;
import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.model.meta.PolicyMeta;
import com.eldaren.email.platform.persistence.Persistence;
import com.eldaren.email.protocol.data.PolicyData;
import com.eldaren.email.utils.DataToMetaUtils;
import com.eldaren.email.utils.common.ObjectUtils;

public class Policy extends EntityBase implements IPolicy {
    /**
     * The single store of all policy values; every getter and setter in this class reads or writes
     * it, and copyFrom changes its fields in place.
     */
    private PolicyMeta meta;

    @Override
    public Long getServerId(){
        // ModelConstants.ZERO_LONG is the fallback passed to firstNonNull, so a meta with no
        // server id still yields a Long.
        return ModelConstants.firstNonNull(meta.getServerId(), ModelConstants.ZERO_LONG);
    }

    @Override
    public void setServerId(long id) {
        meta.setServerId(id);
    }

    public Policy(){
        // A fresh policy starts with an empty PolicyMeta, and the base constructor receives false.
        super(false);
        meta = new PolicyMeta();
    }

    public Policy(PolicyMeta meta){
        // Evaluated on the argument before this.meta is assigned. A server id of null or 0 passes
        // false; for example, an id of 7 passes true.
        super(meta.getServerId() != null && meta.getServerId() > 0L);
        this.meta = meta;
    }

    public Policy(PolicyData policyData){
        // Converts the protocol data through DataToMetaUtils, then follows the PolicyMeta
        // constructor, including its server-id test.
        this(DataToMetaUtils.toPolicyMeta(policyData));
    }

    protected PolicyMeta getMeta(){
        // Returns the field itself, so changes made through it alter this policy directly.
        return meta;
    }

    @Override
    protected boolean shouldPersist() {
        // Returns true for every instance, whatever its contents.
        return true;
    }

    @Override
    protected void beforeSave() {

    }

    @Override
    protected void doSave() {
        // Both branches pass the same meta object; only isPersisted() decides between update and
        // insert.
        if(isPersisted()){
            Persistence.getPersistenceManager().getPolicyStore().update(getMeta());
        }else{
            Persistence.getPersistenceManager().getPolicyStore().insert(getMeta());
        }
    }

    @Override
    protected void afterSave() {

    }

    @Override
    protected void beforeDelete() {

    }

    @Override
    protected void doDelete() {
        // Removes the record through the policy store without checking isPersisted() first.
        Persistence.getPersistenceManager().getPolicyStore().remove(getMeta());
    }

    public void copyFrom(Policy src) {
        // Only this object's lock is taken, and src is read without its own lock. The server id,
        // max calendar age and allow-camera value are not among the copied fields, so the target
        // keeps its own values for them. saveAndNotify runs after the lock is released.
        synchronized (this) {
            meta.setPolicyName(src.meta.getPolicyName());
            meta.setMaxInactivityMinutes(src.meta.getMaxInactivityMinutes());
            meta.setMaxFailedAttempts(src.meta.getMaxFailedAttempts());
            meta.setMaxEmailAge(src.meta.getMaxEmailAge());
            meta.setPasswordExpirationDays(src.meta.getPasswordExpirationDays());
            meta.setPasswordHistoryLength(src.meta.getPasswordHistoryLength());
            meta.setMinComplexChars(src.meta.getMinComplexChars());
            meta.setMaxAttachmentSize(src.meta.getMaxAttachmentSize());
            meta.setRequirePassword(src.meta.getRequirePassword());
            meta.setAllowBluetooth(src.meta.getAllowBluetooth());
            meta.setAllowSync(src.meta.getAllowSync());
            meta.setAllowBrowser(src.meta.getAllowBrowser());
            meta.setAllowWifi(src.meta.getAllowWifi());
            meta.setAllowPersonalAccounts(src.meta.getAllowPersonalAccounts());
            meta.setAllowHtmlEmail(src.meta.getAllowHtmlEmail());
            meta.setRequireDeviceEncryption(src.meta.getRequireDeviceEncryption());
            meta.setAllowStorageCard(src.meta.getAllowStorageCard());
            meta.setAllowSimplePassword(src.meta.getAllowSimplePassword());
            meta.setRequireAlphanumeric(src.meta.getRequireAlphanumeric());
            meta.setAllowRemoteWipe(src.meta.getAllowRemoteWipe());
            meta.setAllowUnsignedApps(src.meta.getAllowUnsignedApps());
            meta.setAllowUnsignedInstall(src.meta.getAllowUnsignedInstall());
            meta.setAllowCalendarAccess(src.meta.getAllowCalendarAccess());
            meta.setAllowConsumerEmail(src.meta.getAllowConsumerEmail());
            meta.setAllowDesktopSync(src.meta.getAllowDesktopSync());
            meta.setAllowInternetSharing(src.meta.getAllowInternetSharing());
            meta.setRequireEncryptedStorage(src.meta.getRequireEncryptedStorage());
            meta.setAllowRemovableMedia(src.meta.getAllowRemovableMedia());
            meta.setAllowIrDA(src.meta.getAllowIrDA());
            meta.setRequireManualSync(src.meta.getRequireManualSync());
            meta.setAllowPopImap(src.meta.getAllowPopImap());
            meta.setUnlockMessage(src.meta.getUnlockMessage());
            meta.setTruncationSize(src.meta.getTruncationSize());
            meta.setAllowExternalRecipients(src.meta.getAllowExternalRecipients());
            meta.setMaxRecipients(src.meta.getMaxRecipients());
            meta.setMaxEmailCount(src.meta.getMaxEmailCount());
            meta.setMaxTextSize(src.meta.getMaxTextSize());
            meta.setMaxHtmlSize(src.meta.getMaxHtmlSize());
            meta.setRequireSignedMessages(src.meta.getRequireSignedMessages());
            meta.setMinPasswordAge(src.meta.getMinPasswordAge());
            meta.setEmailBodyTruncation(src.meta.getEmailBodyTruncation());
            meta.setEnabled(src.meta.getEnabled());
            meta.setMaxInactivityTime(src.meta.getMaxInactivityTime());
            meta.setDescription(src.meta.getDescription());
            meta.setMinPasswordLength(src.meta.getMinPasswordLength());
            meta.setServerUrl(src.meta.getServerUrl());
        }
        saveAndNotify();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other){
            return true;
        }
        if(!(other instanceof  Policy)){
            return false;
        }
        Policy that = (Policy) other;
        // Covers the same fields that copyFrom copies, in the same order; the server id is not
        // compared. String fields use TextUtils.equals, which treats two nulls as equal. The eight
        // fields that hashCode reads are all among the fields compared here.
        return TextUtils.equals(this.meta.getPolicyName(), that.meta.getPolicyName())
                && this.meta.getMaxInactivityMinutes() == that.meta.getMaxInactivityMinutes()
                && ObjectUtils.objectsEqual(this.meta.getMaxFailedAttempts(),that.meta.getMaxFailedAttempts())
                && ObjectUtils.objectsEqual(this.meta.getMaxEmailAge(), that.meta.getMaxEmailAge())
                && ObjectUtils.objectsEqual(this.meta.getPasswordExpirationDays(), that.meta.getPasswordExpirationDays())
                && ObjectUtils.objectsEqual(this.meta.getPasswordHistoryLength(),that.meta.getPasswordHistoryLength())
                && ObjectUtils.objectsEqual(this.meta.getMinComplexChars(),that.meta.getMinComplexChars())
                && ObjectUtils.objectsEqual(this.meta.getMaxAttachmentSize(),that.meta.getMaxAttachmentSize())
                && this.meta.getRequirePassword() == that.meta.getRequirePassword()
                && this.meta.getAllowBluetooth() == that.meta.getAllowBluetooth()
                && this.meta.getAllowSync() == that.meta.getAllowSync()
                && this.meta.getAllowBrowser() == that.meta.getAllowBrowser()
                && this.meta.getAllowWifi() == that.meta.getAllowWifi()
                && this.meta.getAllowPersonalAccounts() == that.meta.getAllowPersonalAccounts()
                && ObjectUtils.objectsEqual(this.meta.getAllowHtmlEmail(),that.meta.getAllowHtmlEmail())
                && this.meta.getRequireDeviceEncryption() == that.meta.getRequireDeviceEncryption()
                && this.meta.getAllowStorageCard() == that.meta.getAllowStorageCard()
                && this.meta.getAllowSimplePassword() == that.meta.getAllowSimplePassword()
                && this.meta.getRequireAlphanumeric() == that.meta.getRequireAlphanumeric()
                && this.meta.getAllowRemoteWipe() == that.meta.getAllowRemoteWipe()
                && this.meta.getAllowUnsignedApps() == that.meta.getAllowUnsignedApps()
                && this.meta.getAllowUnsignedInstall() == that.meta.getAllowUnsignedInstall()
                && this.meta.getAllowCalendarAccess() == that.meta.getAllowCalendarAccess()
                && ObjectUtils.objectsEqual(this.meta.getAllowConsumerEmail(),that.meta.getAllowConsumerEmail())
                && this.meta.getAllowDesktopSync() == that.meta.getAllowDesktopSync()
                && this.meta.getAllowInternetSharing() == that.meta.getAllowInternetSharing()
                && this.meta.getRequireEncryptedStorage() == that.meta.getRequireEncryptedStorage()
                && this.meta.getAllowRemovableMedia() == that.meta.getAllowRemovableMedia()
                && this.meta.getAllowIrDA() == that.meta.getAllowIrDA()
                && this.meta.getRequireManualSync() == that.meta.getRequireManualSync()
                && this.meta.getAllowPopImap() == that.meta.getAllowPopImap()
                && TextUtils.equals(this.meta.getUnlockMessage(),that.meta.getUnlockMessage())
                && ObjectUtils.objectsEqual(this.meta.getTruncationSize(),that.meta.getTruncationSize())
                && ObjectUtils.objectsEqual(this.meta.getAllowExternalRecipients(),that.meta.getAllowExternalRecipients())
                && ObjectUtils.objectsEqual(this.meta.getMaxRecipients(),that.meta.getMaxRecipients())
                && ObjectUtils.objectsEqual(this.meta.getMaxEmailCount(),that.meta.getMaxEmailCount())
                && ObjectUtils.objectsEqual(this.meta.getMaxTextSize(),that.meta.getMaxTextSize())
                && this.meta.getMaxHtmlSize() == that.meta.getMaxHtmlSize()
                && this.meta.getRequireSignedMessages() == that.meta.getRequireSignedMessages()
                && ObjectUtils.objectsEqual(this.meta.getMinPasswordAge(),that.meta.getMinPasswordAge())
                && ObjectUtils.objectsEqual(this.meta.getEmailBodyTruncation(),that.meta.getEmailBodyTruncation())
                && this.meta.getEnabled() == that.meta.getEnabled()
                && this.meta.getMaxInactivityTime() == that.meta.getMaxInactivityTime()
                && TextUtils.equals(this.meta.getDescription(),that.meta.getDescription())
                && ObjectUtils.objectsEqual(this.meta.getMinPasswordLength(),that.meta.getMinPasswordLength())
                && TextUtils.equals(this.meta.getServerUrl(),that.meta.getServerUrl());
    }

    @Override
    public int hashCode() {
        // Packs fields into one int by shifting. Booleans take bits 0 and 1, with null counted as
        // false, and null numbers add 0. Example: requirePassword true and maxEmailAge 3 gives 1 +
        // (3 << 12) = 12289. Larger values spill into higher slots and may overflow int, which
        // only affects hash spread.
        int hashCode = (meta.getRequirePassword() == null || !meta.getRequirePassword() ? 0 : 1)
        + ((meta.getAllowBluetooth() == null || !meta.getAllowBluetooth() ? 0 : 1) << 1)
        + (meta.getMaxAttachmentSize() == null ? 0 : meta.getMaxAttachmentSize() << 3)
        + (meta.getPasswordHistoryLength() == null ? 0 : meta.getPasswordHistoryLength() << 6)
        + (meta.getMaxEmailAge() == null ? 0 : meta.getMaxEmailAge() << 12)
        + (meta.getPasswordExpirationDays() == null ? 0 : meta.getPasswordExpirationDays() << 15)
        + (meta.getMinComplexChars() == null ? 0 : meta.getMinComplexChars() << 18)
        + (meta.getMaxFailedAttempts() == null ? 0 : meta.getMaxFailedAttempts() << 22);
        return hashCode;
    }

    @Override
    public int getMaxBodySize(){
        // Reads the same meta value as getMaxCalendarAge, with 0 as the fallback.
        return ModelConstants.firstNonNull(meta.getMaxCalendarAge(),0);
    }

    @Override
    public long getMaxTruncationSize() {
        // Converts the meta's max email age from days to milliseconds in long arithmetic, because
        // longValue() comes first. For example, 3 days gives 3*24*3600*1000 = 259,200,000, and the
        // margin brings it to 259,320,000.
        long maxSize = ModelConstants.firstNonNull(meta.getMaxEmailAge(),0).longValue() * 24 * 3600 * 1000l;
        // A product of 0 or below gets no margin, so an unset age still returns 0.
        if(maxSize > 0){
            // add a two-minute margin
            maxSize += 120 * 1000l;
        }
        return maxSize;
    }

    public String getPolicyName() {
        // No fallback is applied, so this can return null.
        return meta.getPolicyName();
    }

    public void setPolicyName(String policyName) {
        meta.setPolicyName(policyName);
    }

    @Override
    public int getMaxCalendarAge() {
        return ModelConstants.firstNonNull(meta.getMaxCalendarAge(),0).intValue();
    }

    @Override
    public void setMaxInactivityMinutes(int minutes) {
        meta.setMaxInactivityMinutes(minutes);
    }

    @Override
    public int getPolicyKey() {
        // Reads the meta's max-failed-attempts value, the field setMaxFailedAttempts writes, with
        // -1 as the fallback.
        return ModelConstants.firstNonNull(meta.getMaxFailedAttempts(),-1).intValue();
    }

    @Override
    public void setMaxFailedAttempts(int failedAttempts) {
        meta.setMaxFailedAttempts(failedAttempts);
    }

    @Override
    public int getMaxFailedAttempts() {
        // Reads the meta's max-email-age value, the field setMaxEmailAge writes, with -1 as the
        // fallback.
        return ModelConstants.firstNonNull(meta.getMaxEmailAge(),-1).intValue();
    }

    @Override
    public void setMaxEmailAge(int days) {
        meta.setMaxEmailAge(days);
    }

    @Override
    public int getPasswordExpirationDays() {
        return ModelConstants.firstNonNull(meta.getPasswordExpirationDays(),-1).intValue();
    }

    @Override
    public void setPasswordExpirationDays(int days) {
        meta.setPasswordExpirationDays(days);
    }

    @Override
    public int getPasswordHistoryLength() {
        // Unlike most numeric getters here, the fallback is 0 rather than -1.
        return ModelConstants.firstNonNull(meta.getPasswordHistoryLength(),0).intValue();
    }

    @Override
    public void setPasswordHistoryLength(int value) {
        meta.setPasswordHistoryLength(value);
    }

    @Override
    public int getMinComplexChars() {
        return ModelConstants.firstNonNull(meta.getMinComplexChars(),-1).intValue();
    }

    @Override
    public void setMinComplexChars(int value) {
        meta.setMinComplexChars(value);
    }

    @Override
    public int getMaxAttachmentSize() {
        // The fallback is -1, and hashCode treats the same null field as 0.
        return ModelConstants.firstNonNull(meta.getMaxAttachmentSize(),-1).intValue();
    }

    @Override
    public void setMaxAttachmentSize(int value) {
        meta.setMaxAttachmentSize(value);
    }

    @Override
    public boolean isAllowHtml() {
        // Reads the meta's allow-camera value, the field setAllowCamera writes, with false as the
        // fallback.
        return ModelConstants.firstNonNull(meta.getAllowCamera(),Boolean.FALSE);
    }

    @Override
    public void setAllowCamera(boolean allowCamera) {
        meta.setAllowCamera(allowCamera);
    }

    @Override
    public boolean isEncryptionRequired(){
        // Reads the meta's require-password value, the field setRequirePassword writes.
        return ModelConstants.firstNonNull(meta.getRequirePassword(),Boolean.FALSE);
    }

    public boolean isAllowCamera() {
        // Reads the meta's allow-sync value, which copyFrom copies but no setter in this class
        // writes.
        return ModelConstants.firstNonNull(meta.getAllowSync(),Boolean.FALSE);
    }

    @Override
    public void setRequirePassword(boolean value) {
        meta.setRequirePassword(value);
    }

    @Override
    public void setAllowBluetooth(boolean value) {
        meta.setAllowBluetooth(value);
    }

    @Override
    public void setAllowSync(boolean value) {
        // Writes the meta's allow-browser field, the value that isPasswordEnabled reads.
        meta.setAllowBrowser(value);
    }

    @Override
    public boolean isPasswordEnabled() {
        return ModelConstants.firstNonNull(meta.getAllowBrowser(),Boolean.FALSE);
    }

    public boolean isAllowRemoteDesktop() {
        // Reads the meta's allow-wifi value, with false as the fallback.
        return ModelConstants.firstNonNull(meta.getAllowWifi(), Boolean.FALSE);
    }

    @Override
    public int getMinPasswordLengthLimit() {
        // The fallback is -1, matching the other limit getters.
        return ModelConstants.firstNonNull(meta.getMinPasswordLength(), -1);
    }

    public int getMaxRecipientsCount() {
        // The fallback is 0, as in getMaxEmailCountLimit.
        return ModelConstants.firstNonNull(meta.getMaxRecipients(), 0);
    }

    public int getMaxEmailCountLimit() {
        return ModelConstants.firstNonNull(meta.getMaxEmailCount(), 0);
    }

    public String getUnsignedAttachmentPolicy() {
        // Returns the meta's server URL as stored, with no fallback, so the result may be null.
        return meta.getServerUrl();
    }
}
