/*
 * Holds when the account's auto-sync precondition holds and the device reports itself pushable.
 */
package com.eldaren.email.job;

import com.eldaren.email.model.Account;
import com.eldaren.email.utils.common.Pushability;

public class PushPrecondition implements JobPrecondition {
    private final JobPrecondition delegate;
    public PushPrecondition(Account account) {
        delegate = new AutoSyncPrecondition(account);
    }

    @Override
    public boolean isSatisfied() {
        // Pushability is only checked once the delegate is satisfied.
        return delegate.isSatisfied() && Pushability.isPushable();
    }
}
