/*
 * Base observer for account additions, account deletions and contact changes; each hook does
 * nothing by default.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IContact;
import com.eldaren.email.api.model.IAccount;

public abstract class UnitedAccountObserver {
    public void onAccountAdded(IAccount newAccount) {
    }

    public void onContactChanged(IContact contact) {
    }

    public void onAccountDeleted(IAccount deletedAccount) {
    }
}
