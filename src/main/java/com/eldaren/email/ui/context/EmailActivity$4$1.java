/*
 * Runnable that moves EmailActivity$4's captured items into the selected mailbox through the
 * activity's adapter.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.api.model.IMailbox;

class EmailActivity$4$1 implements Runnable {
    final EmailActivity$4 parent;
    final IMailbox mailbox;
    EmailActivity$4$1(EmailActivity$4 parent, IMailbox mailbox) {
        this.parent = parent;
        this.mailbox = mailbox;
    }

    @Override
    public void run() {
        parent.activity.getAdapter().moveEntities(parent.items, mailbox);
    }
}
