/*
 * Gates sync for one account on SyncPolicy readiness, then delegates to SyncEligibility.
 */
package com.eldaren.email.sync;

import com.eldaren.email.model.Account2;
import com.eldaren.email.helper.SyncPolicy;

public class SyncPermissionCheck {
    private final Account2 account;

    public SyncPermissionCheck(Account2 account) {
        this.account = account;
    }

    public boolean isSyncAllowed() {
        // Until the policy is ready the answer is false and no eligibility check is built.
        if (!SyncPolicy.isReady()) {
            return false;
        }

        final SyncEligibility adapter = new SyncEligibility(account);
        return adapter.isSyncEnabled();
    }
}
