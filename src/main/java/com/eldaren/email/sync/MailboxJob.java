/*
 * Adds one condition to the inherited run-now checks: SyncEligibility must report sync enabled for
 * the account, and it is checked only after the base checks pass.
 */
package com.eldaren.email.sync;

import com.eldaren.email.model.Mailbox;

public abstract class MailboxJob extends MailboxJob2 {

    public MailboxJob(Mailbox mailbox) {
        super(mailbox);
    }

    @Override
    protected boolean isRunnableNow() {
        if (!super.isRunnableNow()) {
            return false;
        }

        SyncEligibility se = new SyncEligibility(getAccount());
        return se.isSyncEnabled();
    }
}
