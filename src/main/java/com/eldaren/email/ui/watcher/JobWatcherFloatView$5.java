/*
 * Subscribes the panel's job observer to each account added after the panel was built. Accounts
 * present at construction are handled by attachObserver instead.
 */
package com.eldaren.email.ui.watcher;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IContact;
import com.eldaren.email.model.UnitedAccountObserver;
import com.eldaren.email.log.LogUtils;

class JobWatcherFloatView$5 extends UnitedAccountObserver {
    final JobWatcherFloatView outer;

    JobWatcherFloatView$5(JobWatcherFloatView floatView) {
        this.outer = floatView;
    }

    @Override
    public void onAccountAdded(IAccount account) {
        if(LogUtils.DEBUG) {
            LogUtils.debug(JobWatcherFloatView.TAG, "account added");
        }

        // Without this, jobs from newly added accounts would never reach the panel.
        account.addJobObserver(this.outer.jobObserver);
    }

    @Override
    public void onAccountRemoved(IAccount account) {
    }

    @Override
    public void onContactAdded(IContact contact) {
    }
}
