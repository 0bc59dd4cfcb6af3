/*
 * Decides whether one account may sync: the global sync policy must allow it and the account id
 * must not be -1.
 */
package com.eldaren.email.sync;

import com.eldaren.email.model.Account2;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.helper.SyncPolicy;

public class SyncEligibility {
    private final Account2 account;
    
    public SyncEligibility(Account2 account) {
        this.account = account;
    }
    
    public boolean isSyncEnabled() {
        // Blocked only when the platform supports security policies, the account's policy requires
        // manual sync while roaming, and the device is roaming; a missing policy never blocks.
        if (SyncPolicy.isSyncAllowed() && getAccount().getId2() != -1) {
            if (PlatformServices.getInstance().isSecurityPolicySupported()) {
                final SecurityPolicy policy = getAccount().getSecurityPolicy();
                if (policy != null) {
                    if (policy.isRequireManualSyncRoaming() && PlatformServices.getInstance().isRoaming()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    private Account2 getAccount() {
        return account;
    }
}
