/*
 * Runnable posted by EmailActivity$5 that reopens the reader on the captured conversation id.
 */
package com.eldaren.email.ui.context;

class EmailActivity$5$1 implements Runnable {
    final EmailActivity$5 parent;
    EmailActivity$5$1(EmailActivity$5 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.activity.openReader(parent.conversationId);
    }
}
