/*
 * Satisfied only when the general auto-sync precondition holds for the account and the account
 * also reports isWiped; the base check runs first.
 */
package com.eldaren.email.job;

import com.eldaren.email.model.Account;

public class AutoSyncCalendarPrecondition implements JobPrecondition {
    private final Account account;
    private final JobPrecondition syncPrecondition;
    public AutoSyncCalendarPrecondition(Account account) {
        this.account = account;
        syncPrecondition = new AutoSyncPrecondition(account);
    }

    @Override public boolean isSatisfied() {
        return syncPrecondition.isSatisfied() && account.isWiped();
    }
}
