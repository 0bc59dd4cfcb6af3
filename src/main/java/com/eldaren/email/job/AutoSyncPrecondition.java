/*
 * Decides whether automatic sync may run for an account. An optional parent precondition is
 * checked first, then in order: push is usable, the unread count is not -1, auto-sync is enabled,
 * a network rule holds, and finally the server status is enabled. Any failed step leaves the
 * result false.
 */
package com.eldaren.email.job;

import com.eldaren.email.model.Account;
import com.eldaren.email.model.Policy;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.common.Pushability;

public class AutoSyncPrecondition implements JobPrecondition {
    private final Account account;
    private final JobPrecondition parentPrecondition;

    public AutoSyncPrecondition(Account account) {
        // A null parent makes the parent check pass.
        this(account, null);
    }

    public AutoSyncPrecondition(Account account, JobPrecondition parentPrecondition) {
        this.account = account;
        this.parentPrecondition = parentPrecondition;
    }

    @Override
    public boolean isSatisfied() {
        boolean satisfied = false;
        if (parentPrecondition == null || parentPrecondition.isSatisfied()) {
            if (Pushability.canUsePush()) {
                if(getAccount().getUnreadCount() != -1) {
                    if (getAccount().isAutoSyncEnabled()) {
                        if (!Configurations.getInstance().isWifiConnected()) {
                            satisfied = getAccount().getHostAuthInfo().getServerStatus().isEnabled();
                        } else {
                            // On Wi-Fi the server check is reached only when there is no policy,
                            // the policy's isAllowCamera is false, or the connection is not
                            // metered. Off Wi-Fi no such rule applies.
                            Policy policy = getAccount().getCurrentPolicy();
                            if (policy == null || !policy.isAllowCamera()
                                    || !Configurations.getInstance().isMetered()) {
                                satisfied = getAccount().getHostAuthInfo().getServerStatus().isEnabled();
                            }
                        }
                    }
                }
            }

        }

        return satisfied;
    }

    private Account getAccount() {
        return account;
    }
}
