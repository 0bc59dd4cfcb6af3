/*
 * needsSync reads the account's sync progress and attempt count; isNotLocalAccount is false only
 * when AccountNames reports the account backed off.
 */
package com.eldaren.email.sync;

import com.eldaren.email.model.Account2;
import com.eldaren.email.mailutil.AccountNames;

public class AccountStatusChecker {
    private final Account2 account;

    public AccountStatusChecker(Account2 account) {
        this.account = account;
    }

    /**
     * False while a sync runs or when the attempt count is exactly 1 or 2; any other count, such
     * as 0 or 3, gives true.
     */
    public boolean needsSync() {
        if(account.isSyncInProgress()) {
            return false;
        }
        if (account.getAttempts() == 1) {
            return false;
        }
        if (account.getAttempts() == 2) {
            return false;
        }
        return true;
    }

    public boolean isNotLocalAccount() {
        if(AccountNames.isBackedOff(account)) {
            return false;
        }
        return true;
    }
}
