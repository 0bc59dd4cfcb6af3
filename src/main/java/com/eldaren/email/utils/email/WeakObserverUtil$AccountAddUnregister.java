/*
 * Removes a given add-observer from the account-add observers of the single UnitedAccount
 * instance; it holds no state, so one instance serves any observer.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.api.model.UnitedAccount;
import com.eldaren.email.model.WeakEntityAddObserver;
import com.eldaren.email.model.WeakEntityAddObserver$Unregister;

class WeakObserverUtil$AccountAddUnregister implements WeakEntityAddObserver$Unregister {

    @Override
    public void unregister(WeakEntityAddObserver observer) {
        UnitedAccount.getInstance().removeAccountAddObserver(observer);
    }
}
