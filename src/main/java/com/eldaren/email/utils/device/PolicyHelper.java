/*
 * Wraps DevicePolicyManager for one device-admin component, the nested PolicyAdmin receiver,
 * through a lazily created singleton. applyPolicy removes the admin for NO_POLICY, or writes the
 * Policy's password, lock, camera, encryption and keyguard settings only when every required admin
 * policy is granted. The PolicyAdmin callbacks forward system admin events as codes 1–4 to
 * handleAdminEvent, which flags accounts and sends password notifications through EldarenService.
 * RemoteWipeTask wipes the device only while the admin is active.
 */
package com.eldaren.email.utils.device;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.common.annotations.VisibleForTesting;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Account;
import com.eldaren.email.model.Policy;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.service.INotification;
import com.eldaren.email.service.EldarenService;
import com.eldaren.email.context.EnvironmentUtils;

public class PolicyHelper {
    /**
     * Created on the first getInstance call using the context from EnvironmentUtils.
     */
    static private PolicyHelper instance = null;

    public static synchronized PolicyHelper getInstance() {
        if (instance == null) {
            instance = new PolicyHelper(EnvironmentUtils.getContext());
        }
        return instance;
    }

    private Context context;
    private DevicePolicyManager policyManager;
    /**
     * Every DevicePolicyManager call in this class is made on behalf of this component.
     */
    final ComponentName adminComponent;

    private PolicyHelper(final Context context) {
        this.context = context;
        this.policyManager = null; // only initialize it on demand
        this.adminComponent = new ComponentName(context, PolicyAdmin.class);
    }

    /**
     * Synchronized so that the system service is fetched and stored by one thread at a time.
     */
    synchronized DevicePolicyManager getPolicyManager() {
        if (policyManager == null) {  // lazy initialization
            policyManager = (DevicePolicyManager)context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return policyManager;
    }

    public boolean isPolicySupported(final Policy policy) {
        // Status 0 means supported; getPolicyStatus below returns 0 for any policy, so this gives
        // true.
        return getPolicyStatus(policy) == 0;
    }

    public int getPolicyStatus(final Policy policy) {
        return 0;
    }

    public static void applyPolicy(final Policy policy) {
        getInstance().applyPolicyInternal(policy);
    }

    private void applyPolicyInternal(final Policy policy) {
        final DevicePolicyManager dpm = getPolicyManager();
        final ComponentName who = adminComponent;

        // NO_POLICY is matched by reference, so only that shared instance removes the admin.
        if (policy == Policy.NO_POLICY) {
            dpm.removeActiveAdmin(who);
        } else if (isAdminFullyGranted()) {
            dpm.setPasswordQuality(who, policy.getPasswordQuality());
            dpm.setPasswordMinimumLength(who, policy.getPasswordMinLength());
            // The Policy value is multiplied by 1000 because setMaximumTimeToLock takes
            // milliseconds; for example, 300 becomes 300000.
            dpm.setMaximumTimeToLock(who, policy.getMaxScreenLockTime() * 1000);
            dpm.setMaximumFailedPasswordsForWipe(who, policy.getMaxPasswordFails());

            // Only update the expiration timeout when it differs from the current one
            final long currentTimeout = dpm.getPasswordExpirationTimeout(who);
            final long goalTimeout = policy.getPasswordExpirationMillis();
            // Setting the timeout also restarts the expiration countdown from now, so an unchanged
            // value is not written again.
            if (currentTimeout != goalTimeout) {
                dpm.setPasswordExpirationTimeout(who, goalTimeout);
            }
            dpm.setPasswordHistoryLength(who, policy.getPasswordHistory());
            // Symbol and digit minimums are always cleared; only the non-letter count comes from
            // the policy.
            dpm.setPasswordMinimumSymbols(who, 0);
            dpm.setPasswordMinimumNumeric(who, 0);
            dpm.setPasswordMinimumNonLetter(who, policy.getPasswordComplexChars());
            dpm.setCameraDisabled(who, policy.isCameraDisabled());
            dpm.setStorageEncryption(who, policy.isEncryptionRequired());
            // setKeyguardDisabledFeatures exists only from API 17 (JELLY_BEAN_MR1).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final boolean disable = policy.getKeyguardFeaturesDisabled() != 0;
                // Any nonzero policy value disables all keyguard features; zero re-enables them
                // all.
                dpm.setKeyguardDisabledFeatures(who, disable ? DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL : 0);
            }
        }
    }

    /**
     * Convenience method, returns true if DevicePolicyManager is active &amp;
     * all exchange policies are granted.
     * @return true if all exchange policies are active
     */
    public boolean isAdminFullyGranted() {
        final DevicePolicyManager dpm = getPolicyManager();
        final ComponentName who = adminComponent;

        // 6: expire password, 7: encrypted storage, 8: disable camera
        boolean value = dpm.isAdminActive(who)
                && dpm.hasGrantedPolicy(who, 6)
                && dpm.hasGrantedPolicy(who, 7)
                && dpm.hasGrantedPolicy(who, 8);
        // This grant is checked only where applyPolicyInternal also sets keyguard features, so
        // older devices are not held back by it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 9: disable keyguard features
            value = value && dpm.hasGrantedPolicy(who, 9);
        }
        return value;
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    void setAdminEnabled(boolean enabled) {

    }

    /**
     * Does nothing when no account has a positive expiration, and sends a "password expiring"
     * notice only while the expiration time is still in the future.
     */
    private void notifyPasswordExpiration(final Context context) {
        final long accountId = getEarliestAccountTimeout();
        if (accountId != -1) {
            final DevicePolicyManager dpm = getPolicyManager();
            final ComponentName who = adminComponent;
            // getPasswordExpiration gives an absolute wall-clock time in milliseconds; a time 1000
            // ms in the past gives -1000, which counts as expired.
            boolean expired = (dpm.getPasswordExpiration(who) - System.currentTimeMillis()) < 0;

            final INotification service = EldarenService.getNotification();
            if (!expired) {
                service.notifyPasswordExpiring(accountId);
            }

        }
    }

    /**
     * Returns the id of the account whose policy has the smallest positive number of expiration
     * days, or -1 if there is none. For accounts with 30, 0 and 14 days, 0 is skipped and the
     * 14-day account wins; on a tie, the first account found is kept.
     */
    @VisibleForTesting
    static long getEarliestAccountTimeout() {
        // Go through all accounts, and find the earliest expiration date
        int earliestExpiration = Integer.MAX_VALUE;
        Account latestExpire = null;
        final UnitedAccount ua = UnitedAccount.getInstance();
        for (final Account account : ua.getAccounts()) {
            final Policy policy = account.getPolicy();
            if (policy != null) {
                final int expires = policy.getPasswordExpirationDays();
                if (expires > 0 && expires < earliestExpiration) {
                    earliestExpiration = expires;
                    latestExpire = account;
                }
            }
        }
        return latestExpire == null ? -1 : latestExpire.getId();
    }

    /**
     * Codes come from the PolicyAdmin callbacks: 1 enabled, 2 disabled, 3 password changed, 4
     * password expiring. Any other code is ignored.
     */
    public static void handleAdminEvent(final Context context, final int event) {
        final PolicyHelper ph = PolicyHelper.getInstance();
        switch (event) {
            case 1: // admin enabled
                ph.setAdminEnabled(true);
                break;
            case 2: // admin disabled
                ph.setAdminEnabled(false);
                break;
            case 3: // password changed
                final UnitedAccount ua = UnitedAccount.getInstance();
                for (final Account account : ua.getAccounts()) {
                    // Flag 32 is added to every account before the single password-changed notice
                    // is sent.
                    account.addFlags(32);
                }
                final INotification service = EldarenService.getNotification();
                service.notifyPasswordChanged();
                break;
            case 4: // password expiring
                ph.notifyPasswordExpiration(ph.context);
                break;
        }
    }

    /**
     * An inner class, so it uses the owning helper's manager and admin component; as a Runnable it
     * can be handed to any executor.
     */
    class RemoteWipeTask implements Runnable {
        @Override
        public void run() {
            final DevicePolicyManager dpm = getPolicyManager();
            if (dpm.isAdminActive(adminComponent)) {
                // WIPE_EXTERNAL_STORAGE wipes external storage as well as the device data.
                dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            } else {
                LogUtils.w("JadeMail", "Could not remote wipe because not device admin.");
            }
        }
    }

    /**
     * DeviceAdminReceiver implementation for (exchange) PolicyAdmin
     */
    public static class PolicyAdmin extends DeviceAdminReceiver {
        @Override
        public void onEnabled(final Context context, final Intent intent) {
            PolicyHelper.handleAdminEvent(context, 1);
        }

        @Override
        public void onDisabled(final Context context, final Intent intent) {
            PolicyHelper.handleAdminEvent(context, 2);
        }

        @Override
        public CharSequence onDisableRequested(final Context context, final Intent intent) {
            // The system shows the returned text as a warning when the user asks to deactivate the
            // admin.
            return context.getString(2131230943);
        }

        @Override
        public void onPasswordChanged(final Context context, final Intent intent) {
            PolicyHelper.handleAdminEvent(context, 3);
        }

        @Override
        public void onPasswordExpiring(final Context context, final Intent intent) {
            PolicyHelper.handleAdminEvent(context, 4);
        }
    }
}
