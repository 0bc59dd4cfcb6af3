/*
 * Turns mail-server account policies into one set of device password, lock, camera and encryption
 * limits. fromAccountPolicy maps a single account's policy onto the fields, and merge folds every
 * account that has a policy into a set started by createDefault, keeping the strictest value of
 * each field. Six getters return 0 unless enforced is set, and merge reads each account through
 * them. When no account has a policy, merge returns the shared DEFAULT, which callers detect by
 * identity.
 */
package com.eldaren.email.policy;

import android.app.admin.DevicePolicyManager;

import com.eldaren.email.sync.model.Account2;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.accountsetup.AppRuntime;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

class PolicySet {
    /**
     * Every field holds 0 or false because the constructor sets nothing; SecurityPolicy tests for
     * this exact object with ==, so an equal copy would not be recognised as the no-policy case.
     */
    static final PolicySet DEFAULT = new PolicySet();

    /**
     * Only accounts with a non-null server policy count. The allow* flags and requireCamera are
     * ANDed and the other flags ORed; limits starting at Integer.MAX_VALUE keep the smallest
     * positive value, counts keep the largest, and minPasswordLength keeps the smallest.
     */
    static PolicySet merge() {
        boolean accountsExist = false;
        PolicySet policySet = PolicySet.createDefault();
        final Collection<? extends Folder> accounts = MailStore.getInstance().getAccounts();
        for (Folder account : accounts) {
            if (account.getServerPolicy() == null) {
                continue;
            }
            accountsExist = true;

            // This account has some policies. Merge them together.
            PolicySet accountPolicySet = PolicySet.fromAccountPolicy(account.getServerPolicy());

            policySet.minPasswordLength =
                    Math.min(policySet.minPasswordLength, accountPolicySet.getMinPasswordLength());
            policySet.requireCamera &= accountPolicySet.requireCamera;
            policySet.allowHistory &= accountPolicySet.allowHistory;
            policySet.allowTimeout &= accountPolicySet.allowTimeout;
            policySet.allowLock &= accountPolicySet.allowLock;
            policySet.requireStorageEncryption |= accountPolicySet.requireStorageEncryption;

            // getMaxPasswordAge gives 0 for an account without an enforced expiry, and skipping
            // those keeps the minimum from dropping to 0; enforced accounts with 30 and 14 days
            // leave 14 days in milliseconds.
            if (accountPolicySet.getMaxPasswordAge() > 0)
                policySet.maxPasswordAge =
                        Math.min(policySet.maxPasswordAge, accountPolicySet.getMaxPasswordAge());
            policySet.allowWipe &= accountPolicySet.allowWipe;
            policySet.requireComplexPassword |= accountPolicySet.requireComplexPassword;
            policySet.enforced |= accountPolicySet.enforced;

            // Merge the rest of the Policies
            policySet.passwordHistoryLength = Math.max(policySet.passwordHistoryLength, accountPolicySet.getPasswordHistoryLength());
            // getMaxFailedAttempts gives Integer.MAX_VALUE, not 0, when an account has no enforced
            // limit, so this guard always passes and such an account leaves the minimum unchanged;
            // limits 10 and 5 give 5.
            if (accountPolicySet.getMaxFailedAttempts() > 0)
                policySet.maxFailedAttempts = Math.min(policySet.maxFailedAttempts,
                        accountPolicySet.getMaxFailedAttempts());
            if (accountPolicySet.getMaxTimeToLock() > 0)
                policySet.maxTimeToLock = Math.min(policySet.maxTimeToLock,
                        accountPolicySet.getMaxTimeToLock());
            // getMinNonLetterCount returns the account's passwordQuality field and
            // getMinPasswordLengthEnforced its minNonLetterCount field, each 0 unless enforced, so
            // these two lines keep the largest value of each field across accounts.
            policySet.passwordQuality = Math.max(policySet.passwordQuality, accountPolicySet.getMinNonLetterCount());
            policySet.minNonLetterCount = Math.max(policySet.minNonLetterCount, accountPolicySet.getMinPasswordLengthEnforced());
            policySet.storageEncryption |= accountPolicySet.storageEncryption;
        }
        // A limit still at Integer.MAX_VALUE was never lowered by any account and becomes 0, which
        // the checks in SecurityPolicy skip because they only act on positive values.
        if (accountsExist) {
            // Limits that no account lowered mean "no limit"
            if (policySet.maxPasswordAge == Integer.MAX_VALUE) {
                policySet.maxPasswordAge = 0;
            }
            if (policySet.maxFailedAttempts == Integer.MAX_VALUE) {
                policySet.maxFailedAttempts = 0;
            }
            if (policySet.maxTimeToLock == Integer.MAX_VALUE) {
                policySet.maxTimeToLock = 0;
            }
        }
        // If there are no accounts with policies, return the default policy
        return accountsExist ? policySet : PolicySet.DEFAULT;
    }

    /**
     * Start values for merge: ANDed flags begin true so a single false account wins, ORed flags
     * begin false, min-merged limits begin at Integer.MAX_VALUE and counts at 0.
     */
    static private PolicySet createDefault() {
        PolicySet policySet = new PolicySet();

        policySet.minPasswordLength = 2;
        policySet.requireCamera = true;
        policySet.allowHistory = true;
        policySet.allowTimeout = true;
        policySet.allowLock = true;
       	policySet.requireStorageEncryption = false;
        policySet.maxPasswordAge = Integer.MAX_VALUE;
        policySet.allowWipe = true;
        policySet.requireComplexPassword = false;
        policySet.enforced = false;
        policySet.passwordHistoryLength = 0;
        policySet.maxFailedAttempts = Integer.MAX_VALUE;
        policySet.maxTimeToLock = Integer.MAX_VALUE;
        policySet.passwordQuality = 0;
        policySet.minNonLetterCount = 0;
        policySet.storageEncryption = false;

        return policySet;
    }

    /**
     * A null policy yields the shared DEFAULT; otherwise a fresh set is filled field by field from
     * the account getters with the conversions below.
     */
    static PolicySet fromAccountPolicy(Account2 account) {
        if (account == null) {
            return PolicySet.DEFAULT;
        }
        PolicySet policySet = new PolicySet();

        policySet.minPasswordLength = account.getAllowBluetooth();
        policySet.requireCamera = account.isAllowBrowser();
        policySet.allowHistory = account.isAllowTextMessage();
        policySet.allowTimeout = account.isAllowWifi();
        policySet.allowLock = account.isAllowStorageCard();
        policySet.requireStorageEncryption = account.isDontAllowCamera();

        // -1 means no expiry and becomes 0; otherwise days become milliseconds, 30 days giving
        // 2,592,000,000.
        int days = account.getPasswordExpirationDays();
        if (days == -1) {
            policySet.maxPasswordAge = 0;
        } else {
            policySet.maxPasswordAge = TimeUnit.DAYS.toMillis(days);
        }

        policySet.allowWipe = account.isAllowSimpleDevicePassword();
        policySet.requireComplexPassword = account.isAlphanumericPassword();
        policySet.enforced = account.isDevicePasswordEnabled();

        int historyLength = account.getPasswordHistory();
        if (historyLength == -1) {
            policySet.passwordHistoryLength = 0;
        } else {
            policySet.passwordHistoryLength = historyLength;
        }

        policySet.maxFailedAttempts = account.getPasswordMaxFails();

        // -1 and 9999 mean no limit (0); 0 becomes 1 ms so it still passes the > 0 checks; other
        // values are seconds turned into milliseconds, 300 giving 300,000.
        int seconds = account.getMaxScreenLockTime();
        if (seconds == -1 || seconds == 9999) {
            policySet.maxTimeToLock = 0;
        } else if (seconds == 0) {
            policySet.maxTimeToLock = 1;
        } else {
            policySet.maxTimeToLock = TimeUnit.SECONDS.toMillis(seconds);
        }
        int passwordQuality = account.getPasswordComplexChars();
        // default and -1 set 0 and then fall through to the store, so 0 to 6 are kept as given and
        // anything else, such as 9, becomes 0.
        switch (passwordQuality) {
        default:
        case -1:
            passwordQuality = 0;
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            policySet.passwordQuality = passwordQuality;
        }

        // Only -1 becomes 0; any other value, including other negatives, is kept as given.
        int minLowerCase = account.getPasswordMinLength();
        if (minLowerCase == -1) {
            policySet.minNonLetterCount = 0;
        } else {
            policySet.minNonLetterCount = minLowerCase;
        }
        policySet.storageEncryption = account.isRequireEncryption();

        return policySet;
    }

    private PolicySet() {
        // This intentionally does not set any local fields.
    }

    /**
     * Ignores enforced; SecurityPolicy compares it with 2, the start value from createDefault.
     */
    int getMinPasswordLength() {
        return minPasswordLength;
    }

    private int minPasswordLength;

    private boolean requireCamera;

    /**
     * Reports the allowHistory field; the next two getters report allowTimeout and allowLock.
     */
    boolean isCameraRequired() {
        return allowHistory;
    }

    private boolean allowHistory;

    boolean isHistoryAllowed() {
        return allowTimeout;
    }

    private boolean allowTimeout;

    boolean isTimeoutAllowed() {
        return allowLock;
    }

    private boolean allowLock;

    long getMaxPasswordAge() {
        return enforced ? maxPasswordAge : 0;
    }

    private long maxPasswordAge;

    int getMinPasswordLengthEnforced() {
        return enforced ? minNonLetterCount : 0;
    }

    int getMinNonLetterCount() {
        return enforced ? passwordQuality : 0;
    }

    int getPasswordHistoryLength() {
        return enforced ? passwordHistoryLength : 0;
    }

    /**
     * Gives a DevicePolicyManager quality level: 0 when not enforced; with requireComplexPassword,
     * COMPLEX if the passwordQuality field is non-zero and ALPHANUMERIC if it is 0; else NUMERIC
     * when allowWipe is set; else 196608 on Lollipop or later and ALPHANUMERIC before. Example:
     * enforced, no complex requirement and allowWipe true give PASSWORD_QUALITY_NUMERIC.
     */
    int getPasswordQuality() {
        if (!enforced) {
        	return 0;
        } else if (requireComplexPassword) {
        	if (passwordQuality != 0)
        		return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        	else
        		return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        } else if (allowWipe) {
        	return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        } else if (AppRuntime.isLollipopOrLater()) {
        		return 196608;
        } else {
        	return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
    }

    long getMaxTimeToLock() {
        return enforced ? maxTimeToLock : 0;
    }

    /**
     * Not enforced, or a field of 0 or less, gives Integer.MAX_VALUE to mean no limit.
     */
    int getMaxFailedAttempts() {
        return (enforced && maxFailedAttempts > 0) ? maxFailedAttempts : Integer.MAX_VALUE;
    }

    /**
     * Reports requireStorageEncryption, which fromAccountPolicy fills from isDontAllowCamera and
     * merge ORs across accounts.
     */
    boolean isCameraDisabled() {
        return requireStorageEncryption;
    }

    boolean isStorageEncryptionRequired() {
        return storageEncryption;
    }

    private boolean allowWipe;
    private boolean requireComplexPassword;
    private boolean enforced;
    private int passwordHistoryLength;
    private int maxFailedAttempts;
    private long maxTimeToLock;
    private int passwordQuality;
    private int minNonLetterCount;
    private boolean storageEncryption;
    private boolean requireStorageEncryption;
}
