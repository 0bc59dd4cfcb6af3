/*
 * Checks whether the device's admin settings meet the combined mail-server security policies and
 * applies those policies through DevicePolicyManager. A lazily created singleton caches the merged
 * PolicySet on first use; computeViolations compares it, or one account's set, with the current
 * device state and returns a bit mask, while applyPolicies writes the same limits.
 * provisionAllAccounts re-provisions every account that has a server policy, waits on a latch for
 * each account's callback in a background task and then restores unread notifications. The nested
 * PolicyAdmin receiver routes device admin events back into the singleton for re-provisioning and
 * expiry notices.
 */
package com.eldaren.email.policy;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.log.Logger2.LogCategory;
import com.eldaren.email.notification.NotificationCenter;
import com.eldaren.email.platform.policy.PolicyChecker;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.event.AccountLoginFailEvent;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.sync.event.EventListenerAdapter;
import com.eldaren.email.sync.event.MailError;
import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.ProvisionCallback;
import com.eldaren.email.task.Task;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

public class SecurityPolicy implements PolicyChecker {
    private static final String TAG = Logger2.LogCategory.POLICY.toString();

    private static SecurityPolicy instance = null;

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final LegacyPolicyStub compat;

    /**
     * Synchronized on the class so concurrent first calls build only one instance, using the
     * application context from AppRuntime.
     */
    public static synchronized SecurityPolicy getInstance() {
        if (instance == null) {
            instance = new SecurityPolicy(AppRuntime.getContext());
        }
        return instance;
    }

    /**
     * The admin component names the nested PolicyAdmin receiver, and every DevicePolicyManager
     * call here is made on its behalf.
     */
    private SecurityPolicy(final Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, PolicyAdmin.class);
        compat = new LegacyPolicyStub(devicePolicyManager, adminComponent);
    }

    /**
     * Private and assigned only in getPolicySet, so after the first merge the same set is reused
     * by computeViolations and applyPolicies even if the accounts change later.
     */
    private PolicySet policySet;
    private synchronized PolicySet getPolicySet(){
        if (policySet == null) {
            policySet = PolicySet.merge();
        }

        return policySet;
    }

    /**
     * A non-null account is judged alone by its own policy set, which fromAccountPolicy never
     * returns as the DEFAULT sentinel, so the device checks are not skipped; a null account falls
     * back to the cached merge. Allowed means no violation bit is set.
     */
    @Override
    public synchronized boolean isAllowed(Account2 account, Folder folder) {
        final PolicySet policies;
        if (account != null) {
            policies = PolicySet.fromAccountPolicy(account);
        } else {
            policies = null;
        }

        return computeViolations(policies, folder) == 0;
    }

    /**
     * null until the first probe made with the admin enabled; afterwards caches whether this admin
     * may disable the camera.
     */
    private Boolean cameraSupported;
    public boolean isCameraSupported() {

        // Returns false without probing and leaves the cache unset, so a later call made after the
        // admin is enabled still probes.
        if (!isEnabled()) return false;

        if (cameraSupported == null) {
            // A camera that is already disabled proves the capability; otherwise it is disabled
            // and straight away re-enabled, and a SecurityException marks it unsupported.
            if (devicePolicyManager.getCameraDisabled(adminComponent)) {
                cameraSupported = true;
            } else {
                try {
                    devicePolicyManager.setCameraDisabled(adminComponent, true);
                    devicePolicyManager.setCameraDisabled(adminComponent, false);
                    cameraSupported = true;
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException checking camera disabling.");
                    // Device doesn't support disabling cameras
                    cameraSupported = false;
                }
            }
        }

        return cameraSupported;
    }

    /**
     * These four checks delegate to LegacyPolicyStub; isTimeoutSupported reads isLockEnabled and
     * isLockSupported reads isEncryptionEnabled.
     */
    public boolean isPasswordModeSupported() {
        return compat.isPasswordModeEnabled();
    }

    public boolean isHistorySupported() {
        return compat.isHistoryEnabled();
    }

    public boolean isTimeoutSupported() {
        return compat.isLockEnabled();
    }

    public boolean isLockSupported() {
        return compat.isEncryptionEnabled();
    }

    /**
     * Cancels the unread notification, then calls setSettings on each account with a server
     * policy, skipping unsupported ones when supportedOnly is set. Only the account passed as
     * account, compared by identity, reports to provisionListener, and both may be null. Each
     * callback path counts the latch down once, and a serial background task waits for all
     * accounts before showing unread notifications again.
     */
    public void provisionAllAccounts(boolean supportedOnly, final Folder account, final ProvisionListener provisionListener) {
        NotificationCenter.getInstance().cancelUnreadNotification();
        final Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        // Sized to every account, not just those provisioned, which is why skipped accounts count
        // down straight away.
        final CountDownLatch latch = new CountDownLatch(accounts.size());
        final CountDownLatch finalLatch = latch;
        for (final Folder account1 : accounts) {
            if (account1.getServerPolicy() == null || (supportedOnly && !AccountHelper.isSupportedAccount(account1))) {
                latch.countDown();
                continue;
            }
            NotificationCenter.getInstance().cancelAccountNotification(account1.getId().longValue());
            account1.setSettings(new ProvisionCallback() {
                @Override
                public void onReady() {
                    // A non-null security sync key is treated as already provisioned: the target
                    // gets onProvisioned and the latch counts down without starting a sync.
                    if (account1.getServerPolicy().getSecuritySyncKey() != null) {
                        if (account == account1 && provisionListener != null) {
                            provisionListener.onProvisioned(account);
                        }
                        finalLatch.countDown();
                        return;
                    }
                    // Each of the four sync outcomes below counts the latch down once; onError has
                    // no folder parameter, so it logs and updates account1.
                    EventListenerAdapter listener = new EventListenerAdapter() {

                        @Override
                        public void onPolicyError(Folder folder) {
                            Logger2.log(LogCategory.POLICY, "tryAllAccountsProvision() policy unsupported - account:%s", folder.getName());
                            folder.setCount(1);
                            if (account == folder && provisionListener != null) {
                                provisionListener.onProvisionError(folder);
                            }
                            finalLatch.countDown();
                        }

                        @Override
                        public void onPolicyEnforced(Folder folder) {
                            Logger2.log(LogCategory.POLICY, "tryAllAccountsProvision() policy enforced - account:%s", folder.getName());
                            folder.setCount(1);
                            if (account == folder && provisionListener != null) {
                                provisionListener.onPoliciesRequired(folder);
                            }
                            finalLatch.countDown();
                        }

                        @Override
                        public void onError(MailError event) {
                            Logger2.log(LogCategory.POLICY, "tryAllAccountsProvision() fail - account:%s", account1.getName());
                            account1.setCount(1);
                            if (account == account1 && provisionListener != null) {
                                provisionListener.onError(event);
                            }
                            finalLatch.countDown();
                        }

                        @Override
                        public void onLoginSuccess(Folder folder) {

                            if (account == folder && provisionListener != null) {
                                provisionListener.onProvisioned(account);
                            }
                            finalLatch.countDown();
                        }

                    };
                    // The latch is released from the listener callbacks, not from this call.
                    MailStore.getInstance().startSync(account1, listener).start();
                }

                @Override
                public void onProvisionError() {
                    Logger2.log(LogCategory.POLICY, "tryAllAccountsProvision() - account:%s, ProvisionError", account1.getName());

                    // Shows a pending notice for this account whether or not it is the target.
                    NotificationCenter.getInstance().showPendingNotification(account1.getId().longValue(), account1.getName());

                    if (account == account1 && provisionListener != null) {
                        provisionListener.onProvisionError(account);
                    }

                    finalLatch.countDown();
                }

                @Override
                public void onProvisionEnforceRequired() {
                    notifyPoliciesRequired("ProvisionEnforceRequired");
                }

                @Override
                public void onProvisionFail() {
                    notifyPoliciesRequired("ProvisionFail");
                }

                @Override
                public void onWipeFinish() {
                    notifyPoliciesRequired("WipeFinish");
                }

                // Shared by the enforce-required, fail and wipe-finish callbacks: all three log
                // the reason, report onPoliciesRequired to the target and count down.
                private void notifyPoliciesRequired(String reason) {
                    final String failureString = "tryAllAccountsProvision() - account:%s, %s";
                    Logger2.log(LogCategory.POLICY, failureString, account1.getName(), reason);
                    if (account == account1 && provisionListener != null) {
                        provisionListener.onPoliciesRequired(account);
                    }

                    finalLatch.countDown();
                }

                @Override
                public void onPasswordError() {
                    Logger2.log(LogCategory.POLICY, "tryAllAccountsProvision() - account:%s, PasswordError", account1.getName());
                    // The target account gets onPasswordError; any other account posts an
                    // AccountLoginFailEvent through EventManager instead, so its failure is still
                    // announced.
                    if (account ==  account1 && provisionListener != null) {
                        provisionListener.onPasswordError(account);
                    } else {
                        AccountLoginFailEvent event = new AccountLoginFailEvent(account1);
                        EventManager.getInstance().postEvent(event);
                    }

                    finalLatch.countDown();
                }
            });
        }

        // Runs off the caller's thread so provisionAllAccounts returns at once; the task blocks
        // until every account has counted down.
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt is swallowed, so notifications are then shown before every
                    // account has finished.
                    finalLatch.await();
                } catch (InterruptedException e) {
                    //do nothing
                }

                NotificationCenter.getInstance().showUnreadNotifications();
            }
        }, Task.TaskPriority.NORMAL);
    }

    /**
     * Neither contacts the server nor changes device settings: for a folder with a server policy
     * it only logs, shows unread notifications and tells the listener that policies are required.
     * A null folder or a folder without a policy returns early, and a null listener skips the
     * callback.
     */
    void provisionAccount(final Folder folder, final ProvisionListener provisionListener) {
        if (folder == null){
            return;
        }
        final Account2 account = folder.getServerPolicy();
        if(account == null)
        {
            return;
        }
        Logger2.info(TAG, "policies Required for " + folder.getName() + ": " + account);

        NotificationCenter.getInstance().showUnreadNotifications();

        if (provisionListener != null) {
            provisionListener.onPoliciesRequired(folder);
        }
    }

    /**
     * Returns 0 when nothing is violated; otherwise ORs 0x01 when the admin is not enabled (no
     * other check runs then), 0x04 for password length, quality, expiry and non-letter count, 0x02
     * for history, lock time, camera and the LegacyPolicyStub pairs, 0x08 for storage encryption,
     * 0x10 and 0x20 for the S/MIME checks and 0x40 for the account check. Example: a password
     * shorter than required plus a camera that should be off give 0x04 | 0x02 = 0x06.
     */
    synchronized int computeViolations(PolicySet policies, Folder folder) {
        // A null set means the cached merge of all accounts; if that is the DEFAULT sentinel no
        // account has a policy and nothing can be violated.
        if (policies == null) {
            policies = getPolicySet();
        }
        if (policies == PolicySet.DEFAULT) {
            return 0x00;
        }
        final DevicePolicyManager dpm = devicePolicyManager;

        int reasons = 0x00;

        if (isEnabled() == false) {
            reasons |= 0x01;
        } else {
            // Each limit is checked only when positive, since the PolicySet getters return 0 for
            // limits that are not enforced or not set.
            int minPasswordLength = policies.getMinPasswordLengthEnforced();
            if (minPasswordLength > 0) {
                if (dpm.getPasswordMinimumLength(adminComponent) < minPasswordLength) {
                    // ****** password length
                    reasons |= 0x04;
                }
            }

            int passwordQuality = policies.getPasswordQuality();
            // Both the admin's stored quality and whether the current password meets every
            // requirement are checked, so a password set before the policy was applied still
            // fails.
            if (passwordQuality > 0) {
                if (dpm.getPasswordQuality(adminComponent) < passwordQuality) {
                    // ****** password quality
                    reasons |= 0x04;
                }

                if (!dpm.isActivePasswordSufficient()) {
                    // ****** password sufficient for stated requirements
                    reasons |= 0x04;
                }
            }

            // An admin timeout of 0 means none is set, which fails a policy that demands one, and
            // a longer timeout also fails. Example: a 30-day policy (2,592,000,000 ms) against an
            // admin value of 60 days sets 0x04.
            long maxPasswordAge = policies.getMaxPasswordAge();
            if (maxPasswordAge > 0) {
                long dpmPasswordExpirationTimeout = dpm.getPasswordExpirationTimeout(adminComponent);

                if (dpmPasswordExpirationTimeout == 0L ||
                        dpmPasswordExpirationTimeout > maxPasswordAge) {
                    // ****** password expiration timeout
                    reasons |= 0x04;
                }

                if ((dpm.getPasswordExpiration(adminComponent) - System.currentTimeMillis()) < 0 ) {
                    // ****** currently expired password
                    reasons |= 0x04;
                }
            }

            int minNonLetterCount = policies.getMinNonLetterCount();
            if (minNonLetterCount > 0) {
                if (dpm.getPasswordMinimumNonLetter(adminComponent) < minNonLetterCount) {
                    // ****** minimum non-letter count
                    reasons |= 0x04;
                }
            }

            int passwordHistoryLength = policies.getPasswordHistoryLength();
            if (passwordHistoryLength > 0) {
                if (dpm.getPasswordHistoryLength(adminComponent) < passwordHistoryLength) {
                    // ****** password history (length)
                    reasons |= 0x02;
                }
            }

            // Only checked when the platform supports storage encryption; any status other than
            // the three listed counts as not encrypted.
            if (PlatformServices.getInstance().supportsStorageEncryption() && policies.isStorageEncryptionRequired()) {
                switch ( dpm.getStorageEncryptionStatus()) {
                    case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                    case 5: //ENCRYPTION_STATUS_ACTIVE_PER_USER
                    case 4: //ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                        // The storage is encrypted. Nothing to do here.
                        break;
                    default:
                        // ****** storage encryption not active
                        reasons |= 0x08;
                        break;
                }
            }

            long maxTimeToLock = policies.getMaxTimeToLock();
            // Violated when the admin allows a longer time to lock than the policy; a policy of
            // 300,000 ms against an admin value of 600,000 ms sets 0x02.
            if (maxTimeToLock > 0) {
                if (dpm.getMaximumTimeToLock(adminComponent) > maxTimeToLock) {
                    // ****** screen lock time
                    reasons |= 0x02;
                }
            }

            // Skipped when the camera probe fails, so a device that cannot disable its camera is
            // not flagged for it.
            if (isCameraSupported()) {
                if (policies.isCameraDisabled() && !dpm.getCameraDisabled(adminComponent)) {
                    // ****** camera disabled
                    reasons |= 0x02;
                }
            }

            // These two checks read the folder's own server policy rather than the merged set, so
            // they only run when a folder is given.
            if (folder != null && folder.getServerPolicy() != null) {
                if (folder.getServerPolicy().isRequireSignedSmimeMessages() && !folder.isDeletable()) {
                    reasons |= 0x10;
                }
                if (folder.getServerPolicy().isRequireEncryptedSmimeMessages() && !folder.isSearchable()) {
                    reasons |= 0x20;
                }
            }

            // When the folder's policy has isAllowPopImapEmail false, any account in the store
            // that is system or dirty sets 0x40; the loop stops at the first one.
            if (folder != null && folder.isSelectable() && folder.getServerPolicy() != null) {
                if (!folder.getServerPolicy().isAllowPopImapEmail()) {
                    Collection<? extends Folder> allAccounts = MailStore.getInstance().getAccounts();
                    for (Folder syncFolder : allAccounts) {
                        if (syncFolder.isSystem() || syncFolder.isDirty()) {
                            reasons |= 0x40;
                            break;
                        }
                    }
                }
            }

            // Each of these four checks pairs a PolicySet value with a LegacyPolicyStub flag and
            // sets 0x02 only when both are off; for the first, the policy value counts as on when
            // minPasswordLength is exactly 2.
            if (isPasswordModeSupported()) {
                final boolean minPasswordLengthSet = policies.getMinPasswordLength() == 2;
                if (!minPasswordLengthSet && !compat.isPasswordModeEnforced()) {
                    reasons |= 0x02;
                }
            }

            if (isHistorySupported()) {
                if (!policies.isHistoryAllowed() && !compat.isTimeoutEnabled()) {
                    reasons |= 0x02;
                }
            }

            if (isTimeoutSupported()) {
                if (!policies.isTimeoutAllowed() && !compat.isWipeEnabled()) {
                    reasons |= 0x02;
                }
            }

            if (isLockSupported()) {
                if (!policies.isCameraRequired() && !compat.isCameraEnabled()) {
                    reasons |= 0x02;
                }
            }

        }
        return reasons;
    }

    /**
     * Writes the cached merged policy to the device. With the DEFAULT sentinel no account needs a
     * policy and the admin is deactivated; otherwise nothing is written unless isEnabled holds,
     * and each setter has its own try so a SecurityException on one is logged and the rest still
     * run.
     */
    synchronized void applyPolicies() {
        final DevicePolicyManager dpm = devicePolicyManager;

        final PolicySet policies = getPolicySet();
        if (policies == PolicySet.DEFAULT) {
            dpm.removeActiveAdmin(adminComponent);
        } else {
            if (isEnabled()) {
                try {
                    // Limits that are not enforced arrive as 0, so applying them clears earlier
                    // requirements; the failed-attempts limit arrives as Integer.MAX_VALUE
                    // instead.
                    dpm.setPasswordQuality(adminComponent, policies.getPasswordQuality());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordQuality, nothing changed");
                }
                try {
                    dpm.setPasswordMinimumLength(adminComponent, policies.getMinPasswordLengthEnforced());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordMinimumLength, nothing changed");
                }
                try {
                    long maxPasswordAge = policies.getMaxPasswordAge();
                    if (maxPasswordAge != dpm.getPasswordExpirationTimeout(adminComponent)) {
                        dpm.setPasswordExpirationTimeout(adminComponent, maxPasswordAge);
                    }
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordExpirationTimeout, nothing changed");
                }
                try {
                    dpm.setPasswordHistoryLength(adminComponent, policies.getPasswordHistoryLength());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordHistoryLength, nothing changed");
                }
                try {
                    // Symbol and numeric minimums are reset to 0 on each apply, since PolicySet
                    // holds no values for them.
                    dpm.setPasswordMinimumSymbols(adminComponent, 0);
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordMinimumSymbols, nothing changed");
                }
                try {
                    dpm.setPasswordMinimumNumeric(adminComponent, 0);
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordMinimumNumeric, nothing changed");
                }
                try {
                    dpm.setPasswordMinimumNonLetter(adminComponent, policies.getMinNonLetterCount());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setPasswordMinimumNonLetter, nothing changed");
                }
                try {
                    dpm.setMaximumTimeToLock(adminComponent, policies.getMaxTimeToLock());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setMaximumTimeToLock, nothing changed");
                }
                try {
                    dpm.setMaximumFailedPasswordsForWipe(adminComponent, policies.getMaxFailedAttempts());
                } catch (SecurityException e) {
                    Logger2.warn(TAG, "SecurityException in setMaximumFailedPasswordsForWipe, nothing changed");
                }

                // Camera and encryption are written only under the same support conditions that
                // computeViolations uses to check them.
                if (isCameraSupported()) {
                    try {
                        dpm.setCameraDisabled(adminComponent, policies.isCameraDisabled());
                    } catch (SecurityException e) {
                        Logger2.warn(TAG, "SecurityException in setCameraDisabled, nothing changed");
                    }
                }

                if (PlatformServices.getInstance().supportsStorageEncryption()) {
                    try {
                        dpm.setStorageEncryption(adminComponent, policies.isStorageEncryptionRequired());
                    } catch (SecurityException e) {
                        Logger2.warn(TAG, "SecurityException in setStorageEncryption, nothing changed");
                    }
                }

                // Each stub flag is written as the negation of the PolicySet value read in the
                // matching computeViolations check.
                if (isPasswordModeSupported()) {
                    final boolean minPasswordLengthSet = policies.getMinPasswordLength() == 2;
                    compat.setPasswordModeEnabled(!minPasswordLengthSet);
                }

                if (isHistorySupported()) {
                    compat.setPasswordModeEnforced(!policies.isHistoryAllowed());
                }

                if (isTimeoutSupported()) {
                    compat.setHistoryEnabled(!policies.isTimeoutAllowed());
                }

                if (isLockSupported()) {
                    compat.setTimeoutEnabled(!policies.isCameraRequired());
                }
            }
        }
    }

    /**
     * True only when the admin is active and holds all seven listed policies; a missing grant
     * makes computeViolations return just 0x01 and stops applyPolicies writing any limit.
     */
    @Override
    public boolean isEnabled() {
        final DevicePolicyManager dpm = devicePolicyManager;
        return (dpm.isAdminActive(adminComponent) &&
                dpm.hasGrantedPolicy(adminComponent,
                        DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD) &&
                        dpm.hasGrantedPolicy(adminComponent,
                                DeviceAdminInfo.USES_POLICY_WATCH_LOGIN) &&
                                dpm.hasGrantedPolicy(adminComponent,
                                        DeviceAdminInfo.USES_POLICY_FORCE_LOCK) &&
                                        dpm.hasGrantedPolicy(adminComponent,
                                                DeviceAdminInfo.USES_POLICY_WIPE_DATA) &&
                                                dpm.hasGrantedPolicy(adminComponent,
                                                        DeviceAdminInfo.USES_POLICY_EXPIRE_PASSWORD) &&
                                                        dpm.hasGrantedPolicy(adminComponent,
                                                                DeviceAdminInfo.USES_ENCRYPTED_STORAGE) &&
                                                                dpm.hasGrantedPolicy(adminComponent,
                                                                        DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA)
        );
    }

    ComponentName getAdminComponent() {
        return adminComponent;
    }

    /**
     * Returns false without an enabled admin; otherwise true once the admin's expiration time lies
     * before now.
     */
    private boolean isPasswordExpired() {
        boolean expired = false;
        if (isEnabled()) {
            long now = System.currentTimeMillis();
            long expiration = devicePolicyManager.getPasswordExpiration(adminComponent);
            long timeUntilExpiration = expiration - now;
            boolean expiringSoon = timeUntilExpiration < 0;
            if (expiringSoon)  {
                expired = true;
            }
        }
        return expired;
    }

    /**
     * Picks the account whose server policy has the smallest positive expiration in days; ties
     * keep the first found, and null means no account has one. Example: 30 and 14 days pick the
     * 14-day account.
     */
    private Folder findEarliestPolicyAccount() {
        int earliestExpiration = Integer.MAX_VALUE;
        Folder earliestAccount = null;
        final Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        for (final Folder account : accounts) {
            if (account.getServerPolicy() == null) {
                continue;
            }
            int expirationDays = account.getServerPolicy().getPasswordExpirationDays();
            if (expirationDays > 0 && expirationDays < earliestExpiration) {
                earliestExpiration = expirationDays;
                earliestAccount = account;
            }
        }
        return earliestAccount;
    }

    /**
     * onEnabled passes true and nothing happens; on disable each account with a server policy gets
     * setCount(1) and unread notifications are shown again.
     */
    private void handleAdminDisabled(boolean isActive) {

        if (!isActive) {
            final Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
            for (Folder folder: accounts) {
                Account2 account = folder.getServerPolicy();
                if (account == null) continue;

                folder.setCount(1);
            }

            NotificationCenter.getInstance().showUnreadNotifications();
        }
    }

    /**
     * Runs on a password change: clears sync notifications and re-provisions every account with no
     * target account and no listener.
     */
    private void onPasswordChangedInternal() {
        NotificationCenter.getInstance().cancelSyncNotifications();
        provisionAllAccounts(false, null, null);
    }

    /**
     * Three outcomes: no account with a positive expiry clears sync notifications; a password not
     * yet expired shows a login notification for the earliest account only when needAlarm is set;
     * an expired password marks each account with a positive expiry and shows an account
     * notification for the earliest one.
     */
    public void handlePasswordExpiring(final boolean needAlarm) {
        final Folder expiringAccount = findEarliestPolicyAccount();
        if (expiringAccount == null) {
            NotificationCenter.getInstance().cancelSyncNotifications();
            return;
        }
        if (!isPasswordExpired()) {
            if (needAlarm) {
                NotificationCenter.getInstance().showLoginNotification(expiringAccount.getId().longValue(), expiringAccount.getName());
            }
            return;
        }

        final Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        for (Folder folder: accounts) {
            Account2 account = folder.getServerPolicy();
            if (account != null && account.getPasswordExpirationDays() > 0) {
                folder.setCount(1);
            }
        }

        NotificationCenter.getInstance().showAccountNotification(expiringAccount.getId().longValue(), expiringAccount.getName());
    }

    /**
     * Device admin receiver whose callbacks are forwarded to the SecurityPolicy singleton,
     * creating it if needed.
     */
    public static class PolicyAdmin extends DeviceAdminReceiver {

        @Override
        public void onEnabled(final Context context, final Intent intent) {
            SecurityPolicy.getInstance().handleAdminDisabled(true);
        }

        @Override
        public void onDisabled(final Context context, final Intent intent) {
            SecurityPolicy.getInstance().handleAdminDisabled(false);
        }

        @Override
        public CharSequence onDisableRequested(final Context context,
                final Intent intent) {
            // The returned text is shown to the user before the admin is disabled.
            return context.getString(R.string.disable_admin_warning);
        }

        @Override
        public void onPasswordChanged(final Context context , final Intent intent) {
            SecurityPolicy.getInstance().onPasswordChangedInternal();
        }

        @Override
        public void onPasswordExpiring(final Context context, final Intent intent) {
        	// Passes true so a password that has not yet expired still gets a login notification.
        	SecurityPolicy.getInstance().handlePasswordExpiring(true);
        }
    }

    /**
     * Callbacks used by provisionAllAccounts and provisionAccount; provisionAllAccounts calls them
     * only for the target account passed to it.
     */
    interface ProvisionListener {
    	void onProvisioned(Folder folder);
    	void onPoliciesRequired(Folder folder);
    	void onProvisionError(Folder folder);
    	void onPasswordError(Folder folder);
        void onError(MailError error);
    }
}
