/*
 * Delegate for the transfer menu opened by EmailActivity.moveItems. When a mailbox is picked, it
 * logs a statistics event with the mailbox type name. It then closes the end drawer and wraps the
 * actual move in a Runnable.
 */
package com.eldaren.email.ui.context;

import android.view.Gravity;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.ui.list.drawer.TransferMenuTreeFragment$TransferMenuTreeFragmentDelegate;
import com.eldaren.email.utils.email.MailboxUtil;

import java.util.Collection;

class EmailActivity$4 implements TransferMenuTreeFragment$TransferMenuTreeFragmentDelegate {
    final EmailActivity activity;
    final Collection items;
    final IEmailItemOpsDelegate$IMoveCallback callback;
    EmailActivity$4(EmailActivity activity, Collection items,
                    IEmailItemOpsDelegate$IMoveCallback callback) {
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void onMailboxSelected(IMailbox mailbox) {
        UmengStatistics.trackEvent(
                activity,
                "move_to_folder",
                MailboxUtil.getMailboxTypeName(mailbox));
        activity.drawer.closeDrawerAnimated(Gravity.END);
        Runnable moveTask = new EmailActivity$4$1(this, mailbox);
        // With a callback, the caller decides when or whether the move runs; without one, the move
        // runs immediately on this thread.
        if (callback != null) {
            callback.onMove(moveTask);
        } else {
            moveTask.run();
        }
    }
}
