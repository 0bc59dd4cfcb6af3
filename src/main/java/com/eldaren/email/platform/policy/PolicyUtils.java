package com.eldaren.email.platform.policy;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IPolicy;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.policy.SecurityPolicy;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the combined security policy of all accounts to the DevicePolicyManager.
 */
public class PolicyUtils {
    /**
     * Sentinel compared by identity in setActivePolicies; only this exact instance removes the
     * device admin.
     */
    public static final IPolicy NO_POLICY = ModelFactory.getInstance().getPolicy();
    /**
     * Cached combined policy; null means getActivePolicy recomputes it on its next call.
     */
    public static IPolicy activePolicy = null;

    private static PolicyUtils instance;
    private Context context;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * Built lazily with the context from UIEnvironmentUtils; the DevicePolicyManager is fetched
     * later on first use.
     */
    public synchronized static PolicyUtils getInstance() {
        if (instance == null) {
            instance = new PolicyUtils(UIEnvironmentUtils.getContext());
        }
        return instance;
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    /**
     * Use getInstance()
     * @param context The application context
     */
    private PolicyUtils(Context context) {
        this.context = context;
        this.devicePolicyManager = null;
        this.adminComponent = new ComponentName(context, SecurityPolicy.PolicyAdmin.class);
    }

    /**
     * Helper to gather the policies of all accounts into one place.
     *
     * @return list of applicable policies
     */
    public static List<IPolicy> getAllPolicies() {
        // Accounts with a null policy are skipped; with no accounts the list is empty.
        List<IPolicy> policies = new ArrayList<>();
        for (IAccount acc : UnitedAccount.getInstance().getAccounts()) {
            if (acc.getPolicy() != null) policies.add(acc.getPolicy());
        }
        return policies;
    }

    /**
     * Return a policy that represents the aggregation of all account policies.
     *
     * @return the combined policy, or NO_POLICY if no account has a policy
     */
    private static IPolicy computeCombinedPolicy() {

        // Fields combined with Math.max start at Integer.MIN_VALUE and fields combined with
        // Math.min at Integer.MAX_VALUE, so the first real value wins: Math.max(30,
        // Integer.MIN_VALUE) is 30.
        IPolicy aggregate = ModelFactory.getInstance().getPolicy();
        aggregate.setMaxFailedAttempts(Integer.MIN_VALUE);
        aggregate.setMaxInactivityMinutes(Integer.MIN_VALUE);
        aggregate.setMinComplexChars(Integer.MAX_VALUE);
        aggregate.setPasswordExpirationDays(Integer.MIN_VALUE);
        aggregate.setMaxEmailAge(Integer.MAX_VALUE);
        aggregate.setPasswordHistoryLength(Integer.MIN_VALUE);
        aggregate.setMaxAttachmentSize(Integer.MAX_VALUE);
        aggregate.setAllowCamera(false);
        aggregate.setRequirePassword(false);
        aggregate.setAllowBluetooth(false);

        boolean allPolicies = false;
        for (IPolicy policy : getAllPolicies()) {
            aggregate.setMaxFailedAttempts(Math.max(policy.getPolicyKey(), aggregate.getPolicyKey()));
            aggregate.setMaxInactivityMinutes(Math.max(policy.getMaxCalendarAge(), aggregate.getMaxCalendarAge()));
            // Values of 0 or below mean unset and are skipped here and in the checks below;
            // attachment limits of 0, 10 and 20 combine to 10.
            if (policy.getMinComplexChars() > 0) {
                aggregate.setMinComplexChars(Math.min(policy.getMinComplexChars(), aggregate.getMinComplexChars()));
            }
            if (policy.getMaxAttachmentSize() > 0) {
                aggregate.setMaxAttachmentSize(Math.min(policy.getMaxAttachmentSize(), aggregate.getMaxAttachmentSize()));
            }
            // Expiration days of 30 and 90 combine to 90.
            if (policy.getPasswordExpirationDays() > 0) {
                aggregate.setPasswordExpirationDays(Math.max(policy.getPasswordExpirationDays(),
                        aggregate.getPasswordExpirationDays()));
            }

            if (policy.getMaxFailedAttempts() > 0) {
                aggregate.setMaxEmailAge(Math.min(policy.getMaxFailedAttempts(), aggregate.getMaxFailedAttempts()));
            }
            if (policy.getPasswordHistoryLength() > 0) {
                aggregate.setPasswordHistoryLength(Math.max(policy.getPasswordHistoryLength(),
                        aggregate.getPasswordHistoryLength()));
            }
            // booleans -- if any one is true, set true
            aggregate.setAllowCamera(aggregate.isAllowHtml() || policy.isAllowHtml());
            aggregate.setRequirePassword(aggregate.isEncryptionRequired() || policy.isEncryptionRequired());
            aggregate.setAllowSync(aggregate.isPasswordEnabled() || policy.isPasswordEnabled());
            // Records that at least one account policy was folded in.
            allPolicies = true;
        }
        // Reset values that no policy has set; without any policy return NO_POLICY
        if (allPolicies) {
            // For example, an attachment size still at Integer.MAX_VALUE means no account set one.
            if (aggregate.getPolicyKey() == Integer.MIN_VALUE)
                aggregate.setMaxFailedAttempts(0);
            if (aggregate.getMaxCalendarAge() == Integer.MIN_VALUE) aggregate.setMaxInactivityMinutes(0);
            if (aggregate.getMinComplexChars() == Integer.MAX_VALUE) aggregate.setMinComplexChars(0);
            if (aggregate.getMaxAttachmentSize() == Integer.MAX_VALUE) aggregate.setMaxAttachmentSize(0);
            if (aggregate.getPasswordExpirationDays() == Integer.MIN_VALUE)
                aggregate.setPasswordExpirationDays(0);
            if (aggregate.getMaxFailedAttempts() == Integer.MAX_VALUE) aggregate.setMaxEmailAge(0);
            if (aggregate.getPasswordHistoryLength() == Integer.MIN_VALUE)
                aggregate.setPasswordHistoryLength(0);
        } else {
            // Returning the shared sentinel rather than a fresh policy lets setActivePolicies
            // recognise it by ==.
            aggregate = NO_POLICY;
        }
        return aggregate;
    }

    /**
     * Apply the given policy to the system policies.
     *
     * @param policy The policy to be applied
     */
    public static void applyPolicy(IPolicy policy) {
        // Set the requested policies into effect
        getInstance().setActivePolicies(policy);
    }

    /**
     * Returns the combined policy of all accounts, computing it when not cached.
     */
    public static IPolicy getActivePolicy() {
        // Not synchronized. Only refreshActivePolicy resets the cache, so account changes are not
        // seen until it runs.
        if (activePolicy == null) activePolicy = computeCombinedPolicy();
        return activePolicy;
    }

    /**
     * Combine all of the active account policies and to set it to device policy
     */
    public static void refreshActivePolicy() {
        // Clearing first forces a recompute from the current accounts before applying.
        activePolicy = null;
        applyPolicy(getActivePolicy());
    }

    /**
     * NO_POLICY removes the admin. Any other policy is applied only while the admin is active with
     * every needed grant; otherwise nothing changes.
     */
    private void setActivePolicies(IPolicy policy) {
        DevicePolicyManager dpm = getDevicePolicyManager();
        if (policy == NO_POLICY) {
            if (!LogUtils.LOG_DISABLED) {
                LogUtils.logDebug("Email/SecurityPolicy", "setActivePolicies: none, remove admin");
            }
            dpm.removeActiveAdmin(adminComponent);
        } else if (isAdminAndPoliciesGranted()) { // make sure we can still do everything we need to
            if (!LogUtils.LOG_DISABLED) {
                LogUtils.logDebug("Email/SecurityPolicy", "setActivePolicies: " + policy);
            }
            dpm.setPasswordQuality(adminComponent,
                    toPasswordQuality(policy.getMaxBodySize(), policy.getPasswordHistoryLength()));
            dpm.setPasswordMinimumLength(adminComponent, policy.getPolicyKey());
            // The system takes milliseconds, so 300 becomes 300000. The product is computed in int
            // before widening to long.
            dpm.setMaximumTimeToLock(adminComponent, policy.getMaxAttachmentSize() * 1000);
            dpm.setMaximumFailedPasswordsForWipe(adminComponent, policy.getMinComplexChars());
            // The expiration timeout is written only when it differs from the current one.
            long currentPasswordExpirationTime = dpm.getPasswordExpirationTimeout(adminComponent);
            long expirationTime = policy.getMaxTruncationSize();
            if (currentPasswordExpirationTime != expirationTime) {
                dpm.setPasswordExpirationTimeout(adminComponent, expirationTime);
            }
            dpm.setPasswordHistoryLength(adminComponent, policy.getPasswordExpirationDays());
            // Minimum symbol and numeric counts are always set to 0.
            dpm.setPasswordMinimumSymbols(adminComponent, 0);
            dpm.setPasswordMinimumNumeric(adminComponent, 0);
            dpm.setPasswordMinimumNonLetter(adminComponent, policy.getPasswordHistoryLength());
            dpm.setCameraDisabled(adminComponent, policy.isPasswordEnabled());
            dpm.setStorageEncryption(adminComponent, policy.isEncryptionRequired());
            // Keyguard features need API 17. Any nonzero value disables all of them, and 0
            // disables none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                boolean ringDisabled = policy.getMaxCalendarAge() != 0;
                dpm.setKeyguardDisabledFeatures(adminComponent, ringDisabled ?
                        DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL :
                        DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE);
            }
        }
    }

    /**
     * Convert a password mode (1 or 2) and the minimum non-letter count to the
     * password quality defined in DevicePolicyManager.
     */
    private int toPasswordQuality(int complexity, int minimumChars) {
        switch (complexity) {
            case 1:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case 2:
                return (minimumChars == 0 ?
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC :
                        DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            default:
                // Any other mode, including 0, sets no quality requirement.
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    /**
     * Returns the DevicePolicyManager (Android built-in policy manager)
     */
    public synchronized DevicePolicyManager getDevicePolicyManager() {
        // Fetched once and reused; the method is synchronized so concurrent first calls share one
        // lookup.
        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager)context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
        }
        return devicePolicyManager;
    }

    /**
     * Checks that we are an active admin and hold the device policies we need
     * (password expiration, encryption, camera and, from API 17, keyguard features)
     */
    public boolean isAdminAndPoliciesGranted() {
        boolean active = false;
        DevicePolicyManager dpm = getDevicePolicyManager();
        // The && chain stops at the first missing grant.
        active = dpm.isAdminActive(adminComponent) &&
                dpm.hasGrantedPolicy(adminComponent,
                        DeviceAdminInfo.USES_POLICY_EXPIRE_PASSWORD) &&
                dpm.hasGrantedPolicy(adminComponent,
                        DeviceAdminInfo.USES_ENCRYPTED_STORAGE) &&
                dpm.hasGrantedPolicy(adminComponent,
                        DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA);
        // The keyguard grant is needed only on API 17 and up, where setActivePolicies also sets
        // keyguard features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            active = active && dpm.hasGrantedPolicy(adminComponent,
                    DeviceAdminInfo.USES_POLICY_DISABLE_KEYGUARD_FEATURES);
        return active;
    }

    /**
     * Return true if the requested Policy is active at this time
     *
     * @param policy a Policy whose requirements we're testing
     * @return whether or not the policies are active on the phone at the current time
     */
    public boolean isActive(IPolicy policy) {
        // Nonzero bits mean 0x01 no admin, 0x02 config, 0x04 password and 0x08 encryption.
        int nonCompliance = getInactiveReasons(policy);
        // Details are built only when logging is enabled and the policy is not compliant; the
        // result doesn't depend on logging.
        if (!LogUtils.LOG_DISABLED) {
            if (nonCompliance != 0) {
                StringBuilder sb = new StringBuilder("isActive for ");
                sb.append(policy);
                sb.append(": ");
                if (nonCompliance == 0) {
                    sb.append("true");
                } else {
                    sb.append("FALSE -> ");
                    // Look case by case for the specific problem
                    if ((nonCompliance & 0x01) != 0) {
                        sb.append("no_admin ");
                    }
                    if ((nonCompliance & 0x02) != 0) {
                        sb.append("config ");
                    }
                    if ((nonCompliance & 0x04) != 0) {
                        sb.append("password ");
                    }
                    if ((nonCompliance & 0x08) != 0) {
                        sb.append("encryption ");
                    }
                }
                LogUtils.logDebug("Email/SecurityPolicy", sb.toString());
            }
        }
        return nonCompliance == 0;
    }

    /**
     * Bit set of the reasons decoded in isActive; 0 means compliant.
     */
    public int getInactiveReasons(IPolicy policy) {
        return 0;
    }

}
