/*
 * Keeps an account's security policy as an entity whose settings live in an IPolicyMeta. Every
 * read and write goes through a dynamic proxy built around that meta with MetaInvocationHandler,
 * which is tied to this entity. A policy starts from a fresh meta made by the MetaManager factory,
 * from an existing meta, or from AccountSettings converted by MetaConverter. The Account2 getters
 * put a fixed default in place of any null stored value. copyFrom overwrites every setting from
 * another policy inside one unit of work.
 */
package com.eldaren.email.model;

import com.eldaren.email.model.meta.IEntityMeta;
import com.eldaren.email.model.meta.IPolicyMeta;
import com.eldaren.email.platform.database.MetaManager;
import com.eldaren.email.send.dto.AccountSettings;
import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.convert.MetaConverter;

import java.lang.reflect.Proxy;

public class SecurityPolicy extends Entity2 implements Account2 {
    /**
     * The proxied meta, assigned once in each constructor. Getters and setters use it rather than
     * the raw meta, so the invocation handler sees every access.
     */
    private IPolicyMeta policyMeta;

    @Override
    protected IEntityMeta getMeta() {
        return getPolicyMeta();
    }

    public SecurityPolicy() {
        // A new policy passes false to Entity2, while the meta constructor passes true only for an
        // existing positive id.
        super(false);
        policyMeta = wrapMeta(MetaManager.getFactory().createPolicyMeta());
    }

    public SecurityPolicy(IPolicyMeta resultMeta) {
        // The null check runs first so a missing id is not unboxed. A null or 0 id gives false,
        // and an id of 5 gives true.
        super(resultMeta.getId() != null && resultMeta.getId() > 0);
        policyMeta = wrapMeta(resultMeta);
    }

    private IPolicyMeta wrapMeta(IPolicyMeta resultMeta) {
        // The proxy exposes only IPolicyMeta and is loaded by the wrapped meta's class loader. It
        // is called from the constructors, so the handler receives this entity before policyMeta
        // is assigned.
        return (IPolicyMeta)Proxy.newProxyInstance(
                resultMeta.getClass().getClassLoader(),
                new Class[]{IPolicyMeta.class},
                new MetaInvocationHandler(resultMeta, this, IPolicyMeta.class));
    }

    public SecurityPolicy(AccountSettings settings) {
        // The converted meta's id then decides the flag passed to Entity2, just as for any other
        // meta.
        this(MetaConverter.toPolicyMeta(settings));
    }

    protected IPolicyMeta getPolicyMeta() {
        return policyMeta;
    }

    @Override
    public Long getId2() {
        // A meta with no id yet reports Defaults.DEFAULT_LONG instead of null.
        return Defaults.firstNonNull(policyMeta.getId(),Defaults.DEFAULT_LONG);
    }

    @Override
    public void setId2(long id) {
        // Goes through the proxy, so the handler observes id changes like any other setter.
        policyMeta.setId(id);
    }

    @Override
    protected boolean needsSave() {
        // Always true, so the base class never skips saving a policy because it looks unchanged.
        return true;
    }

    /**
     * This hook and the three after it are empty, so a policy adds no work of its own when it is
     * prepared, saved, deleted or destroyed.
     */
    @Override
    protected void prepareMeta() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onDelete() {

    }

    @Override
    protected void onDestroy() {

    }



    /**
     * Copies raw meta values, not the defaulted getter results, so a null in the other policy
     * stays null here. The id is not copied, so this entity keeps its own identity. Only this
     * object is locked; the other policy is read without its lock. Commit runs in finally, so the
     * unit of work is closed even if a setter throws partway, leaving earlier fields already
     * copied.
     */
    public void copyFrom(SecurityPolicy other){
        UnitOfWork.begin();
        try {
            synchronized (this){
                policyMeta.setSecuritySyncKey(other.policyMeta.getSecuritySyncKey());
                policyMeta.setDevicePasswordEnabled(other.policyMeta.getDevicePasswordEnabled());
                policyMeta.setPasswordMinLength(other.policyMeta.getPasswordMinLength());
                policyMeta.setPasswordExpirationDays(other.policyMeta.getPasswordExpirationDays());
                policyMeta.setPasswordHistory(other.policyMeta.getPasswordHistory());
                policyMeta.setPasswordComplexChars(other.policyMeta.getPasswordComplexChars());
                policyMeta.setPasswordMaxFails(other.policyMeta.getPasswordMaxFails());
                policyMeta.setMaxScreenLockTime(other.policyMeta.getMaxScreenLockTime());
                policyMeta.setRequireEncryption(other.policyMeta.getRequireEncryption());
                policyMeta.setRequireEncryptionExternal(other.policyMeta.getRequireEncryptionExternal());
                policyMeta.setRequireManualSyncRoaming(other.policyMeta.getRequireManualSyncRoaming());
                policyMeta.setDontAllowCamera(other.policyMeta.getDontAllowCamera());
                policyMeta.setDontAllowAttachments(other.policyMeta.getDontAllowAttachments());
                policyMeta.setDontAllowHtml(other.policyMeta.getDontAllowHtml());
                policyMeta.setAllowBluetooth(other.policyMeta.getAllowBluetooth());
                policyMeta.setAllowBrowser(other.policyMeta.getAllowBrowser());
                policyMeta.setAllowConsumerEmail(other.policyMeta.getAllowConsumerEmail());
                policyMeta.setAllowDesktopSync(other.policyMeta.getAllowDesktopSync());
                policyMeta.setAllowInternetSharing(other.policyMeta.getAllowInternetSharing());
                policyMeta.setAllowIrDA(other.policyMeta.getAllowIrDA());
                policyMeta.setAllowPopImapEmail(other.policyMeta.getAllowPopImapEmail());
                policyMeta.setAllowRemoteDesktop(other.policyMeta.getAllowRemoteDesktop());
                policyMeta.setAllowSimpleDevicePassword(other.policyMeta.getAllowSimpleDevicePassword());
                policyMeta.setAllowSmimeAlgorithmNegotiation(other.policyMeta.getAllowSmimeAlgorithmNegotiation());
                policyMeta.setAllowSmimeSoftCerts(other.policyMeta.getAllowSmimeSoftCerts());
                policyMeta.setAllowStorageCard(other.policyMeta.getAllowStorageCard());
                policyMeta.setAllowTextMessage(other.policyMeta.getAllowTextMessage());
                policyMeta.setAllowUnsignedApplications(other.policyMeta.getAllowUnsignedApplications());
                policyMeta.setAllowUnsignedInstallationPackages(other.policyMeta.getAllowUnsignedInstallationPackages());
                policyMeta.setAllowWifi(other.policyMeta.getAllowWifi());
                policyMeta.setAlphanumericPassword(other.policyMeta.getAlphanumericPassword());
                policyMeta.setApprovedApplicationList(other.policyMeta.getApprovedApplicationList());
                policyMeta.setMaxAttachmentSize(other.policyMeta.getMaxAttachmentSize());
                policyMeta.setMaxTextTruncationSize(other.policyMeta.getMaxTextTruncationSize());
                policyMeta.setMaxHtmlTruncationSize(other.policyMeta.getMaxHtmlTruncationSize());
                policyMeta.setMaxEmailLookback(other.policyMeta.getMaxEmailLookback());
                policyMeta.setMaxCalendarLookback(other.policyMeta.getMaxCalendarLookback());
                policyMeta.setPasswordRecoveryEnabled(other.policyMeta.getPasswordRecoveryEnabled());
                policyMeta.setRequireEncryptedSmimeMessages(other.policyMeta.getRequireEncryptedSmimeMessages());
                policyMeta.setRequireEncryptionSmimeAlgorithm(other.policyMeta.getRequireEncryptionSmimeAlgorithm());
                policyMeta.setRequireSignedSmimeAlgorithm(other.policyMeta.getRequireSignedSmimeAlgorithm());
                policyMeta.setRequireSignedSmimeMessages(other.policyMeta.getRequireSignedSmimeMessages());
                policyMeta.setRequireStorageCardEncryption(other.policyMeta.getRequireStorageCardEncryption());
                policyMeta.setUnapprovedInRomApplicationList(other.policyMeta.getUnapprovedInRomApplicationList());
                policyMeta.setCodewordFrequency(other.policyMeta.getCodewordFrequency());
                policyMeta.setProtocolPoliciesUnsupported(other.policyMeta.getProtocolPoliciesUnsupported());
            }
        }finally{
            UnitOfWork.current().commit();
        }
    }

    /**
     * Returned as stored, with no default, so the result may be null.
     */
    public String getSecuritySyncKey(){
        return policyMeta.getSecuritySyncKey();
    }

    public void setSecuritySyncKey(String value){
        policyMeta.setSecuritySyncKey(value);
    }

    @Override
    public boolean isDevicePasswordEnabled() {
        // Unset means false, so a policy with no stored value does not require a device password.
        return Defaults.firstNonNull(policyMeta.getDevicePasswordEnabled(),false).booleanValue();
    }

    @Override
    public int getPasswordMinLength() {
        // Unset numeric password limits come back as -1, as do expiration days, history, max
        // fails, screen lock time and max attachment size below.
        return Defaults.firstNonNull(policyMeta.getPasswordMinLength(),-1).intValue();
    }

    @Override
    public int getPasswordExpirationDays() {
        return Defaults.firstNonNull(policyMeta.getPasswordExpirationDays(),-1).intValue();
    }

    @Override
    public int getPasswordHistory() {
        return Defaults.firstNonNull(policyMeta.getPasswordHistory(),-1).intValue();
    }

    @Override
    public int getPasswordComplexChars() {
        // Unlike the other password numbers, an unset complex-character count defaults to 0, not
        // -1.
        return Defaults.firstNonNull(policyMeta.getPasswordComplexChars(),0).intValue();
    }

    @Override
    public int getPasswordMaxFails() {
        return Defaults.firstNonNull(policyMeta.getPasswordMaxFails(),-1).intValue();
    }

    @Override
    public int getMaxScreenLockTime() {
        return Defaults.firstNonNull(policyMeta.getMaxScreenLockTime(),-1).intValue();
    }

    @Override
    public boolean isRequireEncryption() {
        return Defaults.firstNonNull(policyMeta.getRequireEncryption(),false).booleanValue();
    }

    @Override
    public boolean isRequireManualSyncRoaming() {
        return Defaults.firstNonNull(policyMeta.getRequireManualSyncRoaming(),false).booleanValue();
    }

    @Override
    public boolean isDontAllowCamera() {
        return Defaults.firstNonNull(policyMeta.getDontAllowCamera(),false).booleanValue();
    }

    @Override
    public boolean isDontAllowAttachments() {
        return Defaults.firstNonNull(policyMeta.getDontAllowAttachments(),false).booleanValue();
    }

    @Override
    public int getAllowBluetooth() {
        // Stored as an int rather than a boolean, and defaults to 2 when unset.
        return Defaults.firstNonNull(policyMeta.getAllowBluetooth(),2).intValue();
    }

    @Override
    public boolean isAllowBrowser() {
        // The boolean allow settings default to true when unset, so a missing value permits the
        // feature.
        return Defaults.firstNonNull(policyMeta.getAllowBrowser(),true).booleanValue();
    }

    @Override
    public boolean isAllowPopImapEmail() {
        return Defaults.firstNonNull(policyMeta.getAllowPopImapEmail(),true).booleanValue();
    }

    @Override
    public boolean isAllowSimpleDevicePassword() {
        return Defaults.firstNonNull(policyMeta.getAllowSimpleDevicePassword(),true).booleanValue();
    }

    /**
     * Not part of Account2; an int that, like Bluetooth, defaults to 2.
     */
    public int getAllowSmimeAlgorithmNegotiation() {
        return Defaults.firstNonNull(policyMeta.getAllowSmimeAlgorithmNegotiation(),2).intValue();
    }

    @Override
    public boolean isAllowStorageCard() {
        return Defaults.firstNonNull(policyMeta.getAllowStorageCard(),true).booleanValue();
    }

    @Override
    public boolean isAllowTextMessage() {
        return Defaults.firstNonNull(policyMeta.getAllowTextMessage(),true).booleanValue();
    }

    @Override
    public boolean isAllowWifi() {
        return Defaults.firstNonNull(policyMeta.getAllowWifi(),true).booleanValue();
    }

    @Override
    public boolean isAlphanumericPassword() {
        return Defaults.firstNonNull(policyMeta.getAlphanumericPassword(),false).booleanValue();
    }

    @Override
    public int getMaxAttachmentSize() {
        return Defaults.firstNonNull(policyMeta.getMaxAttachmentSize(),-1).intValue();
    }

    @Override
    public int getMaxEmailLookback() {
        // Both lookback values default to 0 when unset.
        return Defaults.firstNonNull(policyMeta.getMaxEmailLookback(),0).intValue();
    }

    @Override
    public int getMaxCalendarLookback() {
        return Defaults.firstNonNull(policyMeta.getMaxCalendarLookback(),0).intValue();
    }

    @Override
    public boolean isRequireEncryptedSmimeMessages() {
        return Defaults.firstNonNull(policyMeta.getRequireEncryptedSmimeMessages(),false).booleanValue();
    }

    public int getRequireEncryptionSmimeAlgorithm() {
        // Not part of Account2; an unset value gives 0.
        return Defaults.firstNonNull(policyMeta.getRequireEncryptionSmimeAlgorithm(),0).intValue();
    }

    @Override
    public boolean isRequireSignedSmimeMessages() {
        return Defaults.firstNonNull(policyMeta.getRequireSignedSmimeMessages(),false).booleanValue();
    }

    public String getProtocolPoliciesUnsupported(){
        // Returned as stored, so the result may be null.
        return policyMeta.getProtocolPoliciesUnsupported();
    }
}
